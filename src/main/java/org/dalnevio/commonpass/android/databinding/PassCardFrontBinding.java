/*
 * Gathers typed references to the views of the pass_card_front layout: text views and their
 * labels, the QR and logo images, guidelines, spaces, circle and dotted-line views, the details
 * list and the scroll container. Code that fills in a pass front can then set each view directly.
 * inflate builds the layout and hands its root to bind. bind looks every view up by id in a fixed
 * order, then either builds the binding through the private constructor or throws an exception
 * naming the first view it could not find. Construction happens only after every lookup succeeds,
 * so no public field of a returned binding is ever null.
 */
package org.dalnevio.commonpass.android.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textview.MaterialTextView;

import org.dalnevio.commonpass.android.R;

public final class PassCardFrontBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it with its ConstraintLayout type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView bottomDottedLine;

  /**
   * Typed as plain View, like the other circle fields, so whatever view class the layout uses
   * under this id is accepted without a type check.
   */
  @NonNull
  public final View bottomLeftCircle;

  @NonNull
  public final View bottomRightCircle;

  @NonNull
  public final Space cardBottomMarginSpace;

  @NonNull
  public final Space cardBottomSpace;

  /**
   * Views nested inside this card are found by the same search from the root, not by searching
   * within the card, so each id must be unique across the whole layout.
   */
  @NonNull
  public final CardView cardView;

  @NonNull
  public final MaterialTextView dateOfBirth;

  @NonNull
  public final MaterialTextView dateOfBirthLabel;

  @NonNull
  public final MaterialTextView description;

  @NonNull
  public final RecyclerView detailsRecyclerView;

  @NonNull
  public final MaterialTextView detailsTextView;

  @NonNull
  public final MaterialTextView expiredBanner;

  @NonNull
  public final MaterialTextView governmentIdNotProvided;

  /**
   * The three guidelines are required like every other view, so a layout that drops one fails in
   * bind even though a guideline draws nothing.
   */
  @NonNull
  public final Guideline guidelineLeft;

  @NonNull
  public final Guideline guidelineMiddle;

  @NonNull
  public final Guideline guidelineRight;

  @NonNull
  public final ImageView icnVaccination;

  @NonNull
  public final MaterialTextView idType;

  @NonNull
  public final MaterialTextView idTypeLabel;

  @NonNull
  public final MaterialTextView jurisdiction;

  @NonNull
  public final MaterialTextView jurisdictionLabel;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final MaterialTextView name;

  @NonNull
  public final MaterialTextView nameLabel;

  @NonNull
  public final MaterialTextView passCardTitle;

  @NonNull
  public final MaterialTextView passCountdown;

  @NonNull
  public final MaterialTextView passId;

  @NonNull
  public final ImageView passQrCode;

  @NonNull
  public final MaterialTextView qrCodeTapInstructions;

  /**
   * Declared as plain TextView rather than MaterialTextView, so sample_header may use either class
   * in the layout.
   */
  @NonNull
  public final TextView sampleHeader;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final MaterialTextView timeSinceTest;

  @NonNull
  public final ImageView topDottedLine;

  @NonNull
  public final View topLeftCircle;

  @NonNull
  public final View topRightCircle;

  @NonNull
  public final MaterialTextView validDate;

  @NonNull
  public final MaterialTextView validThrough;

  /**
   * Only bind reaches this constructor, after it has found every argument, so each assignment
   * below stores a non-null view that stays fixed for the life of the binding.
   */
  private PassCardFrontBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView bottomDottedLine, @NonNull View bottomLeftCircle,
      @NonNull View bottomRightCircle, @NonNull Space cardBottomMarginSpace,
      @NonNull Space cardBottomSpace, @NonNull CardView cardView,
      @NonNull MaterialTextView dateOfBirth, @NonNull MaterialTextView dateOfBirthLabel,
      @NonNull MaterialTextView description, @NonNull RecyclerView detailsRecyclerView,
      @NonNull MaterialTextView detailsTextView, @NonNull MaterialTextView expiredBanner,
      @NonNull MaterialTextView governmentIdNotProvided, @NonNull Guideline guidelineLeft,
      @NonNull Guideline guidelineMiddle, @NonNull Guideline guidelineRight,
      @NonNull ImageView icnVaccination, @NonNull MaterialTextView idType,
      @NonNull MaterialTextView idTypeLabel, @NonNull MaterialTextView jurisdiction,
      @NonNull MaterialTextView jurisdictionLabel, @NonNull ImageView logo,
      @NonNull MaterialTextView name, @NonNull MaterialTextView nameLabel,
      @NonNull MaterialTextView passCardTitle, @NonNull MaterialTextView passCountdown,
      @NonNull MaterialTextView passId, @NonNull ImageView passQrCode,
      @NonNull MaterialTextView qrCodeTapInstructions, @NonNull TextView sampleHeader,
      @NonNull NestedScrollView scrollView, @NonNull MaterialTextView timeSinceTest,
      @NonNull ImageView topDottedLine, @NonNull View topLeftCircle, @NonNull View topRightCircle,
      @NonNull MaterialTextView validDate, @NonNull MaterialTextView validThrough) {
    this.rootView = rootView;
    this.bottomDottedLine = bottomDottedLine;
    this.bottomLeftCircle = bottomLeftCircle;
    this.bottomRightCircle = bottomRightCircle;
    this.cardBottomMarginSpace = cardBottomMarginSpace;
    this.cardBottomSpace = cardBottomSpace;
    this.cardView = cardView;
    this.dateOfBirth = dateOfBirth;
    this.dateOfBirthLabel = dateOfBirthLabel;
    this.description = description;
    this.detailsRecyclerView = detailsRecyclerView;
    this.detailsTextView = detailsTextView;
    this.expiredBanner = expiredBanner;
    this.governmentIdNotProvided = governmentIdNotProvided;
    this.guidelineLeft = guidelineLeft;
    this.guidelineMiddle = guidelineMiddle;
    this.guidelineRight = guidelineRight;
    this.icnVaccination = icnVaccination;
    this.idType = idType;
    this.idTypeLabel = idTypeLabel;
    this.jurisdiction = jurisdiction;
    this.jurisdictionLabel = jurisdictionLabel;
    this.logo = logo;
    this.name = name;
    this.nameLabel = nameLabel;
    this.passCardTitle = passCardTitle;
    this.passCountdown = passCountdown;
    this.passId = passId;
    this.passQrCode = passQrCode;
    this.qrCodeTapInstructions = qrCodeTapInstructions;
    this.sampleHeader = sampleHeader;
    this.scrollView = scrollView;
    this.timeSinceTest = timeSinceTest;
    this.topDottedLine = topDottedLine;
    this.topLeftCircle = topLeftCircle;
    this.topRightCircle = topRightCircle;
    this.validDate = validDate;
    this.validThrough = validThrough;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PassCardFrontBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no layout params from a container and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PassCardFrontBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets it supply layout params while the add
    // happens only below. When attachToParent is true a null parent makes addView throw.
    View root = inflater.inflate(R.layout.pass_card_front, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PassCardFrontBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    // Ids are checked in alphabetical order, and id is set before each lookup, so a break leaves
    // it naming the first missing view. For example, if both expired_banner and logo are absent,
    // the exception names expired_banner.
    missingId: {
      id = R.id.bottom_dotted_line;
      // findViewById searches the root and all of its descendants, and its generic result is cast
      // on assignment. A view that exists under this id but has a different class therefore throws
      // ClassCastException here instead of being reported as missing.
      ImageView bottomDottedLine = rootView.findViewById(id);
      if (bottomDottedLine == null) {
        break missingId;
      }

      id = R.id.bottom_left_circle;
      // Assigned to a plain View, so this step can only fail by the id being absent, never by the
      // view's class.
      View bottomLeftCircle = rootView.findViewById(id);
      if (bottomLeftCircle == null) {
        break missingId;
      }

      id = R.id.bottom_right_circle;
      View bottomRightCircle = rootView.findViewById(id);
      if (bottomRightCircle == null) {
        break missingId;
      }

      id = R.id.card_bottom_margin_space;
      Space cardBottomMarginSpace = rootView.findViewById(id);
      if (cardBottomMarginSpace == null) {
        break missingId;
      }

      id = R.id.card_bottom_space;
      Space cardBottomSpace = rootView.findViewById(id);
      if (cardBottomSpace == null) {
        break missingId;
      }

      id = R.id.card_view;
      CardView cardView = rootView.findViewById(id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.date_of_birth;
      MaterialTextView dateOfBirth = rootView.findViewById(id);
      if (dateOfBirth == null) {
        break missingId;
      }

      id = R.id.date_of_birth_label;
      MaterialTextView dateOfBirthLabel = rootView.findViewById(id);
      if (dateOfBirthLabel == null) {
        break missingId;
      }

      id = R.id.description;
      MaterialTextView description = rootView.findViewById(id);
      if (description == null) {
        break missingId;
      }

      id = R.id.details_recycler_view;
      // The list is only located here; its adapter and layout manager are not set by this binding.
      RecyclerView detailsRecyclerView = rootView.findViewById(id);
      if (detailsRecyclerView == null) {
        break missingId;
      }

      id = R.id.details_text_view;
      MaterialTextView detailsTextView = rootView.findViewById(id);
      if (detailsTextView == null) {
        break missingId;
      }

      id = R.id.expired_banner;
      MaterialTextView expiredBanner = rootView.findViewById(id);
      if (expiredBanner == null) {
        break missingId;
      }

      id = R.id.government_id_not_provided;
      MaterialTextView governmentIdNotProvided = rootView.findViewById(id);
      if (governmentIdNotProvided == null) {
        break missingId;
      }

      id = R.id.guideline_left;
      // Found the same way as visible views; a Guideline found under this id passes the typed
      // assignment without extra checks.
      Guideline guidelineLeft = rootView.findViewById(id);
      if (guidelineLeft == null) {
        break missingId;
      }

      id = R.id.guideline_middle;
      Guideline guidelineMiddle = rootView.findViewById(id);
      if (guidelineMiddle == null) {
        break missingId;
      }

      id = R.id.guideline_right;
      Guideline guidelineRight = rootView.findViewById(id);
      if (guidelineRight == null) {
        break missingId;
      }

      id = R.id.icn_vaccination;
      ImageView icnVaccination = rootView.findViewById(id);
      if (icnVaccination == null) {
        break missingId;
      }

      id = R.id.id_type;
      MaterialTextView idType = rootView.findViewById(id);
      if (idType == null) {
        break missingId;
      }

      id = R.id.id_type_label;
      MaterialTextView idTypeLabel = rootView.findViewById(id);
      if (idTypeLabel == null) {
        break missingId;
      }

      id = R.id.jurisdiction;
      MaterialTextView jurisdiction = rootView.findViewById(id);
      if (jurisdiction == null) {
        break missingId;
      }

      id = R.id.jurisdiction_label;
      MaterialTextView jurisdictionLabel = rootView.findViewById(id);
      if (jurisdictionLabel == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = rootView.findViewById(id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.name;
      MaterialTextView name = rootView.findViewById(id);
      if (name == null) {
        break missingId;
      }

      id = R.id.name_label;
      MaterialTextView nameLabel = rootView.findViewById(id);
      if (nameLabel == null) {
        break missingId;
      }

      id = R.id.pass_card_title;
      MaterialTextView passCardTitle = rootView.findViewById(id);
      if (passCardTitle == null) {
        break missingId;
      }

      id = R.id.pass_countdown;
      MaterialTextView passCountdown = rootView.findViewById(id);
      if (passCountdown == null) {
        break missingId;
      }

      id = R.id.pass_id;
      MaterialTextView passId = rootView.findViewById(id);
      if (passId == null) {
        break missingId;
      }

      id = R.id.pass_qr_code;
      // The QR image is required like the rest, so a layout variant without pass_qr_code cannot be
      // bound by this class.
      ImageView passQrCode = rootView.findViewById(id);
      if (passQrCode == null) {
        break missingId;
      }

      id = R.id.qr_code_tap_instructions;
      MaterialTextView qrCodeTapInstructions = rootView.findViewById(id);
      if (qrCodeTapInstructions == null) {
        break missingId;
      }

      id = R.id.sample_header;
      TextView sampleHeader = rootView.findViewById(id);
      if (sampleHeader == null) {
        break missingId;
      }

      // The id is spelled scroll_View with a capital V, and the lookup matches only that exact
      // name.
      id = R.id.scroll_View;
      NestedScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.time_since_test;
      MaterialTextView timeSinceTest = rootView.findViewById(id);
      if (timeSinceTest == null) {
        break missingId;
      }

      id = R.id.top_dotted_line;
      ImageView topDottedLine = rootView.findViewById(id);
      if (topDottedLine == null) {
        break missingId;
      }

      id = R.id.top_left_circle;
      View topLeftCircle = rootView.findViewById(id);
      if (topLeftCircle == null) {
        break missingId;
      }

      id = R.id.top_right_circle;
      View topRightCircle = rootView.findViewById(id);
      if (topRightCircle == null) {
        break missingId;
      }

      id = R.id.valid_date;
      MaterialTextView validDate = rootView.findViewById(id);
      if (validDate == null) {
        break missingId;
      }

      id = R.id.valid_through;
      MaterialTextView validThrough = rootView.findViewById(id);
      if (validThrough == null) {
        break missingId;
      }

      // Arguments must follow the constructor's parameter order. Many share the MaterialTextView
      // type, so swapping two of them would still compile but store views in the wrong fields.
      return new PassCardFrontBinding((ConstraintLayout) rootView, bottomDottedLine,
          bottomLeftCircle, bottomRightCircle, cardBottomMarginSpace, cardBottomSpace, cardView,
          dateOfBirth, dateOfBirthLabel, description, detailsRecyclerView, detailsTextView,
          expiredBanner, governmentIdNotProvided, guidelineLeft, guidelineMiddle, guidelineRight,
          icnVaccination, idType, idTypeLabel, jurisdiction, jurisdictionLabel, logo, name,
          nameLabel, passCardTitle, passCountdown, passId, passQrCode, qrCodeTapInstructions,
          sampleHeader, scrollView, timeSinceTest, topDottedLine, topLeftCircle, topRightCircle,
          validDate, validThrough);
    }
    // Converts the int id into its resource name, such as package:id/valid_through, so the message
    // identifies the view in readable form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
