/*
 * Holds typed references to the views of the view_popup_info_recommend layout. The static inflate
 * method inflates the layout, adds its root to the given parent, and looks up thirteen required
 * children in a fixed order. These include an empty-state group, a three-dot page indicator and a
 * ViewPager2. If all are found it builds the binding; otherwise it throws naming the first absent
 * id. getRoot gives back the same ConstraintLayout root that was added to the parent.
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
import androidx.viewpager2.widget.ViewPager2;

import com.brisavik.knsdk.R;
import com.brisavik.knsdk.ui.view.KNTextView;

public final class PopupInfoRecommendBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final KNTextView popupInfoRecommendBtnAddVia;

  @NonNull
  public final KNTextView popupInfoRecommendBtnClose;

  @NonNull
  public final ConstraintLayout popupInfoRecommendBtnConstraintLayout;

  @NonNull
  public final AppCompatImageView popupInfoRecommendEmptyIcon;

  @NonNull
  public final ConstraintLayout popupInfoRecommendEmptyLayout;

  @NonNull
  public final KNTextView popupInfoRecommendEmptyTitle;

  @NonNull
  public final ConstraintLayout popupInfoRecommendPageIndicator;

  /**
   * The three dots and talkbackLayout are typed plain View. Any view class in the layout satisfies
   * these lookups, so they can fail only by being absent, never by a ClassCastException.
   */
  @NonNull
  public final View popupInfoRecommendPageIndicatorDot1;

  @NonNull
  public final View popupInfoRecommendPageIndicatorDot2;

  @NonNull
  public final View popupInfoRecommendPageIndicatorDot3;

  @NonNull
  public final View talkbackLayout;

  @NonNull
  public final KNTextView popupInfoRecommendTitle;

  @NonNull
  public final ViewPager2 viewPager;

  public PopupInfoRecommendBinding(@NonNull ConstraintLayout rootView,
      @NonNull KNTextView popupInfoRecommendBtnAddVia, @NonNull KNTextView popupInfoRecommendBtnClose,
      @NonNull ConstraintLayout popupInfoRecommendBtnConstraintLayout, @NonNull AppCompatImageView popupInfoRecommendEmptyIcon,
      @NonNull ConstraintLayout popupInfoRecommendEmptyLayout, @NonNull KNTextView popupInfoRecommendEmptyTitle,
      @NonNull ConstraintLayout popupInfoRecommendPageIndicator, @NonNull View popupInfoRecommendPageIndicatorDot1,
      @NonNull View popupInfoRecommendPageIndicatorDot2, @NonNull View popupInfoRecommendPageIndicatorDot3,
      @NonNull View talkbackLayout, @NonNull KNTextView popupInfoRecommendTitle, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.popupInfoRecommendBtnAddVia = popupInfoRecommendBtnAddVia;
    this.popupInfoRecommendBtnClose = popupInfoRecommendBtnClose;
    this.popupInfoRecommendBtnConstraintLayout = popupInfoRecommendBtnConstraintLayout;
    this.popupInfoRecommendEmptyIcon = popupInfoRecommendEmptyIcon;
    this.popupInfoRecommendEmptyLayout = popupInfoRecommendEmptyLayout;
    this.popupInfoRecommendEmptyTitle = popupInfoRecommendEmptyTitle;
    this.popupInfoRecommendPageIndicator = popupInfoRecommendPageIndicator;
    this.popupInfoRecommendPageIndicatorDot1 = popupInfoRecommendPageIndicatorDot1;
    this.popupInfoRecommendPageIndicatorDot2 = popupInfoRecommendPageIndicatorDot2;
    this.popupInfoRecommendPageIndicatorDot3 = popupInfoRecommendPageIndicatorDot3;
    this.talkbackLayout = talkbackLayout;
    this.popupInfoRecommendTitle = popupInfoRecommendTitle;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  /** Inflates the layout, attaches it to the parent and binds the required children. */
  @NonNull
  public static PopupInfoRecommendBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // attachToRoot false lets the inflater take layout parameters from parent. The root joins the
    // parent through the explicit addView that follows.
    View rootView = inflater.inflate(R.layout.view_popup_info_recommend, parent, false);
    // Being added before the lookups, the root remains in the parent when a missing child makes
    // the method throw.
    parent.addView(rootView);
    int id;
    // Each step stores its id before searching, and a null result breaks past the return with that
    // id still in place. For example, if the second dot is missing, id ends as
    // R.id.popup_info_recommend_page_indicator_dot2. The third dot, talkback layout, title and
    // pager are never searched.
    missingId: {
      id = R.id.popup_info_recommend_btn_add_via;
      // For the typed children, the found view is cast to the local variable's type. A view of
      // another class under the id throws ClassCastException at this point.
      KNTextView popupInfoRecommendBtnAddVia = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoRecommendBtnAddVia == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_btn_close;
      KNTextView popupInfoRecommendBtnClose = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoRecommendBtnClose == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_btn_constraint_layout;
      ConstraintLayout popupInfoRecommendBtnConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoRecommendBtnConstraintLayout == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_empty_icon;
      AppCompatImageView popupInfoRecommendEmptyIcon = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoRecommendEmptyIcon == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_empty_layout;
      ConstraintLayout popupInfoRecommendEmptyLayout = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoRecommendEmptyLayout == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_empty_title;
      KNTextView popupInfoRecommendEmptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoRecommendEmptyTitle == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_page_indicator;
      ConstraintLayout popupInfoRecommendPageIndicator = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoRecommendPageIndicator == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_page_indicator_dot1;
      View popupInfoRecommendPageIndicatorDot1 = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoRecommendPageIndicatorDot1 == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_page_indicator_dot2;
      View popupInfoRecommendPageIndicatorDot2 = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoRecommendPageIndicatorDot2 == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_page_indicator_dot3;
      View popupInfoRecommendPageIndicatorDot3 = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoRecommendPageIndicatorDot3 == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_talkback_layout;
      View talkbackLayout = ViewBindings.findChildViewById(rootView, id);
      if (talkbackLayout == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_title;
      KNTextView popupInfoRecommendTitle = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoRecommendTitle == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_view_pager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The arguments follow the constructor's parameter order. The four plain View parameters sit
      // next to each other, so swapping any of them compiles and binds the wrong view to a field.
      return new PopupInfoRecommendBinding((ConstraintLayout) rootView, popupInfoRecommendBtnAddVia, popupInfoRecommendBtnClose,
          popupInfoRecommendBtnConstraintLayout, popupInfoRecommendEmptyIcon, popupInfoRecommendEmptyLayout, popupInfoRecommendEmptyTitle, popupInfoRecommendPageIndicator, popupInfoRecommendPageIndicatorDot1,
          popupInfoRecommendPageIndicatorDot2, popupInfoRecommendPageIndicatorDot3, talkbackLayout, popupInfoRecommendTitle, viewPager);
    }
    // The failing id becomes its package:type/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
