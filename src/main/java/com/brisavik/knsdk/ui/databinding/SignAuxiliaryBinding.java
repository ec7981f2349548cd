/*
 * Holds typed references to the views of the view_sign_auxiliary layout. The caller looks the views up
 * the parent; bind looks up each required child and throws, naming the first missing id.
 */
package com.brisavik.knsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.brisavik.knsdk.R;
import com.brisavik.knsdk.ui.view.KNTextView;

/**
 * There is no inflate method; SignViewBinding.bind calls bind on its sign_auxiliary child, so this
 * layout is reached as part of the view_sign layout.
 */
public final class SignAuxiliaryBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * root_ holds the same object as rootView, because bind passes the root view for both
   * parameters.
   */
  @NonNull
  public final ConstraintLayout root_;

  @NonNull
  public final AppCompatImageView signAuxiliaryCaution;

  /**
   * Children such as signAuxiliaryCameraRemainDist are looked up from rootView, not from this
   * container or from signAuxiliarySection, so binding does not depend on which container holds
   * them.
   */
  @NonNull
  public final ConstraintLayout signAuxiliaryCamera;

  @NonNull
  public final KNTextView signAuxiliaryCameraRemainDist;

  @NonNull
  public final KNTextView signAuxiliaryCameraRemainDistUnit;

  @NonNull
  public final AppCompatImageView signBusAuxiliaryCamera;

  @NonNull
  public final AppCompatImageView signBackCamera;

  @NonNull
  public final ConstraintLayout signAuxiliarySection;

  @NonNull
  public final KNTextView signAuxiliarySectionTitle;

  @NonNull
  public final KNTextView signAuxiliarySectionSpeed;

  /**
   * The container and the text for the remaining-time display are bound separately, and both must
   * exist for bind to succeed.
   */
  @NonNull
  public final ConstraintLayout signAuxiliarySectionRemainTimeLayout;

  @NonNull
  public final KNTextView signAuxiliarySectionRemainTimeTxt;

  /**
   * Stores the thirteen references without checks; root_ and rootView get the same view when the
   * call comes from bind.
   */
  public SignAuxiliaryBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout root_, @NonNull AppCompatImageView signAuxiliaryCaution, @NonNull ConstraintLayout signAuxiliaryCamera, @NonNull KNTextView signAuxiliaryCameraRemainDist, @NonNull KNTextView signAuxiliaryCameraRemainDistUnit, @NonNull AppCompatImageView signBusAuxiliaryCamera, @NonNull AppCompatImageView signBackCamera, @NonNull ConstraintLayout signAuxiliarySection, @NonNull KNTextView signAuxiliarySectionTitle, @NonNull KNTextView signAuxiliarySectionSpeed, @NonNull ConstraintLayout signAuxiliarySectionRemainTimeLayout, @NonNull KNTextView signAuxiliarySectionRemainTimeTxt) {
    this.rootView = rootView;
    this.root_ = root_;
    this.signAuxiliaryCaution = signAuxiliaryCaution;
    this.signAuxiliaryCamera = signAuxiliaryCamera;
    this.signAuxiliaryCameraRemainDist = signAuxiliaryCameraRemainDist;
    this.signAuxiliaryCameraRemainDistUnit = signAuxiliaryCameraRemainDistUnit;
    this.signBusAuxiliaryCamera = signBusAuxiliaryCamera;
    this.signBackCamera = signBackCamera;
    this.signAuxiliarySection = signAuxiliarySection;
    this.signAuxiliarySectionTitle = signAuxiliarySectionTitle;
    this.signAuxiliarySectionSpeed = signAuxiliarySectionSpeed;
    this.signAuxiliarySectionRemainTimeLayout = signAuxiliarySectionRemainTimeLayout;
    this.signAuxiliarySectionRemainTimeTxt = signAuxiliarySectionRemainTimeTxt;
  }

  @Override
  @NonNull
  public View getRoot() {
    // When bound from SignViewBinding.bind, this returns the sign_auxiliary view of that layout.
    return rootView;
  }

  /**
   * Looks up eleven children in a fixed order and stops at the first missing one, so a layout that
   * lacks several ids reports only the earliest one in this order.
   */
  @NonNull
  public static SignAuxiliaryBinding bind(@NonNull View rootView) {
    // id is updated before each lookup so that the throw can name the lookup that failed.
    int id;
    // A break leaves the block, skips the return and falls through to the throw.
    missingId: {
      id = R.id.sign_auxiliary_caution;
      AppCompatImageView signAuxiliaryCaution = ViewBindings.findChildViewById(rootView, id);
      if (signAuxiliaryCaution == null) {
        break missingId;
      }
      id = R.id.sign_auxiliary_camera;
      ConstraintLayout signAuxiliaryCamera = ViewBindings.findChildViewById(rootView, id);
      if (signAuxiliaryCamera == null) {
        break missingId;
      }
      id = R.id.sign_auxiliary_camera_remain_dist;
      KNTextView signAuxiliaryCameraRemainDist = ViewBindings.findChildViewById(rootView, id);
      if (signAuxiliaryCameraRemainDist == null) {
        break missingId;
      }
      id = R.id.sign_auxiliary_camera_remain_dist_unit;
      KNTextView signAuxiliaryCameraRemainDistUnit = ViewBindings.findChildViewById(rootView, id);
      if (signAuxiliaryCameraRemainDistUnit == null) {
        break missingId;
      }
      // The two camera image views are checked after the distance text views, so a missing
      // sign_bus_auxiliary_camera is reported only if both distance views were found.
      id = R.id.sign_bus_auxiliary_camera;
      AppCompatImageView signBusAuxiliaryCamera = ViewBindings.findChildViewById(rootView, id);
      if (signBusAuxiliaryCamera == null) {
        break missingId;
      }
      id = R.id.sign_back_camera;
      AppCompatImageView signBackCamera = ViewBindings.findChildViewById(rootView, id);
      if (signBackCamera == null) {
        break missingId;
      }
      // The section lookups come after all the camera lookups, so a missing camera child is
      // reported ahead of any missing section child.
      id = R.id.sign_auxiliary_section;
      ConstraintLayout signAuxiliarySection = ViewBindings.findChildViewById(rootView, id);
      if (signAuxiliarySection == null) {
        break missingId;
      }
      id = R.id.sign_auxiliary_section_title;
      KNTextView signAuxiliarySectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (signAuxiliarySectionTitle == null) {
        break missingId;
      }
      id = R.id.sign_auxiliary_section_speed;
      KNTextView signAuxiliarySectionSpeed = ViewBindings.findChildViewById(rootView, id);
      if (signAuxiliarySectionSpeed == null) {
        break missingId;
      }
      id = R.id.sign_auxiliary_section_remain_time_layout;
      ConstraintLayout signAuxiliarySectionRemainTimeLayout = ViewBindings.findChildViewById(rootView, id);
      if (signAuxiliarySectionRemainTimeLayout == null) {
        break missingId;
      }
      id = R.id.sign_auxiliary_section_remain_time_txt;
      KNTextView signAuxiliarySectionRemainTimeTxt = ViewBindings.findChildViewById(rootView, id);
      if (signAuxiliarySectionRemainTimeTxt == null) {
        break missingId;
      }
      // The cast to ConstraintLayout runs only after all eleven children are found; a root of
      // another type fails with ClassCastException instead of the missing-view error.
      return new SignAuxiliaryBinding((ConstraintLayout) rootView, (ConstraintLayout) rootView, signAuxiliaryCaution, signAuxiliaryCamera, signAuxiliaryCameraRemainDist, signAuxiliaryCameraRemainDistUnit, signBusAuxiliaryCamera, signBackCamera, signAuxiliarySection, signAuxiliarySectionTitle, signAuxiliarySectionSpeed, signAuxiliarySectionRemainTimeLayout, signAuxiliarySectionRemainTimeTxt);
    }
    // Example: with sign_auxiliary_section_speed missing, id is R.id.sign_auxiliary_section_speed;
    // when called from SignViewBinding.bind, the exception passes through that method unchanged.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
