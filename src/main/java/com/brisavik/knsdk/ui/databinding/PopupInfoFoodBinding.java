/*
 * Holds typed references to the views of the view_popup_info_food layout. The static inflate
 * method inflates that layout and adds its root to the given parent. It then looks up eight
 * required children one at a time. If every lookup succeeds it hands them to the constructor;
 * otherwise it throws an exception naming the first id it could not find. Callers then read the
 * views through the final fields, and getRoot returns the same ConstraintLayout that was added to
 * the parent.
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

public final class PopupInfoFoodBinding implements ViewBinding {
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
  public final KNTextView tel;

  @NonNull
  public final KNTextView title;

  public PopupInfoFoodBinding(@NonNull ConstraintLayout rootView, @NonNull KNTextView address,
      @NonNull KNTextView btnAddVia, @NonNull KNTextView btnClose,
      @NonNull ConstraintLayout btnConstraintLayout, @NonNull KNTextView dist,
      @NonNull AppCompatImageView icon, @NonNull KNTextView tel, @NonNull KNTextView title) {
    this.rootView = rootView;
    this.address = address;
    this.btnAddVia = btnAddVia;
    this.btnClose = btnClose;
    this.btnConstraintLayout = btnConstraintLayout;
    this.dist = dist;
    this.icon = icon;
    this.tel = tel;
    this.title = title;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  /** Inflates the layout, attaches it to the parent and binds the required children. */
  @NonNull
  public static PopupInfoFoodBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // Passing parent with attachToRoot false lets the inflater build layout parameters from the
    // parent without adding the view. The add happens on the next line.
    View rootView = inflater.inflate(R.layout.view_popup_info_food, parent, false);
    // The root joins the parent before any lookup runs, so it is already in the parent if a later
    // lookup fails and the method throws.
    parent.addView(rootView);
    int id;
    // Each step stores its id in id before searching. When a search returns null, the break jumps
    // past the return and id still holds the id that failed. For example, with no close button id
    // ends as R.id.popup_info_food_btn_close. Lookups stop at the first null, so only one absent
    // view is ever reported.
    missingId: {
      id = R.id.popup_info_food_address;
      // findChildViewById searches below rootView, and the result is cast to the local variable's
      // type. A view of another class under this id throws ClassCastException here instead of
      // reaching the null check.
      KNTextView address = ViewBindings.findChildViewById(rootView, id);
      if (address == null) {
        break missingId;
      }

      id = R.id.popup_info_food_btn_add_via;
      KNTextView btnAddVia = ViewBindings.findChildViewById(rootView, id);
      if (btnAddVia == null) {
        break missingId;
      }

      id = R.id.popup_info_food_btn_close;
      KNTextView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.popup_info_food_btn_constraint_layout;
      ConstraintLayout btnConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (btnConstraintLayout == null) {
        break missingId;
      }

      id = R.id.popup_info_food_dist;
      KNTextView dist = ViewBindings.findChildViewById(rootView, id);
      if (dist == null) {
        break missingId;
      }

      id = R.id.popup_info_food_icon;
      AppCompatImageView icon = ViewBindings.findChildViewById(rootView, id);
      if (icon == null) {
        break missingId;
      }

      id = R.id.popup_info_food_tel;
      KNTextView tel = ViewBindings.findChildViewById(rootView, id);
      if (tel == null) {
        break missingId;
      }

      id = R.id.popup_info_food_title;
      KNTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a ConstraintLayout. It runs only once
      // all eight children have been found.
      return new PopupInfoFoodBinding((ConstraintLayout) rootView, address, btnAddVia, btnClose,
          btnConstraintLayout, dist, icon, tel, title);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message. It
    // throws Resources.NotFoundException if the id has no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
