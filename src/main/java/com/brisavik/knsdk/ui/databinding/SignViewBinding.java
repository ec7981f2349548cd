/*
 * Holds typed references to the views of the view_sign layout. inflate adds the inflated root to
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
 * Unlike the other root bindings here, no second field aliases the root; it is reachable only
 * through rootView and getRoot.
 */
public final class SignViewBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView signMainImg;

  @NonNull
  public final KNTextView signMainSpeed;

  @NonNull
  public final ConstraintLayout signMainLimitLayout;

  @NonNull
  public final KNTextView signMainLimit;

  @NonNull
  public final KNTextView signMainLimitUnit;

  /**
   * Nested binding for the sign_auxiliary child, built by SignAuxiliaryBinding.bind, whose fields
   * give access to the views of that layout.
   */
  @NonNull
  public final SignAuxiliaryBinding signAuxiliary;

  @NonNull
  public final KNTextView signReport;

  /**
   * Stores the eight references as given; bind passes only non-null values.
   */
  public SignViewBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageView signMainImg, @NonNull KNTextView signMainSpeed, @NonNull ConstraintLayout signMainLimitLayout, @NonNull KNTextView signMainLimit, @NonNull KNTextView signMainLimitUnit, @NonNull SignAuxiliaryBinding signAuxiliary, @NonNull KNTextView signReport) {
    this.rootView = rootView;
    this.signMainImg = signMainImg;
    this.signMainSpeed = signMainSpeed;
    this.signMainLimitLayout = signMainLimitLayout;
    this.signMainLimit = signMainLimit;
    this.signMainLimitUnit = signMainLimitUnit;
    this.signAuxiliary = signAuxiliary;
    this.signReport = signReport;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * inflate uses parent for layout parameters and attaches the root only when attachToParent is
   * true; parent may be null only when that flag is false.
   */
  @NonNull
  public static SignViewBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // false leaves attaching to the step below, where it happens only on request.
    View root = inflater.inflate(R.layout.view_sign, parent, false);
    if (attachToParent) {
      // This runs before bind, so if an id is missing the exception comes after the root is
      // already in parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up seven ids in order; the nested bind on sign_auxiliary runs between the
   * sign_main_limit_unit and sign_report lookups.
   */
  @NonNull
  public static SignViewBinding bind(@NonNull View rootView) {
    int id;
    // A break skips the return and reaches the throw, with id set to the last lookup tried.
    missingId: {
      id = R.id.sign_main_img;
      AppCompatImageView signMainImg = ViewBindings.findChildViewById(rootView, id);
      if (signMainImg == null) {
        break missingId;
      }
      id = R.id.sign_main_speed;
      KNTextView signMainSpeed = ViewBindings.findChildViewById(rootView, id);
      if (signMainSpeed == null) {
        break missingId;
      }
      id = R.id.sign_main_limit_layout;
      ConstraintLayout signMainLimitLayout = ViewBindings.findChildViewById(rootView, id);
      if (signMainLimitLayout == null) {
        break missingId;
      }
      id = R.id.sign_main_limit;
      KNTextView signMainLimit = ViewBindings.findChildViewById(rootView, id);
      if (signMainLimit == null) {
        break missingId;
      }
      id = R.id.sign_main_limit_unit;
      KNTextView signMainLimitUnit = ViewBindings.findChildViewById(rootView, id);
      if (signMainLimitUnit == null) {
        break missingId;
      }
      id = R.id.sign_auxiliary;
      View signAuxiliaryView = ViewBindings.findChildViewById(rootView, id);
      if (signAuxiliaryView == null) {
        break missingId;
      }
      // If a child of the auxiliary layout is missing, SignAuxiliaryBinding.bind throws naming
      // that child's id, and sign_report is never checked.
      SignAuxiliaryBinding signAuxiliary = SignAuxiliaryBinding.bind(signAuxiliaryView);
      id = R.id.sign_report;
      KNTextView signReport = ViewBindings.findChildViewById(rootView, id);
      if (signReport == null) {
        break missingId;
      }
      // Only this root is cast here; the nested binding's root was already cast inside
      // SignAuxiliaryBinding.bind.
      return new SignViewBinding((ConstraintLayout) rootView, signMainImg, signMainSpeed, signMainLimitLayout, signMainLimit, signMainLimitUnit, signAuxiliary, signReport);
    }
    // Example: with every child present except sign_report, id is R.id.sign_report and the message
    // names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
