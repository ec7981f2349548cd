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
  public final KNTextView popupInfoFoodAddress;

  @NonNull
  public final KNTextView popupInfoFoodBtnAddVia;

  @NonNull
  public final KNTextView popupInfoFoodBtnClose;

  @NonNull
  public final ConstraintLayout popupInfoFoodBtnConstraintLayout;

  @NonNull
  public final KNTextView popupInfoFoodDist;

  @NonNull
  public final AppCompatImageView popupInfoFoodIcon;

  @NonNull
  public final KNTextView popupInfoFoodTel;

  @NonNull
  public final KNTextView popupInfoFoodTitle;

  public PopupInfoFoodBinding(@NonNull ConstraintLayout rootView, @NonNull KNTextView popupInfoFoodAddress,
      @NonNull KNTextView popupInfoFoodBtnAddVia, @NonNull KNTextView popupInfoFoodBtnClose,
      @NonNull ConstraintLayout popupInfoFoodBtnConstraintLayout, @NonNull KNTextView popupInfoFoodDist,
      @NonNull AppCompatImageView popupInfoFoodIcon, @NonNull KNTextView popupInfoFoodTel, @NonNull KNTextView popupInfoFoodTitle) {
    this.rootView = rootView;
    this.popupInfoFoodAddress = popupInfoFoodAddress;
    this.popupInfoFoodBtnAddVia = popupInfoFoodBtnAddVia;
    this.popupInfoFoodBtnClose = popupInfoFoodBtnClose;
    this.popupInfoFoodBtnConstraintLayout = popupInfoFoodBtnConstraintLayout;
    this.popupInfoFoodDist = popupInfoFoodDist;
    this.popupInfoFoodIcon = popupInfoFoodIcon;
    this.popupInfoFoodTel = popupInfoFoodTel;
    this.popupInfoFoodTitle = popupInfoFoodTitle;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  /** Inflates the layout, attaches it to the parent and binds the required children. */
  /** The same inflate as below for callers that pass attachToParent, which the popups always set. */
  @NonNull
  public static PopupInfoFoodBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent,
      boolean attachToParent) {
    return inflate(inflater, parent);
  }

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
      KNTextView popupInfoFoodAddress = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoFoodAddress == null) {
        break missingId;
      }

      id = R.id.popup_info_food_btn_add_via;
      KNTextView popupInfoFoodBtnAddVia = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoFoodBtnAddVia == null) {
        break missingId;
      }

      id = R.id.popup_info_food_btn_close;
      KNTextView popupInfoFoodBtnClose = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoFoodBtnClose == null) {
        break missingId;
      }

      id = R.id.popup_info_food_btn_constraint_layout;
      ConstraintLayout popupInfoFoodBtnConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoFoodBtnConstraintLayout == null) {
        break missingId;
      }

      id = R.id.popup_info_food_dist;
      KNTextView popupInfoFoodDist = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoFoodDist == null) {
        break missingId;
      }

      id = R.id.popup_info_food_icon;
      AppCompatImageView popupInfoFoodIcon = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoFoodIcon == null) {
        break missingId;
      }

      id = R.id.popup_info_food_tel;
      KNTextView popupInfoFoodTel = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoFoodTel == null) {
        break missingId;
      }

      id = R.id.popup_info_food_title;
      KNTextView popupInfoFoodTitle = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoFoodTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a ConstraintLayout. It runs only once
      // all eight children have been found.
      return new PopupInfoFoodBinding((ConstraintLayout) rootView, popupInfoFoodAddress, popupInfoFoodBtnAddVia, popupInfoFoodBtnClose,
          popupInfoFoodBtnConstraintLayout, popupInfoFoodDist, popupInfoFoodIcon, popupInfoFoodTel, popupInfoFoodTitle);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message. It
    // throws Resources.NotFoundException if the id has no name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
