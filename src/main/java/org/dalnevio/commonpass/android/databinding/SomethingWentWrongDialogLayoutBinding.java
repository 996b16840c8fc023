/*
 * Holds typed references to the views of something_went_wrong_dialog_layout: Material title and
 * message text views, plus two Material buttons, one to send results and one not to. inflate loads
 * the layout and passes its root to bind. bind resolves each child by ID in a fixed order and
 * fails with the name of the first one missing. The LinearLayout root also serves as
 * errorToastLinearLayout.
 */
package org.dalnevio.commonpass.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import org.dalnevio.commonpass.android.R;

public final class SomethingWentWrongDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton dontSendResultsButton;

  /**
   * Not a separate view: bind stores the root here, so it is the same object getRoot returns.
   */
  @NonNull
  public final LinearLayout errorToastLinearLayout;

  @NonNull
  public final MaterialTextView messageTextView;

  @NonNull
  public final MaterialButton sendResultsButton;

  @NonNull
  public final MaterialTextView titleTextView;

  private SomethingWentWrongDialogLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton dontSendResultsButton,
      @NonNull LinearLayout errorToastLinearLayout, @NonNull MaterialTextView messageTextView,
      @NonNull MaterialButton sendResultsButton, @NonNull MaterialTextView titleTextView) {
    this.rootView = rootView;
    this.dontSendResultsButton = dontSendResultsButton;
    this.errorToastLinearLayout = errorToastLinearLayout;
    this.messageTextView = messageTextView;
    this.sendResultsButton = sendResultsButton;
    this.titleTextView = titleTextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SomethingWentWrongDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SomethingWentWrongDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets it supply layout parameters while bind still
    // receives the inflated root. addView then attaches the root, which needs a non-null parent.
    View root = inflater.inflate(R.layout.something_went_wrong_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SomethingWentWrongDialogLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.dont_send_results_button;
      // The generic findViewById result is cast on assignment. A view with this ID that is not a
      // MaterialButton therefore throws ClassCastException instead of breaking out.
      MaterialButton dontSendResultsButton = rootView.findViewById(id);
      if (dontSendResultsButton == null) {
        break missingId;
      }

      // Reuses the root, so no ID is checked at this step.
      LinearLayout errorToastLinearLayout = (LinearLayout) rootView;

      id = R.id.message_text_view;
      MaterialTextView messageTextView = rootView.findViewById(id);
      if (messageTextView == null) {
        break missingId;
      }

      id = R.id.send_results_button;
      MaterialButton sendResultsButton = rootView.findViewById(id);
      if (sendResultsButton == null) {
        break missingId;
      }

      id = R.id.title_text_view;
      MaterialTextView titleTextView = rootView.findViewById(id);
      if (titleTextView == null) {
        break missingId;
      }

      return new SomethingWentWrongDialogLayoutBinding((LinearLayout) rootView,
          dontSendResultsButton, errorToastLinearLayout, messageTextView, sendResultsButton,
          titleTextView);
    }
    // The order of the checks decides which ID is reported when several are missing;
    // dont_send_results_button is checked first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
