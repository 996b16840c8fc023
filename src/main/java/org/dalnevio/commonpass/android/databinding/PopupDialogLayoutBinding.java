/*
 * Gives typed access to the views of popup_dialog_layout: a confirm button, a title text view and
 * a message text view inside a LinearLayout root. Either inflate overload ends in bind. bind looks
 * the three children up by ID, fails on the first missing one and otherwise returns the holder.
 */
package org.dalnevio.commonpass.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import org.dalnevio.commonpass.android.R;

public final class PopupDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button confirmButton;

  /**
   * The same object as rootView; bind reuses the root instead of searching for it.
   */
  @NonNull
  public final LinearLayout errorToastLinearLayout;

  @NonNull
  public final TextView messageTextView;

  @NonNull
  public final TextView titleTextView;

  private PopupDialogLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull Button confirmButton, @NonNull LinearLayout errorToastLinearLayout,
      @NonNull TextView messageTextView, @NonNull TextView titleTextView) {
    this.rootView = rootView;
    this.confirmButton = confirmButton;
    this.errorToastLinearLayout = errorToastLinearLayout;
    this.messageTextView = messageTextView;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the inflated root carries no layout parameters from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.popup_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupDialogLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.confirm_button;
      Button confirmButton = rootView.findViewById(id);
      if (confirmButton == null) {
        break missingId;
      }

      // This cast sits between lookups, so it runs only after confirm_button is found. If the root
      // is not a LinearLayout, a ClassCastException is thrown instead of the missing-view
      // NullPointerException.
      LinearLayout errorToastLinearLayout = (LinearLayout) rootView;

      id = R.id.message_text_view;
      TextView messageTextView = rootView.findViewById(id);
      if (messageTextView == null) {
        break missingId;
      }

      id = R.id.title_text_view;
      TextView titleTextView = rootView.findViewById(id);
      if (titleTextView == null) {
        break missingId;
      }

      return new PopupDialogLayoutBinding((LinearLayout) rootView, confirmButton,
          errorToastLinearLayout, messageTextView, titleTextView);
    }
    // Example: with confirm_button present but message_text_view absent, id was last set to
    // message_text_view, so that name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
