/*
 * Keeps direct references to the pass_list layout's create-pass button, its empty text view, logo,
 * RecyclerView and toolbar. inflate builds the layout and passes the root to bind, or bind can be
 * called on an existing tree. bind checks each id in turn and throws an exception naming the first
 * one it cannot find, so a returned binding has every field set.
 */
package org.dalnevio.commonpass.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import org.dalnevio.commonpass.android.R;

public final class PassListBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ExtendedFloatingActionButton bttnCreateNewPass;

  @NonNull
  public final TextView empty;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final MaterialToolbar toolbar;

  private PassListBinding(@NonNull ConstraintLayout rootView,
      @NonNull ExtendedFloatingActionButton bttnCreateNewPass, @NonNull TextView empty,
      @NonNull ImageView logo, @NonNull RecyclerView recyclerView,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.bttnCreateNewPass = bttnCreateNewPass;
    this.empty = empty;
    this.logo = logo;
    this.recyclerView = recyclerView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PassListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PassListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the parent only supplies layout params. When attachToParent is true the
    // parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.pass_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PassListBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    // The order is bttn_create_new_pass, empty, logo, recycler_view, toolbar, and id is updated
    // before each lookup. If recycler_view and toolbar are both absent, the message names
    // recycler_view.
    missingId: {
      id = R.id.bttn_create_new_pass;
      ExtendedFloatingActionButton bttnCreateNewPass = rootView.findViewById(id);
      if (bttnCreateNewPass == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = rootView.findViewById(id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = rootView.findViewById(id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // A root of any class other than ConstraintLayout fails here with ClassCastException.
      return new PassListBinding((ConstraintLayout) rootView, bttnCreateNewPass, empty, logo,
          recyclerView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name, such as package:id/toolbar, not the bare
    // integer.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
