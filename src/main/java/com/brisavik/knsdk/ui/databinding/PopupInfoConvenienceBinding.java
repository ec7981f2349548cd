/*
 * Holds typed references to the views of the view_popup_info_convenience layout. inflate adds the inflated root to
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

public final class PopupInfoConvenienceBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView popupInfoConvenienceIcon;

  @NonNull
  public final KNTextView popupInfoConvenienceTitle;

  @NonNull
  public final KNTextView popupInfoConvenienceDist;

  @NonNull
  public final KNTextView popupInfoConvenienceAddress;

  /**
   * Each id is searched from rootView on its own, so bind does not check that the add-via and
   * close buttons sit inside this layout.
   */
  @NonNull
  public final ConstraintLayout popupInfoConvenienceBtnConstraintLayout;

  @NonNull
  public final KNTextView popupInfoConvenienceBtnAddVia;

  @NonNull
  public final KNTextView popupInfoConvenienceBtnClose;

  /**
   * Parameters follow bind's lookup order. Nothing here checks for null, so views passed in
   * directly skip bind's checks.
   */
  public PopupInfoConvenienceBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageView popupInfoConvenienceIcon, @NonNull KNTextView popupInfoConvenienceTitle, @NonNull KNTextView popupInfoConvenienceDist, @NonNull KNTextView popupInfoConvenienceAddress, @NonNull ConstraintLayout popupInfoConvenienceBtnConstraintLayout, @NonNull KNTextView popupInfoConvenienceBtnAddVia, @NonNull KNTextView popupInfoConvenienceBtnClose) {
    this.rootView = rootView;
    this.popupInfoConvenienceIcon = popupInfoConvenienceIcon;
    this.popupInfoConvenienceTitle = popupInfoConvenienceTitle;
    this.popupInfoConvenienceDist = popupInfoConvenienceDist;
    this.popupInfoConvenienceAddress = popupInfoConvenienceAddress;
    this.popupInfoConvenienceBtnConstraintLayout = popupInfoConvenienceBtnConstraintLayout;
    this.popupInfoConvenienceBtnAddVia = popupInfoConvenienceBtnAddVia;
    this.popupInfoConvenienceBtnClose = popupInfoConvenienceBtnClose;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupInfoConvenienceBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params. It may be null if attachToParent is false, whereas true
    // with a null parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.view_popup_info_convenience, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // With attachToParent true, a missing child makes bind throw after the root has already been
    // added to parent.
    return bind(root);
  }

  @NonNull
  public static PopupInfoConvenienceBinding bind(@NonNull View rootView) {
    int id;
    // Seven checks run in field order from popup_info_convenience_icon to
    // popup_info_convenience_btn_close. The first null stops the block with id still set to that
    // child.
    missingId: {
      id = R.id.popup_info_convenience_icon;
      AppCompatImageView popupInfoConvenienceIcon = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoConvenienceIcon == null) {
        break missingId;
      }
      id = R.id.popup_info_convenience_title;
      KNTextView popupInfoConvenienceTitle = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoConvenienceTitle == null) {
        break missingId;
      }
      id = R.id.popup_info_convenience_dist;
      // A view found under this id but of another class fails with ClassCastException at this
      // typed assignment, not with the missing-id message.
      KNTextView popupInfoConvenienceDist = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoConvenienceDist == null) {
        break missingId;
      }
      id = R.id.popup_info_convenience_address;
      KNTextView popupInfoConvenienceAddress = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoConvenienceAddress == null) {
        break missingId;
      }
      id = R.id.popup_info_convenience_btn_constraint_layout;
      ConstraintLayout popupInfoConvenienceBtnConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoConvenienceBtnConstraintLayout == null) {
        break missingId;
      }
      id = R.id.popup_info_convenience_btn_add_via;
      KNTextView popupInfoConvenienceBtnAddVia = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoConvenienceBtnAddVia == null) {
        break missingId;
      }
      id = R.id.popup_info_convenience_btn_close;
      KNTextView popupInfoConvenienceBtnClose = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoConvenienceBtnClose == null) {
        break missingId;
      }
      // Built only when all seven children exist; the rootView cast throws ClassCastException for
      // a root of another class.
      return new PopupInfoConvenienceBinding((ConstraintLayout) rootView, popupInfoConvenienceIcon, popupInfoConvenienceTitle, popupInfoConvenienceDist, popupInfoConvenienceAddress, popupInfoConvenienceBtnConstraintLayout, popupInfoConvenienceBtnAddVia, popupInfoConvenienceBtnClose);
    }
    // Example: if only popup_info_convenience_btn_add_via is absent, id is
    // R.id.popup_info_convenience_btn_add_via here, and its package:type/entry name ends the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // The block above leaves only by return or by break, so this throw is reached only for a
    // missing child.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
