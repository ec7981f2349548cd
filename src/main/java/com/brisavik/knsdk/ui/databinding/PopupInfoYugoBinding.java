/*
 * Holds typed references to the views of the view_popup_info_yugo layout. inflate adds the inflated root to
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
 * Every field is final and set once in the constructor, and bind passes a non-null view for each
 * one, so a binding from bind needs no null checks on its fields.
 */
public final class PopupInfoYugoBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Refers to the same object as rootView, because bind passes the root view for both constructor
   * parameters.
   */
  @NonNull
  public final ConstraintLayout yugoInfoRoot;

  @NonNull
  public final AppCompatImageView yugoInfoIcon;

  @NonNull
  public final KNTextView yugoInfoTitle;

  @NonNull
  public final KNTextView yugoInfoDescription;

  @NonNull
  public final KNTextView yugoInfoStartTime;

  @NonNull
  public final KNTextView yugoInfoEndTime;

  @NonNull
  public final AppCompatImageView yugoInfoPoweredByLogo;

  @NonNull
  public final ConstraintLayout yugoInfoBtnConstraintLayout;

  @NonNull
  public final KNTextView yugoInfoBtnClose;

  /**
   * Stores each reference as given and checks none of them, so a caller using this constructor
   * directly must supply non-null views itself.
   */
  public PopupInfoYugoBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout yugoInfoRoot, @NonNull AppCompatImageView yugoInfoIcon, @NonNull KNTextView yugoInfoTitle, @NonNull KNTextView yugoInfoDescription, @NonNull KNTextView yugoInfoStartTime, @NonNull KNTextView yugoInfoEndTime, @NonNull AppCompatImageView yugoInfoPoweredByLogo, @NonNull ConstraintLayout yugoInfoBtnConstraintLayout, @NonNull KNTextView yugoInfoBtnClose) {
    this.rootView = rootView;
    this.yugoInfoRoot = yugoInfoRoot;
    this.yugoInfoIcon = yugoInfoIcon;
    this.yugoInfoTitle = yugoInfoTitle;
    this.yugoInfoDescription = yugoInfoDescription;
    this.yugoInfoStartTime = yugoInfoStartTime;
    this.yugoInfoEndTime = yugoInfoEndTime;
    this.yugoInfoPoweredByLogo = yugoInfoPoweredByLogo;
    this.yugoInfoBtnConstraintLayout = yugoInfoBtnConstraintLayout;
    this.yugoInfoBtnClose = yugoInfoBtnClose;
  }

  @Override
  @NonNull
  public View getRoot() {
    // Returns the view that was passed to bind, which is the freshly inflated layout root when
    // reached through inflate.
    return rootView;
  }

  /**
   * inflate only inflates the layout and then hands the root to bind, so a layout that lacks a
   * required id still fails, after the root may already be in parent.
   */
  @NonNull
  public static PopupInfoYugoBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Passing false stops the inflater from attaching the root, while a non-null parent still
    // supplies the root's layout parameters; attaching is done below only on request.
    View root = inflater.inflate(R.layout.view_popup_info_yugo, parent, false);
    if (attachToParent) {
      // With attachToParent true and parent null this call throws NullPointerException; parent may
      // be null only when the flag is false.
      parent.addView(root);
    }
    // addView has already run at this point, so if bind throws, the root stays attached to parent.
    return bind(root);
  }

  /**
   * bind accepts any view whose descendants carry the eight ids below, looks them up in a fixed
   * order and stops at the first one it cannot find.
   */
  @NonNull
  public static PopupInfoYugoBinding bind(@NonNull View rootView) {
    // Holds the resource id of the most recent lookup, which is the id the error message reports
    // after a break.
    int id;
    // Each break leaves this labelled block, skips the return and reaches the throw; for example,
    // if the icon is found but yugo_info_title is not, id is R.id.yugo_info_title at the break.
    missingId: {
      id = R.id.yugo_info_icon;
      AppCompatImageView yugoInfoIcon = ViewBindings.findChildViewById(rootView, id);
      if (yugoInfoIcon == null) {
        break missingId;
      }
      id = R.id.yugo_info_title;
      KNTextView yugoInfoTitle = ViewBindings.findChildViewById(rootView, id);
      if (yugoInfoTitle == null) {
        break missingId;
      }
      id = R.id.yugo_info_description;
      KNTextView yugoInfoDescription = ViewBindings.findChildViewById(rootView, id);
      if (yugoInfoDescription == null) {
        break missingId;
      }
      id = R.id.yugo_info_start_time;
      KNTextView yugoInfoStartTime = ViewBindings.findChildViewById(rootView, id);
      if (yugoInfoStartTime == null) {
        break missingId;
      }
      id = R.id.yugo_info_end_time;
      KNTextView yugoInfoEndTime = ViewBindings.findChildViewById(rootView, id);
      if (yugoInfoEndTime == null) {
        break missingId;
      }
      id = R.id.yugo_info_powered_by_logo;
      AppCompatImageView yugoInfoPoweredByLogo = ViewBindings.findChildViewById(rootView, id);
      if (yugoInfoPoweredByLogo == null) {
        break missingId;
      }
      id = R.id.yugo_info_btn_constraint_layout;
      ConstraintLayout yugoInfoBtnConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (yugoInfoBtnConstraintLayout == null) {
        break missingId;
      }
      id = R.id.yugo_info_btn_close;
      KNTextView yugoInfoBtnClose = ViewBindings.findChildViewById(rootView, id);
      if (yugoInfoBtnClose == null) {
        break missingId;
      }
      // The casts run only after every child has been found, so a root that is not a
      // ConstraintLayout fails here with ClassCastException rather than with the missing-view
      // error.
      return new PopupInfoYugoBinding((ConstraintLayout) rootView, (ConstraintLayout) rootView, yugoInfoIcon, yugoInfoTitle, yugoInfoDescription, yugoInfoStartTime, yugoInfoEndTime, yugoInfoPoweredByLogo, yugoInfoBtnConstraintLayout, yugoInfoBtnClose);
    }
    // getResourceName returns a full name of the form package:id/entry, so the message reads like
    // "Missing required view with ID: <package>:id/yugo_info_title".
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException is thrown even though nothing null was dereferenced, so a caller that
    // wants to handle a missing view must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
