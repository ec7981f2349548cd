/*
 * Holds typed references to the views of the view_section_info layout. inflate adds the inflated root to
 * the parent; bind looks up each required child and throws, naming the first missing id.
 */
package com.brisavik.knsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.brisavik.knsdk.R;
import com.brisavik.knsdk.ui.view.KNTextView;

public final class KNSectionInfoViewBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout sectioninfoListLeft;

  @NonNull
  public final RecyclerView sectioninfoList;

  @NonNull
  public final View sectioninfoBorderRight;

  /**
   * Holds the SectionInfoFoldBinding built from the view with id btn_fold, not that view itself.
   */
  @NonNull
  public final SectionInfoFoldBinding btnFold;

  @NonNull
  public final ConstraintLayout routeChooseLayout;

  @NonNull
  public final KNTextView routeChooseBtn;

  public KNSectionInfoViewBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout sectioninfoListLeft, @NonNull RecyclerView sectioninfoList, @NonNull View sectioninfoBorderRight, @NonNull SectionInfoFoldBinding btnFold, @NonNull ConstraintLayout routeChooseLayout, @NonNull KNTextView routeChooseBtn) {
    this.rootView = rootView;
    this.sectioninfoListLeft = sectioninfoListLeft;
    this.sectioninfoList = sectioninfoList;
    this.sectioninfoBorderRight = sectioninfoBorderRight;
    this.btnFold = btnFold;
    this.routeChooseLayout = routeChooseLayout;
    this.routeChooseBtn = routeChooseBtn;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static KNSectionInfoViewBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params. It may be null when attachToParent is false, but a true
    // flag with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.view_section_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // With attachToParent true, a bind failure leaves the root already added to parent.
    return bind(root);
  }

  @NonNull
  public static KNSectionInfoViewBinding bind(@NonNull View rootView) {
    int id;
    // Checks run in the order sectioninfo_list_left, sectioninfo_list, sectioninfo_border_right,
    // btn_fold, route_choose_layout, route_choose_btn. The first null found decides which id the
    // message names.
    missingId: {
      id = R.id.sectioninfo_list_left;
      ConstraintLayout sectioninfoListLeft = ViewBindings.findChildViewById(rootView, id);
      if (sectioninfoListLeft == null) {
        break missingId;
      }
      id = R.id.sectioninfo_list;
      RecyclerView sectioninfoList = ViewBindings.findChildViewById(rootView, id);
      if (sectioninfoList == null) {
        break missingId;
      }
      id = R.id.sectioninfo_border_right;
      // Typed as a plain View, so any view class with this id is accepted.
      View sectioninfoBorderRight = ViewBindings.findChildViewById(rootView, id);
      if (sectioninfoBorderRight == null) {
        break missingId;
      }
      id = R.id.btn_fold;
      // Fetched as a plain View, so a missing fold view goes through the same missing-id message
      // before SectionInfoFoldBinding.bind ever sees it.
      View btnFoldView = ViewBindings.findChildViewById(rootView, id);
      if (btnFoldView == null) {
        break missingId;
      }
      // Nothing here catches exceptions from SectionInfoFoldBinding.bind, so a failure inside it
      // propagates out of this method unchanged instead of producing the message below.
      SectionInfoFoldBinding btnFold = SectionInfoFoldBinding.bind(btnFoldView);
      id = R.id.route_choose_layout;
      ConstraintLayout routeChooseLayout = ViewBindings.findChildViewById(rootView, id);
      if (routeChooseLayout == null) {
        break missingId;
      }
      id = R.id.route_choose_btn;
      KNTextView routeChooseBtn = ViewBindings.findChildViewById(rootView, id);
      if (routeChooseBtn == null) {
        break missingId;
      }
      // The root cast runs last and throws ClassCastException if rootView is not a
      // ConstraintLayout.
      return new KNSectionInfoViewBinding((ConstraintLayout) rootView, sectioninfoListLeft, sectioninfoList, sectioninfoBorderRight, btnFold, routeChooseLayout, routeChooseBtn);
    }
    // Example: if the list is present and sectioninfo_border_right is absent, id still equals
    // R.id.sectioninfo_border_right, so that resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
