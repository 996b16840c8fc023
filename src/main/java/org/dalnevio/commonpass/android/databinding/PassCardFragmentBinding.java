/*
 * Holds direct references to the create-pass button, tab bar, pager and toolbar of the
 * pass_card_fragment layout. inflate builds that layout and passes its root to bind, or bind can
 * be called on an existing tree. bind looks each view up once and calls the private constructor
 * only when all are found, so a returned binding never has a null field.
 */
package org.dalnevio.commonpass.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import org.dalnevio.commonpass.android.R;

public final class PassCardFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ExtendedFloatingActionButton bttnCreateNewPass;

  @NonNull
  public final TabLayout passTabLayout;

  @NonNull
  public final ViewPager2 passViewPager;

  @NonNull
  public final MaterialToolbar toolbar;

  private PassCardFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull ExtendedFloatingActionButton bttnCreateNewPass, @NonNull TabLayout passTabLayout,
      @NonNull ViewPager2 passViewPager, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.bttnCreateNewPass = bttnCreateNewPass;
    this.passTabLayout = passTabLayout;
    this.passViewPager = passViewPager;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PassCardFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PassCardFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attach set to false so it can supply layout params for the root,
    // and attaching is left to the step below. When attachToParent is true the parent must be
    // non-null, because addView is called on it.
    View root = inflater.inflate(R.layout.pass_card_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PassCardFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    // Each step sets id before its lookup, so a break leaves id holding the first view not found.
    // If both pass_tab_layout and toolbar are absent, only pass_tab_layout is reported, because it
    // is checked first.
    missingId: {
      id = R.id.bttn_create_new_pass;
      ExtendedFloatingActionButton bttnCreateNewPass = rootView.findViewById(id);
      if (bttnCreateNewPass == null) {
        break missingId;
      }

      id = R.id.pass_tab_layout;
      TabLayout passTabLayout = rootView.findViewById(id);
      if (passTabLayout == null) {
        break missingId;
      }

      id = R.id.pass_view_pager;
      ViewPager2 passViewPager = rootView.findViewById(id);
      if (passViewPager == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The root passed in must itself be a ConstraintLayout; any other class fails this cast with
      // a ClassCastException.
      return new PassCardFragmentBinding((ConstraintLayout) rootView, bttnCreateNewPass,
          passTabLayout, passViewPager, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
