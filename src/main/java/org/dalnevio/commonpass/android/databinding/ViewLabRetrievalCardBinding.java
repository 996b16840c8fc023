/*
 * Binds the three views of view_lab_retrieval_card, an image, a title and a subtitle, inside a
 * container the caller supplies rather than under a root of its own.
 */
package org.dalnevio.commonpass.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import java.util.Objects;

import org.dalnevio.commonpass.android.R;

public final class ViewLabRetrievalCardBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final ImageView cardImage;

  @NonNull
  public final TextView cardSubtitle;

  @NonNull
  public final TextView cardTitle;

  private ViewLabRetrievalCardBinding(@NonNull View rootView, @NonNull ImageView cardImage,
      @NonNull TextView cardSubtitle, @NonNull TextView cardTitle) {
    this.rootView = rootView;
    this.cardImage = cardImage;
    this.cardSubtitle = cardSubtitle;
    this.cardTitle = cardTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewLabRetrievalCardBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // parent is required because inflation attaches the layout's views to it at once.
    Objects.requireNonNull(parent, "parent");
    inflater.inflate(R.layout.view_lab_retrieval_card, parent);
    // bind receives the parent, so getRoot returns the container. The lookups search all of it and
    // return the first match for each ID.
    return bind(parent);
  }

  @NonNull
  public static ViewLabRetrievalCardBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.card_image;
      ImageView cardImage = rootView.findViewById(id);
      if (cardImage == null) {
        break missingId;
      }

      id = R.id.card_subtitle;
      TextView cardSubtitle = rootView.findViewById(id);
      if (cardSubtitle == null) {
        break missingId;
      }

      id = R.id.card_title;
      TextView cardTitle = rootView.findViewById(id);
      if (cardTitle == null) {
        break missingId;
      }

      // rootView is stored without a cast, since any View can serve as the root here.
      return new ViewLabRetrievalCardBinding(rootView, cardImage, cardSubtitle, cardTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
