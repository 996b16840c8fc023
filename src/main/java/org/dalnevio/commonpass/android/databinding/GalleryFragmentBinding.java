/*
 * Binds the gallery_fragment layout, holding its ConstraintLayout root and the single image view
 * found under selection_image_view. inflate builds the tree, and bind performs the one required
 * lookup, throwing if the view is missing.
 */
package org.dalnevio.commonpass.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import org.dalnevio.commonpass.android.R;

public final class GalleryFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView selectionImageView;

  private GalleryFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView selectionImageView) {
    this.rootView = rootView;
    this.selectionImageView = selectionImageView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static GalleryFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GalleryFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only; the view joins it through addView when
    // attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.gallery_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GalleryFragmentBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // With only one lookup, a missing view always reports the selection_image_view id.
    missingId: {
      id = R.id.selection_image_view;
      ImageView selectionImageView = rootView.findViewById(id);
      if (selectionImageView == null) {
        break missingId;
      }

      // The root cast requires the inflated root to be a ConstraintLayout; any other root throws a
      // ClassCastException.
      return new GalleryFragmentBinding((ConstraintLayout) rootView, selectionImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
