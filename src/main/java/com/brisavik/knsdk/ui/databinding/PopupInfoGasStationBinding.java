/*
 * Holds typed references to the views of the view_popup_info_gas_station layout. The static
 * inflate method inflates the layout into the given parent, adds it there, and then looks up
 * eleven required children in a fixed order. Eight of them are KNTextView or layout views, and
 * three are image views: icon, selfIcon and washIcon. A complete set goes to the constructor. The
 * first lookup that finds nothing ends the method with a NullPointerException naming that id.
 * getRoot returns the ConstraintLayout root that inflate placed in the parent.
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

public final class PopupInfoGasStationBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final KNTextView address;

  @NonNull
  public final KNTextView btnAddVia;

  @NonNull
  public final KNTextView btnClose;

  @NonNull
  public final ConstraintLayout btnConstraintLayout;

  @NonNull
  public final KNTextView dist;

  @NonNull
  public final AppCompatImageView icon;

  @NonNull
  public final KNTextView oilPrice;

  @NonNull
  public final KNTextView oilType;

  @NonNull
  public final AppCompatImageView selfIcon;

  @NonNull
  public final KNTextView title;

  @NonNull
  public final AppCompatImageView washIcon;

  public PopupInfoGasStationBinding(@NonNull ConstraintLayout rootView,
      @NonNull KNTextView address, @NonNull KNTextView btnAddVia, @NonNull KNTextView btnClose,
      @NonNull ConstraintLayout btnConstraintLayout, @NonNull KNTextView dist,
      @NonNull AppCompatImageView icon, @NonNull KNTextView oilPrice, @NonNull KNTextView oilType,
      @NonNull AppCompatImageView selfIcon, @NonNull KNTextView title,
      @NonNull AppCompatImageView washIcon) {
    this.rootView = rootView;
    this.address = address;
    this.btnAddVia = btnAddVia;
    this.btnClose = btnClose;
    this.btnConstraintLayout = btnConstraintLayout;
    this.dist = dist;
    this.icon = icon;
    this.oilPrice = oilPrice;
    this.oilType = oilType;
    this.selfIcon = selfIcon;
    this.title = title;
    this.washIcon = washIcon;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  /** Inflates the layout, attaches it to the parent and binds the required children. */
  /** The same inflate as below for callers that pass attachToParent, which the popups always set. */
  @NonNull
  public static PopupInfoGasStationBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent,
      boolean attachToParent) {
    return inflate(inflater, parent);
  }

  @NonNull
  public static PopupInfoGasStationBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // With attachToRoot false the inflater only takes layout parameters from parent. The explicit
    // addView below is what puts the root into the view tree.
    View rootView = inflater.inflate(R.layout.view_popup_info_gas_station, parent, false);
    // Because the add comes first, the parent keeps the new root even when a later lookup fails
    // and the method throws.
    parent.addView(rootView);
    int id;
    // Every step sets id before its search, so a break out of this block leaves id at the failing
    // lookup's id. For example, if the oil price view is absent, id ends as
    // R.id.popup_info_gas_station_oil_price, and the later views are never searched.
    missingId: {
      id = R.id.popup_info_gas_station_address;
      // The found view is cast to the declared local type. If the layout holds a different view
      // class under this id, a ClassCastException is thrown here rather than the missing-view
      // exception.
      KNTextView address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.popup_info_gas_station_btn_add_via;
      KNTextView btnAddVia = ViewBindings.findChildViewById(rootView, id);
      if (btnAddVia == null) {
        break missingId;
      }

      id = R.id.popup_info_gas_station_btn_close;
      KNTextView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.popup_info_gas_station_btn_constraint_layout;
      ConstraintLayout btnConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (btnConstraintLayout == null) {
        break missingId;
      }

      id = R.id.popup_info_gas_station_dist;
      KNTextView dist = ViewBindings.findChildViewById(rootView, id);
      if (dist == null) {
        break missingId;
      }

      id = R.id.popup_info_gas_station_icon;
      AppCompatImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.popup_info_gas_station_oil_price;
      KNTextView oilPrice = ViewBindings.findChildViewById(rootView, id);
      if (oilPrice == null) {
        break missingId;
      }

      id = R.id.popup_info_gas_station_oil_type;
      KNTextView oilType = ViewBindings.findChildViewById(rootView, id);
      if (oilType == null) {
        break missingId;
      }

      id = R.id.popup_info_gas_station_self_icon;
      AppCompatImageView selfIcon = ViewBindings.findChildViewById(rootView, id);
      if (selfIcon == null) {
        break missingId;
      }

      id = R.id.popup_info_gas_station_title;
      KNTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.popup_info_gas_station_wash_icon;
      AppCompatImageView washIcon = ViewBindings.findChildViewById(rootView, id);
      if (washIcon == null) {
        break missingId;
      }

      // The arguments must follow the constructor's parameter order. Six of them are KNTextView
      // and three are AppCompatImageView, so a swap within either group still compiles and
      // silently binds the wrong view to a field.
      return new PopupInfoGasStationBinding((ConstraintLayout) rootView, address, btnAddVia,
          btnClose, btnConstraintLayout, dist, icon, oilPrice, oilType, selfIcon, title, washIcon);
    }
    // The id left over from the failed step becomes its package:type/entry name. That name is
    // appended to the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
