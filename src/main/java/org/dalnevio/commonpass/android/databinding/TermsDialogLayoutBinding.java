/*
 * Exposes every view of terms_dialog_layout as a typed field. These are accept and decline
 * buttons, a label and a message, three checkboxes each with its text and a background image, and
 * three Space spacers. Both inflate overloads finish in bind, which fetches all sixteen children
 * by ID in a fixed order. bind aborts on the first missing child with its resource name, and
 * otherwise returns the holder. The root is a ScrollView, so getRoot returns that type.
 */
package org.dalnevio.commonpass.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import org.dalnevio.commonpass.android.R;

public final class TermsDialogLayoutBinding implements ViewBinding {
  /**
   * The ScrollView root; every lookup in bind searches beneath it.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button acceptButton;

  @NonNull
  public final Button notAcceptButton;

  /**
   * Space views draw nothing, so these fields matter only for changing a gap's size or visibility.
   */
  @NonNull
  public final Space policySpacing;

  @NonNull
  public final ImageView privacyBackground;

  @NonNull
  public final CheckBox privacyCheckbox;

  @NonNull
  public final TextView privacyCheckboxText;

  @NonNull
  public final Space privacySpacing;

  @NonNull
  public final ImageView termsBackground;

  @NonNull
  public final CheckBox termsCheckbox;

  @NonNull
  public final TextView termsCheckboxText;

  @NonNull
  public final TextView termsLabel;

  @NonNull
  public final TextView termsMessage;

  @NonNull
  public final ImageView transferBackground;

  @NonNull
  public final CheckBox transferCheckbox;

  @NonNull
  public final TextView transferCheckboxText;

  @NonNull
  public final Space transferSpacing;

  /**
   * Private, so instances come only from bind, after all sixteen lookups have succeeded.
   */
  private TermsDialogLayoutBinding(@NonNull ScrollView rootView, @NonNull Button acceptButton,
      @NonNull Button notAcceptButton, @NonNull Space policySpacing,
      @NonNull ImageView privacyBackground, @NonNull CheckBox privacyCheckbox,
      @NonNull TextView privacyCheckboxText, @NonNull Space privacySpacing,
      @NonNull ImageView termsBackground, @NonNull CheckBox termsCheckbox,
      @NonNull TextView termsCheckboxText, @NonNull TextView termsLabel,
      @NonNull TextView termsMessage, @NonNull ImageView transferBackground,
      @NonNull CheckBox transferCheckbox, @NonNull TextView transferCheckboxText,
      @NonNull Space transferSpacing) {
    this.rootView = rootView;
    this.acceptButton = acceptButton;
    this.notAcceptButton = notAcceptButton;
    this.policySpacing = policySpacing;
    this.privacyBackground = privacyBackground;
    this.privacyCheckbox = privacyCheckbox;
    this.privacyCheckboxText = privacyCheckboxText;
    this.privacySpacing = privacySpacing;
    this.termsBackground = termsBackground;
    this.termsCheckbox = termsCheckbox;
    this.termsCheckboxText = termsCheckboxText;
    this.termsLabel = termsLabel;
    this.termsMessage = termsMessage;
    this.transferBackground = transferBackground;
    this.transferCheckbox = transferCheckbox;
    this.transferCheckboxText = transferCheckboxText;
    this.transferSpacing = transferSpacing;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static TermsDialogLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach, so the root gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TermsDialogLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, if non-null, only supplies layout parameters here. Attaching is a separate addView
    // call, so bind always gets the inflated ScrollView. This also means attachToParent true needs
    // a non-null parent.
    View root = inflater.inflate(R.layout.terms_dialog_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TermsDialogLayoutBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in field order and each failure breaks out at once, so views after the missing
      // one are not searched.
      id = R.id.accept_button;
      Button acceptButton = rootView.findViewById(id);
      if (acceptButton == null) {
        break missingId;
      }

      id = R.id.not_accept_button;
      Button notAcceptButton = rootView.findViewById(id);
      if (notAcceptButton == null) {
        break missingId;
      }

      id = R.id.policy_spacing;
      Space policySpacing = rootView.findViewById(id);
      if (policySpacing == null) {
        break missingId;
      }

      id = R.id.privacy_background;
      ImageView privacyBackground = rootView.findViewById(id);
      if (privacyBackground == null) {
        break missingId;
      }

      id = R.id.privacy_checkbox;
      CheckBox privacyCheckbox = rootView.findViewById(id);
      if (privacyCheckbox == null) {
        break missingId;
      }

      id = R.id.privacy_checkbox_text;
      TextView privacyCheckboxText = rootView.findViewById(id);
      if (privacyCheckboxText == null) {
        break missingId;
      }

      id = R.id.privacy_spacing;
      Space privacySpacing = rootView.findViewById(id);
      if (privacySpacing == null) {
        break missingId;
      }

      id = R.id.terms_background;
      ImageView termsBackground = rootView.findViewById(id);
      if (termsBackground == null) {
        break missingId;
      }

      id = R.id.terms_checkbox;
      CheckBox termsCheckbox = rootView.findViewById(id);
      if (termsCheckbox == null) {
        break missingId;
      }

      id = R.id.terms_checkbox_text;
      TextView termsCheckboxText = rootView.findViewById(id);
      if (termsCheckboxText == null) {
        break missingId;
      }

      id = R.id.terms_label;
      TextView termsLabel = rootView.findViewById(id);
      if (termsLabel == null) {
        break missingId;
      }

      id = R.id.terms_message;
      TextView termsMessage = rootView.findViewById(id);
      if (termsMessage == null) {
        break missingId;
      }

      id = R.id.transfer_background;
      ImageView transferBackground = rootView.findViewById(id);
      if (transferBackground == null) {
        break missingId;
      }

      id = R.id.transfer_checkbox;
      CheckBox transferCheckbox = rootView.findViewById(id);
      if (transferCheckbox == null) {
        break missingId;
      }

      id = R.id.transfer_checkbox_text;
      TextView transferCheckboxText = rootView.findViewById(id);
      if (transferCheckboxText == null) {
        break missingId;
      }

      id = R.id.transfer_spacing;
      Space transferSpacing = rootView.findViewById(id);
      if (transferSpacing == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the given view is not a ScrollView. It runs last,
      // after every child has been found.
      return new TermsDialogLayoutBinding((ScrollView) rootView, acceptButton, notAcceptButton,
          policySpacing, privacyBackground, privacyCheckbox, privacyCheckboxText, privacySpacing,
          termsBackground, termsCheckbox, termsCheckboxText, termsLabel, termsMessage,
          transferBackground, transferCheckbox, transferCheckboxText, transferSpacing);
    }
    // Example: if only terms_label is missing, the first ten lookups succeed and id ends as
    // terms_label. Its full resource name then goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
