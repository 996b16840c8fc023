/*
 * Binds one lab_list_item card and exposes the card root twice, as getRoot and as cardFrame,
 * alongside the facility title text view. bind fails with an exception when the title is absent.
 */
package org.dalnevio.commonpass.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;

import org.dalnevio.commonpass.android.R;

public final class LabListItemBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  /**
   * The same CardView instance that getRoot returns.
   */
  @NonNull
  public final CardView cardFrame;

  @NonNull
  public final TextView facilityTitle;

  private LabListItemBinding(@NonNull CardView rootView, @NonNull CardView cardFrame,
      @NonNull TextView facilityTitle) {
    this.rootView = rootView;
    this.cardFrame = cardFrame;
    this.facilityTitle = facilityTitle;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static LabListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LabListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.lab_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LabListItemBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      // The root becomes the card frame without any lookup, so id is not set yet; a root that is
      // not a CardView throws ClassCastException here, before the title lookup.
      CardView cardFrame = (CardView) rootView;

      id = R.id.facility_title;
      TextView facilityTitle = rootView.findViewById(id);
      if (facilityTitle == null) {
        break missingId;
      }

      return new LabListItemBinding((CardView) rootView, cardFrame, facilityTitle);
    }
    // Only the facility_title lookup can break out, so this path always reports that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
