/*
 * Binds the lab_list_fragment layout: a title, a text field for facility search, a recycler view,
 * and an empty-state container carrying its own text and a nested help footer. inflate builds the
 * tree, and bind resolves each view by id. It wraps the footer in its own
 * LabListHelpFooterBinding, so callers reach the footer through that nested binding rather than as
 * a raw view. Any missing view stops bind with a NullPointerException naming the first absent id.
 */
package org.dalnevio.commonpass.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;

import org.dalnevio.commonpass.android.R;

public final class LabListFragmentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout empty;

  /**
   * A nested binding, not a view; its getRoot returns the footer TextView found under
   * empty_help_footer.
   */
  @NonNull
  public final LabListHelpFooterBinding emptyHelpFooter;

  @NonNull
  public final MaterialTextView emptyText;

  @NonNull
  public final TextInputEditText facilitySearch;

  @NonNull
  public final MaterialTextView labListTitle;

  @NonNull
  public final RecyclerView recyclerView;

  private LabListFragmentBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout empty, @NonNull LabListHelpFooterBinding emptyHelpFooter,
      @NonNull MaterialTextView emptyText, @NonNull TextInputEditText facilitySearch,
      @NonNull MaterialTextView labListTitle, @NonNull RecyclerView recyclerView) {
    this.rootView = rootView;
    this.empty = empty;
    this.emptyHelpFooter = emptyHelpFooter;
    this.emptyText = emptyText;
    this.facilitySearch = facilitySearch;
    this.labListTitle = labListTitle;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LabListFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LabListFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout parameters come from the parent, and attachment from the explicit addView below,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.lab_list_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LabListFragmentBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be reported by name.
    int id;
    missingId: {
      id = R.id.empty;
      ConstraintLayout empty = rootView.findViewById(id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.empty_help_footer;
      // Looked up as a plain View because its type is fixed only by the nested bind call, which
      // casts it to TextView and throws ClassCastException for any other class.
      View emptyHelpFooter = rootView.findViewById(id);
      if (emptyHelpFooter == null) {
        break missingId;
      }
      // Runs before the remaining lookups, so a wrongly typed footer fails here even if later
      // views are missing too.
      LabListHelpFooterBinding binding_emptyHelpFooter = LabListHelpFooterBinding.bind(emptyHelpFooter);

      id = R.id.empty_text;
      MaterialTextView emptyText = rootView.findViewById(id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.facility_search;
      TextInputEditText facilitySearch = rootView.findViewById(id);
      if (facilitySearch == null) {
        break missingId;
      }

      id = R.id.lab_list_title;
      MaterialTextView labListTitle = rootView.findViewById(id);
      if (labListTitle == null) {
        break missingId;
      }

      id = R.id.recycler_view;
      RecyclerView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      // Passes the nested binding, not the footer view, into the holder.
      return new LabListFragmentBinding((ConstraintLayout) rootView, empty,
          binding_emptyHelpFooter, emptyText, facilitySearch, labListTitle, recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
