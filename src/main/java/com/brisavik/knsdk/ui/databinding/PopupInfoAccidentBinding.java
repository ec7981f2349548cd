/*
 * Holds typed references to the views of the view_popup_info_accident layout. inflate adds the inflated root to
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

public final class PopupInfoAccidentBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout topLayout;

  @NonNull
  public final AppCompatImageView popupInfoAccidentIcon;

  @NonNull
  public final KNTextView popupInfoAccidentTitle;

  @NonNull
  public final KNTextView popupInfoAccidentTime;

  @NonNull
  public final KNTextView popupInfoAccidentAddr;

  /**
   * bind searches each id from rootView independently, so it does not check that the two button
   * views sit inside this layout.
   */
  @NonNull
  public final ConstraintLayout popupInfoAccidentBtnConstraintLayout;

  @NonNull
  public final KNTextView popupInfoAccidentBtn;

  @NonNull
  public final KNTextView popupInfoAccidentBtnClose;

  /**
   * Argument order matches the lookup order in bind, with rootView first; the constructor itself
   * does no null checks.
   */
  public PopupInfoAccidentBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout topLayout, @NonNull AppCompatImageView popupInfoAccidentIcon, @NonNull KNTextView popupInfoAccidentTitle, @NonNull KNTextView popupInfoAccidentTime, @NonNull KNTextView popupInfoAccidentAddr, @NonNull ConstraintLayout popupInfoAccidentBtnConstraintLayout, @NonNull KNTextView popupInfoAccidentBtn, @NonNull KNTextView popupInfoAccidentBtnClose) {
    this.rootView = rootView;
    this.topLayout = topLayout;
    this.popupInfoAccidentIcon = popupInfoAccidentIcon;
    this.popupInfoAccidentTitle = popupInfoAccidentTitle;
    this.popupInfoAccidentTime = popupInfoAccidentTime;
    this.popupInfoAccidentAddr = popupInfoAccidentAddr;
    this.popupInfoAccidentBtnConstraintLayout = popupInfoAccidentBtnConstraintLayout;
    this.popupInfoAccidentBtn = popupInfoAccidentBtn;
    this.popupInfoAccidentBtnClose = popupInfoAccidentBtnClose;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupInfoAccidentBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // parent supplies layout params only. It may be null when attachToParent is false; with true
    // and a null parent, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.view_popup_info_accident, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // When attachToParent is true and bind then throws, the root remains in parent.
    return bind(root);
  }

  @NonNull
  public static PopupInfoAccidentBinding bind(@NonNull View rootView) {
    int id;
    // Eight checks run from top_layout through popup_info_accident_btn_close. id always holds the
    // id being checked, so if both title and time are missing, only title is reported.
    missingId: {
      id = R.id.top_layout;
      ConstraintLayout topLayout = ViewBindings.findChildViewById(rootView, id);
      if (topLayout == null) {
        break missingId;
      }
      id = R.id.popup_info_accident_icon;
      // Each typed lookup casts at the assignment, so a view with this id but a different class
      // raises ClassCastException instead of the missing-id message.
      AppCompatImageView popupInfoAccidentIcon = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoAccidentIcon == null) {
        break missingId;
      }
      id = R.id.popup_info_accident_title;
      KNTextView popupInfoAccidentTitle = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoAccidentTitle == null) {
        break missingId;
      }
      id = R.id.popup_info_accident_time;
      KNTextView popupInfoAccidentTime = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoAccidentTime == null) {
        break missingId;
      }
      id = R.id.popup_info_accident_addr;
      KNTextView popupInfoAccidentAddr = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoAccidentAddr == null) {
        break missingId;
      }
      id = R.id.popup_info_accident_btn_constraint_layout;
      ConstraintLayout popupInfoAccidentBtnConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoAccidentBtnConstraintLayout == null) {
        break missingId;
      }
      id = R.id.popup_info_accident_btn;
      KNTextView popupInfoAccidentBtn = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoAccidentBtn == null) {
        break missingId;
      }
      id = R.id.popup_info_accident_btn_close;
      KNTextView popupInfoAccidentBtnClose = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoAccidentBtnClose == null) {
        break missingId;
      }
      // Reached only when all eight children exist; the rootView cast can still throw
      // ClassCastException.
      return new PopupInfoAccidentBinding((ConstraintLayout) rootView, topLayout, popupInfoAccidentIcon, popupInfoAccidentTitle, popupInfoAccidentTime, popupInfoAccidentAddr, popupInfoAccidentBtnConstraintLayout, popupInfoAccidentBtn, popupInfoAccidentBtnClose);
    }
    // Example: if top_layout, the icon and the title are found but popup_info_accident_time is
    // absent, id stays at R.id.popup_info_accident_time, whose full name in package:type/entry
    // form ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The block above exits only by return or by break, so this throw runs only for a missing
    // child.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
