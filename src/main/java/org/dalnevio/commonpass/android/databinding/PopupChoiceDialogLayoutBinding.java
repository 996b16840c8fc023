/*
 * Gives typed access to the views of popup_choice_dialog_layout, a LinearLayout holding a title, a
 * message, and cancel and confirm buttons. inflate loads the layout and passes its root to bind.
 * bind checks the four child IDs in turn and fails on the first one that is absent; the root
 * itself doubles as errorToastLinearLayout.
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

public final class PopupChoiceDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Refers to the same object as rootView, since bind assigns the cast root to it instead of
   * making a separate lookup.
   */
  @NonNull
  public final LinearLayout errorToastLinearLayout;

  @NonNull
  public final Button popupChoiceCancelButton;

  @NonNull
  public final Button popupChoiceConfirmButton;

  @NonNull
  public final TextView popupChoiceMessage;

  @NonNull
  public final TextView popupChoiceTitle;

  private PopupChoiceDialogLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout errorToastLinearLayout, @NonNull Button popupChoiceCancelButton,
      @NonNull Button popupChoiceConfirmButton, @NonNull TextView popupChoiceMessage,
      @NonNull TextView popupChoiceTitle) {
    this.rootView = rootView;
    this.errorToastLinearLayout = errorToastLinearLayout;
    this.popupChoiceCancelButton = popupChoiceCancelButton;
    this.popupChoiceConfirmButton = popupChoiceConfirmButton;
    this.popupChoiceMessage = popupChoiceMessage;
    this.popupChoiceTitle = popupChoiceTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupChoiceDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupChoiceDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attach set to false and added afterwards, so bind's input is the
    // inflated root rather than the parent. parent must not be null when attachToParent is true.
    View root = inflater.inflate(R.layout.popup_choice_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupChoiceDialogLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The root itself stands in for this view, so no lookup runs and id is not set. If the root
      // is not a LinearLayout, this cast throws ClassCastException before any child lookup.
      LinearLayout errorToastLinearLayout = (LinearLayout) rootView;

      id = R.id.popup_choice_cancel_button;
      Button popupChoiceCancelButton = rootView.findViewById(id);
      if (popupChoiceCancelButton == null) {
        break missingId;
      }

      id = R.id.popup_choice_confirm_button;
      Button popupChoiceConfirmButton = rootView.findViewById(id);
      if (popupChoiceConfirmButton == null) {
        break missingId;
      }

      id = R.id.popup_choice_message;
      TextView popupChoiceMessage = rootView.findViewById(id);
      if (popupChoiceMessage == null) {
        break missingId;
      }

      id = R.id.popup_choice_title;
      TextView popupChoiceTitle = rootView.findViewById(id);
      if (popupChoiceTitle == null) {
        break missingId;
      }

      return new PopupChoiceDialogLayoutBinding((LinearLayout) rootView, errorToastLinearLayout,
          popupChoiceCancelButton, popupChoiceConfirmButton, popupChoiceMessage, popupChoiceTitle);
    }
    // id holds whichever of the four IDs was being checked when the break happened, so the message
    // names the first missing child.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
