/*
 * Binds the fragment_lab_retrieval_type tree, whose root is a scroll view, to three
 * LabRetrievalCardView cards and three text views. inflate builds the tree and defers to bind,
 * which looks each view up by id in a fixed order and wraps the results in an immutable holder.
 * The first view not found aborts bind with a NullPointerException naming its id.
 */
package org.dalnevio.commonpass.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import org.dalnevio.commonpass.android.R;
import org.dalnevio.commonpass.android.widget.LabRetrievalCardView;

public final class FragmentLabRetrievalTypeBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * The three card fields share the LabRetrievalCardView type, so only their ids keep them apart
   * in bind; swapping two card ids in the layout would bind the wrong cards without any error.
   */
  @NonNull
  public final LabRetrievalCardView accessPortalCard;

  @NonNull
  public final TextView body;

  @NonNull
  public final LabRetrievalCardView importCard;

  @NonNull
  public final TextView labLinkText;

  @NonNull
  public final LabRetrievalCardView qrCodeCard;

  @NonNull
  public final TextView title;

  /**
   * Reached only from bind, once all six lookups have returned views.
   */
  private FragmentLabRetrievalTypeBinding(@NonNull ScrollView rootView,
      @NonNull LabRetrievalCardView accessPortalCard, @NonNull TextView body,
      @NonNull LabRetrievalCardView importCard, @NonNull TextView labLinkText,
      @NonNull LabRetrievalCardView qrCodeCard, @NonNull TextView title) {
    this.rootView = rootView;
    this.accessPortalCard = accessPortalCard;
    this.body = body;
    this.importCard = importCard;
    this.labLinkText = labLinkText;
    this.qrCodeCard = qrCodeCard;
    this.title = title;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLabRetrievalTypeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLabRetrievalTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout parameters come from the parent, but the view joins it only through the explicit
    // addView below.
    View root = inflater.inflate(R.layout.fragment_lab_retrieval_type, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLabRetrievalTypeBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.access_portal_card;
      // findViewById casts its result to the declared type, so a view with this id but of another
      // class throws ClassCastException here rather than returning null.
      LabRetrievalCardView accessPortalCard = rootView.findViewById(id);
      if (accessPortalCard == null) {
        break missingId;
      }

      id = R.id.body;
      TextView body = rootView.findViewById(id);
      if (body == null) {
        break missingId;
      }

      id = R.id.import_card;
      LabRetrievalCardView importCard = rootView.findViewById(id);
      if (importCard == null) {
        break missingId;
      }

      id = R.id.lab_link_text;
      TextView labLinkText = rootView.findViewById(id);
      if (labLinkText == null) {
        break missingId;
      }

      id = R.id.qr_code_card;
      LabRetrievalCardView qrCodeCard = rootView.findViewById(id);
      if (qrCodeCard == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ScrollView; any other root class fails here after
      // all lookups have passed.
      return new FragmentLabRetrievalTypeBinding((ScrollView) rootView, accessPortalCard, body,
          importCard, labLinkText, qrCodeCard, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
