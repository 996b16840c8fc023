/*
 * Binds the delete_dialog_layout tree: inflate produces the views, and bind collects two buttons,
 * four text views and the root frame into one immutable holder, failing with an exception if a
 * lookup comes back empty. Lookups run in a fixed order and the first missing one stops the
 * search, so the error names only that view even when several are absent.
 */
package org.dalnevio.commonpass.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textview.MaterialTextView;

import org.dalnevio.commonpass.android.R;

public final class DeleteDialogLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton cancelButton;

  @NonNull
  public final MaterialButton deleteButton;

  /**
   * Same object as the root view; no separate lookup fills it.
   */
  @NonNull
  public final FrameLayout errorToastLinearLayout;

  @NonNull
  public final MaterialTextView messageView;

  @NonNull
  public final MaterialTextView subtitleOne;

  @NonNull
  public final MaterialTextView subtitleTwo;

  @NonNull
  public final MaterialTextView titleView;

  private DeleteDialogLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton cancelButton, @NonNull MaterialButton deleteButton,
      @NonNull FrameLayout errorToastLinearLayout, @NonNull MaterialTextView messageView,
      @NonNull MaterialTextView subtitleOne, @NonNull MaterialTextView subtitleTwo,
      @NonNull MaterialTextView titleView) {
    this.rootView = rootView;
    this.cancelButton = cancelButton;
    this.deleteButton = deleteButton;
    this.errorToastLinearLayout = errorToastLinearLayout;
    this.messageView = messageView;
    this.subtitleOne = subtitleOne;
    this.subtitleTwo = subtitleTwo;
    this.titleView = titleView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DeleteDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DeleteDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only guides layout parameters here; attaching is done by hand below, and a null
    // parent with attachToParent set fails at addView.
    View root = inflater.inflate(R.layout.delete_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DeleteDialogLayoutBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    // Each break leaves the labelled block with id still holding the lookup that failed; when
    // every view is found, the return skips the code after the block.
    missingId: {
      id = R.id.cancel_button;
      MaterialButton cancelButton = rootView.findViewById(id);
      if (cancelButton == null) {
        break missingId;
      }

      id = R.id.delete_button;
      MaterialButton deleteButton = rootView.findViewById(id);
      if (deleteButton == null) {
        break missingId;
      }

      // Taken from the root itself rather than by id, and cast unchecked, so a root that is not a
      // FrameLayout ends bind with a ClassCastException before the remaining lookups.
      FrameLayout errorToastLinearLayout = (FrameLayout) rootView;

      id = R.id.message_view;
      MaterialTextView messageView = rootView.findViewById(id);
      if (messageView == null) {
        break missingId;
      }

      id = R.id.subtitle_one;
      MaterialTextView subtitleOne = rootView.findViewById(id);
      if (subtitleOne == null) {
        break missingId;
      }

      id = R.id.subtitle_two;
      MaterialTextView subtitleTwo = rootView.findViewById(id);
      if (subtitleTwo == null) {
        break missingId;
      }

      id = R.id.title_view;
      MaterialTextView titleView = rootView.findViewById(id);
      if (titleView == null) {
        break missingId;
      }

      return new DeleteDialogLayoutBinding((FrameLayout) rootView, cancelButton, deleteButton,
          errorToastLinearLayout, messageView, subtitleOne, subtitleTwo, titleView);
    }
    // getResourceName turns the numeric id into its package, type and entry name; for example, the
    // name ends in id/title_view when the last lookup fails.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
