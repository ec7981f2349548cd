/*
 * Holds typed references to the views of the view_popup_info_via layout. inflate adds the inflated root to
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

public final class ViaPopupBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView popupInfoViaIcon;

  @NonNull
  public final KNTextView popupInfoViaName;

  @NonNull
  public final KNTextView popupInfoViaAddress;

  @NonNull
  public final ConstraintLayout popupInfoViaBtnConstraintLayout;

  @NonNull
  public final KNTextView popupInfoViaBtnRemove;

  @NonNull
  public final KNTextView popupInfoViaBtnClose;

  public ViaPopupBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageView popupInfoViaIcon, @NonNull KNTextView popupInfoViaName, @NonNull KNTextView popupInfoViaAddress, @NonNull ConstraintLayout popupInfoViaBtnConstraintLayout, @NonNull KNTextView popupInfoViaBtnRemove, @NonNull KNTextView popupInfoViaBtnClose) {
    this.rootView = rootView;
    this.popupInfoViaIcon = popupInfoViaIcon;
    this.popupInfoViaName = popupInfoViaName;
    this.popupInfoViaAddress = popupInfoViaAddress;
    this.popupInfoViaBtnConstraintLayout = popupInfoViaBtnConstraintLayout;
    this.popupInfoViaBtnRemove = popupInfoViaBtnRemove;
    this.popupInfoViaBtnClose = popupInfoViaBtnClose;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViaPopupBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_popup_info_via, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViaPopupBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.popup_info_via_icon;
      AppCompatImageView popupInfoViaIcon = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoViaIcon == null) {
        break missingId;
      }
      id = R.id.popup_info_via_name;
      KNTextView popupInfoViaName = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoViaName == null) {
        break missingId;
      }
      id = R.id.popup_info_via_address;
      KNTextView popupInfoViaAddress = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoViaAddress == null) {
        break missingId;
      }
      id = R.id.popup_info_via_btn_constraint_layout;
      ConstraintLayout popupInfoViaBtnConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoViaBtnConstraintLayout == null) {
        break missingId;
      }
      id = R.id.popup_info_via_btn_remove;
      KNTextView popupInfoViaBtnRemove = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoViaBtnRemove == null) {
        break missingId;
      }
      id = R.id.popup_info_via_btn_close;
      KNTextView popupInfoViaBtnClose = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoViaBtnClose == null) {
        break missingId;
      }
      return new ViaPopupBinding((ConstraintLayout) rootView, popupInfoViaIcon, popupInfoViaName, popupInfoViaAddress, popupInfoViaBtnConstraintLayout, popupInfoViaBtnRemove, popupInfoViaBtnClose);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
