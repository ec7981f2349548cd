/*
 * Holds typed references to the views of the view_popup_info_parking layout. The static inflate
 * method inflates the layout, adds its root to the given parent, and searches for fifteen required
 * children in a fixed order. It hands them to the constructor only when all are present, and
 * otherwise throws naming the first id not found. The children include close and reservation
 * controls alongside the info texts. Callers use the public final fields, and getRoot returns the
 * root ConstraintLayout already placed in the parent.
 */
package com.brisavik.knsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brisavik.knsdk.R;
import com.brisavik.knsdk.ui.view.KNTextView;

public final class PopupInfoParkingBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final KNTextView address;

  @NonNull
  public final KNTextView btnAddVia;

  @NonNull
  public final KNTextView btnClose;

  /**
   * Typed LinearLayout here, although the field of the same name in the food, gas station and
   * recommend bindings is a ConstraintLayout. Code handling these bindings together cannot treat
   * this field as a ConstraintLayout.
   */
  @NonNull
  public final LinearLayout btnConstraintLayout;

  @NonNull
  public final LinearLayout btnLayout;

  @NonNull
  public final KNTextView btnReserve;

  @NonNull
  public final KNTextView close;

  @NonNull
  public final KNTextView dist;

  @NonNull
  public final AppCompatImageView icon;

  @NonNull
  public final KNTextView moveApp;

  @NonNull
  public final ConstraintLayout reserveLayout;

  @NonNull
  public final KNTextView title;

  @NonNull
  public final KNTextView typeFirst;

  @NonNull
  public final KNTextView typeSecond;

  /**
   * Declared and passed last, after typeSecond. Its lookup uses R.id.popup_info_reserve_logo, an
   * id without the parking part that every other id here carries.
   */
  @NonNull
  public final AppCompatImageView reserveLogo;

  /**
   * Copies each argument into its field without checking it. Non-null holds only because inflate
   * calls this after every lookup has succeeded.
   */
  public PopupInfoParkingBinding(@NonNull ConstraintLayout rootView, @NonNull KNTextView address,
      @NonNull KNTextView btnAddVia, @NonNull KNTextView btnClose,
      @NonNull LinearLayout btnConstraintLayout, @NonNull LinearLayout btnLayout,
      @NonNull KNTextView btnReserve, @NonNull KNTextView close, @NonNull KNTextView dist,
      @NonNull AppCompatImageView icon, @NonNull KNTextView moveApp,
      @NonNull ConstraintLayout reserveLayout, @NonNull KNTextView title,
      @NonNull KNTextView typeFirst, @NonNull KNTextView typeSecond,
      @NonNull AppCompatImageView reserveLogo) {
    this.rootView = rootView;
    this.address = address;
    this.btnAddVia = btnAddVia;
    this.btnClose = btnClose;
    this.btnConstraintLayout = btnConstraintLayout;
    this.btnLayout = btnLayout;
    this.btnReserve = btnReserve;
    this.close = close;
    this.dist = dist;
    this.icon = icon;
    this.moveApp = moveApp;
    this.reserveLayout = reserveLayout;
    this.title = title;
    this.typeFirst = typeFirst;
    this.typeSecond = typeSecond;
    this.reserveLogo = reserveLogo;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  /** Inflates the layout, attaches it to the parent and binds the required children. */
  @NonNull
  public static PopupInfoParkingBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // attachToRoot false gives the root layout parameters from parent without adding it. The next
    // line does the add.
    View rootView = inflater.inflate(R.layout.view_popup_info_parking, parent, false);
    // The add comes before the lookups, so the root stays in the parent if a lookup below fails
    // and the method throws.
    parent.addView(rootView);
    int id;
    // Each lookup writes its id into id before searching. A null result breaks out of this block
    // and skips the return, so id still names the failing view. For example, with no move-app view
    // id ends as R.id.popup_info_parking_move_app. The later reserve layout, title, type and logo
    // lookups never run.
    missingId: {
      id = R.id.popup_info_parking_address;
      // The result is cast to the local variable's type. A view of another class under this id
      // throws ClassCastException here, not the missing-view exception.
      KNTextView address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.popup_info_parking_btn_add_via;
      KNTextView btnAddVia = ViewBindings.findChildViewById(rootView, id);
      if (btnAddVia == null) {
        break missingId;
      }

      id = R.id.popup_info_parking_btn_close;
      KNTextView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.popup_info_parking_btn_constraint_layout;
      LinearLayout btnConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (btnConstraintLayout == null) {
        break missingId;
      }

      id = R.id.popup_info_parking_btn_layout;
      LinearLayout btnLayout = ViewBindings.findChildViewById(rootView, id);
      if (btnLayout == null) {
        break missingId;
      }

      id = R.id.popup_info_parking_btn_reserve;
      KNTextView btnReserve = ViewBindings.findChildViewById(rootView, id);
      if (btnReserve == null) {
        break missingId;
      }

      id = R.id.popup_info_parking_close;
      KNTextView close = ViewBindings.findChildViewById(rootView, id);
      if (close == null) {
        break missingId;
      }

      id = R.id.popup_info_parking_dist;
      KNTextView dist = ViewBindings.findChildViewById(rootView, id);
      if (dist == null) {
        break missingId;
      }

      id = R.id.popup_info_parking_icon;
      AppCompatImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.popup_info_parking_move_app;
      KNTextView moveApp = ViewBindings.findChildViewById(rootView, id);
      if (moveApp == null) {
        break missingId;
      }

      id = R.id.popup_info_parking_reserve_layout;
      ConstraintLayout reserveLayout = ViewBindings.findChildViewById(rootView, id);
      if (reserveLayout == null) {
        break missingId;
      }

      id = R.id.popup_info_parking_title;
      KNTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.popup_info_parking_type_first;
      KNTextView typeFirst = ViewBindings.findChildViewById(rootView, id);
      if (typeFirst == null) {
        break missingId;
      }

      id = R.id.popup_info_parking_type_second;
      KNTextView typeSecond = ViewBindings.findChildViewById(rootView, id);
      if (typeSecond == null) {
        break missingId;
      }

      // This lookup runs last, so its failure is reported only after all fourteen earlier views
      // were found.
      id = R.id.popup_info_reserve_logo;
      AppCompatImageView reserveLogo = ViewBindings.findChildViewById(rootView, id);
      if (reserveLogo == null) {
        break missingId;
      }

      // The arguments must match the constructor's order. Ten are KNTextView, so a swap among them
      // compiles and binds the wrong text view to a field.
      return new PopupInfoParkingBinding((ConstraintLayout) rootView, address, btnAddVia, btnClose,
          btnConstraintLayout, btnLayout, btnReserve, close, dist, icon, moveApp, reserveLayout,
          title, typeFirst, typeSecond, reserveLogo);
    }
    // Converts the failing id to its package:type/entry resource name. That name is appended to
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
