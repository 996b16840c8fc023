/*
 * Holds direct references to the views of the pass_list_item layout so callers can reach them
 * without repeated lookups. Either inflate overload loads the layout and hands its root to bind.
 * bind looks up each required view by ID, stops at the first one that is absent and reports it,
 * and otherwise builds an immutable holder. getRoot then returns the LinearLayoutCompat root for
 * adding to a container.
 */
package org.dalnevio.commonpass.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.zerobranch.layout.SwipeLayout;

import org.dalnevio.commonpass.android.R;

public final class PassListItemBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot, which returns it already typed as
   * LinearLayoutCompat.
   */
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final View cardBackground;

  @NonNull
  public final ConstraintLayout cardFrame;

  @NonNull
  public final ImageView chevron;

  @NonNull
  public final TextView date;

  @NonNull
  public final ImageView icon;

  @NonNull
  public final ImageView rightView;

  /**
   * A ViewStub removes itself from the hierarchy once it is inflated, so after that this reference
   * no longer points into the displayed tree.
   */
  @NonNull
  public final ViewStub stub;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final SwipeLayout swipeLayout;

  @NonNull
  public final TextView title;

  /**
   * Private so that the only way to get an instance is through bind, which has already checked
   * every argument for null.
   */
  private PassListItemBinding(@NonNull LinearLayoutCompat rootView, @NonNull View cardBackground,
      @NonNull ConstraintLayout cardFrame, @NonNull ImageView chevron, @NonNull TextView date,
      @NonNull ImageView icon, @NonNull ImageView rightView, @NonNull ViewStub stub,
      @NonNull TextView subtitle, @NonNull SwipeLayout swipeLayout, @NonNull TextView title) {
    this.rootView = rootView;
    this.cardBackground = cardBackground;
    this.cardFrame = cardFrame;
    this.chevron = chevron;
    this.date = date;
    this.icon = icon;
    this.rightView = rightView;
    this.stub = stub;
    this.subtitle = subtitle;
    this.swipeLayout = swipeLayout;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static PassListItemBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout parameters from a container and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PassListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout parameters here. Attaching is done separately
    // below, so bind always receives the inflated root. parent must be non-null when
    // attachToParent is true, because addView is called on it.
    View root = inflater.inflate(R.layout.pass_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PassListItemBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets every failed lookup jump to the shared error code while id still
    // holds the ID being looked up. For example, if R.id.chevron is absent, the first two lookups
    // pass and the message names chevron.
    missingId: {
      id = R.id.card_background;
      View cardBackground = rootView.findViewById(id);
      if (cardBackground == null) {
        break missingId;
      }

      id = R.id.card_frame;
      ConstraintLayout cardFrame = rootView.findViewById(id);
      if (cardFrame == null) {
        break missingId;
      }

      id = R.id.chevron;
      ImageView chevron = rootView.findViewById(id);
      if (chevron == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = rootView.findViewById(id);
      if (date == null) {
        break missingId;
      }

      id = R.id.icon;
      ImageView icon = rootView.findViewById(id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.right_view;
      ImageView rightView = rootView.findViewById(id);
      if (rightView == null) {
        break missingId;
      }

      id = R.id.stub;
      ViewStub stub = rootView.findViewById(id);
      if (stub == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = rootView.findViewById(id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.swipe_layout;
      SwipeLayout swipeLayout = rootView.findViewById(id);
      if (swipeLayout == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = rootView.findViewById(id);
      if (title == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the view passed in is not a LinearLayoutCompat,
      // even when every child was found.
      return new PassListItemBinding((LinearLayoutCompat) rootView, cardBackground, cardFrame,
          chevron, date, icon, rightView, stub, subtitle, swipeLayout, title);
    }
    // Reached only through a break; getResourceName turns the numeric ID into its
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
