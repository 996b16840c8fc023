/*
 * Binds the loading_dialog_layout tree: its LinearLayout root, a message text view and a progress
 * bar. inflate builds the views and passes them to bind, which reuses the root as
 * errorToastLinearLayout and looks up the other two by id. A missing view makes bind throw a
 * NullPointerException that names the first one absent.
 */
package org.dalnevio.commonpass.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textview.MaterialTextView;

import org.dalnevio.commonpass.android.R;

public final class LoadingDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds the root view itself, so this field and getRoot refer to the same LinearLayout.
   */
  @NonNull
  public final LinearLayout errorToastLinearLayout;

  @NonNull
  public final MaterialTextView messageTextView;

  @NonNull
  public final ProgressBar progressBar;

  private LoadingDialogLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout errorToastLinearLayout, @NonNull MaterialTextView messageTextView,
      @NonNull ProgressBar progressBar) {
    this.rootView = rootView;
    this.errorToastLinearLayout = errorToastLinearLayout;
    this.messageTextView = messageTextView;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LoadingDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LoadingDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches directly; the parent only shapes layout parameters, and a true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.loading_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LoadingDialogLayoutBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      // Unchecked cast of the root; a root of another class throws ClassCastException before
      // either lookup runs.
      LinearLayout errorToastLinearLayout = (LinearLayout) rootView;

      id = R.id.message_text_view;
      MaterialTextView messageTextView = rootView.findViewById(id);
      if (messageTextView == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      // The root is cast a second time here for the root field, so both fields end up pointing at
      // one object.
      return new LoadingDialogLayoutBinding((LinearLayout) rootView, errorToastLinearLayout,
          messageTextView, progressBar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
