/*
 * Wraps the lab_list_help_footer layout, whose root is itself a TextView and the only view held.
 * There are no child lookups, so bind just checks for null and casts.
 */
package org.dalnevio.commonpass.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import org.dalnevio.commonpass.android.R;

public final class LabListHelpFooterBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private LabListHelpFooterBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static LabListHelpFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LabListHelpFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.lab_list_help_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LabListHelpFooterBinding bind(@NonNull View rootView) {
    // Without this check a null root would pass the cast and be stored, since casting null never
    // fails; a root that is not a TextView fails at the cast instead.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new LabListHelpFooterBinding((TextView) rootView);
  }
}
