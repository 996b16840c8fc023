/*
 * Connects the welcome screen layout to typed fields for its logo, two buttons and two text views.
 * Both inflate overloads expand the layout and hand the root to bind. bind looks up each required
 * child by id and either returns a binding holding all five or throws, so a constructed binding
 * never has a null field.
 */
package org.dalnevio.commonpass.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import org.dalnevio.commonpass.android.R;

public final class WelcomeFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView commonPassLogo;

  @NonNull
  public final Button continueButton;

  @NonNull
  public final Button enterCodeButton;

  @NonNull
  public final TextView welcomeExplanation;

  @NonNull
  public final TextView welcomeTitle;

  private WelcomeFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView commonPassLogo, @NonNull Button continueButton,
      @NonNull Button enterCodeButton, @NonNull TextView welcomeExplanation,
      @NonNull TextView welcomeTitle) {
    this.rootView = rootView;
    this.commonPassLogo = commonPassLogo;
    this.continueButton = continueButton;
    this.enterCodeButton = enterCodeButton;
    this.welcomeExplanation = welcomeExplanation;
    this.welcomeTitle = welcomeTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WelcomeFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the returned root is detached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WelcomeFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and adding the view afterwards keeps root as the inflated view itself
    // rather than the parent; when attachToParent is true, parent must be non-null for addView.
    View root = inflater.inflate(R.layout.welcome_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WelcomeFragmentBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Any failed lookup breaks out with id still holding that view's id; the return is reached
    // only after all five lookups succeed.
    missingId: {
      id = R.id.common_pass_logo;
      ImageView commonPassLogo = rootView.findViewById(id);
      if (commonPassLogo == null) {
        break missingId;
      }

      id = R.id.continue_button;
      Button continueButton = rootView.findViewById(id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.enter_code_button;
      Button enterCodeButton = rootView.findViewById(id);
      if (enterCodeButton == null) {
        break missingId;
      }

      id = R.id.welcome_explanation;
      TextView welcomeExplanation = rootView.findViewById(id);
      if (welcomeExplanation == null) {
        break missingId;
      }

      id = R.id.welcome_title;
      TextView welcomeTitle = rootView.findViewById(id);
      if (welcomeTitle == null) {
        break missingId;
      }

      return new WelcomeFragmentBinding((ConstraintLayout) rootView, commonPassLogo, continueButton,
          enterCodeButton, welcomeExplanation, welcomeTitle);
    }
    // Turns the numeric id into its full resource name, so a missing welcome_title is reported by
    // a name ending in id/welcome_title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
