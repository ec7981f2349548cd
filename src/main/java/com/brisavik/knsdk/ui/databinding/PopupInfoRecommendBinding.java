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
  public final KNTextView btnAddVia;

  @NonNull
  public final KNTextView btnClose;

  @NonNull
  public final ConstraintLayout btnConstraintLayout;

  @NonNull
  public final AppCompatImageView emptyIcon;

  @NonNull
  public final ConstraintLayout emptyLayout;

  @NonNull
  public final KNTextView emptyTitle;

  @NonNull
  public final ConstraintLayout pageIndicator;

  /**
   * The three dots and talkbackLayout are typed plain View. Any view class in the layout satisfies
   * these lookups, so they can fail only by being absent, never by a ClassCastException.
   */
  @NonNull
  public final View pageIndicatorDot1;

  @NonNull
  public final View pageIndicatorDot2;

  @NonNull
  public final View pageIndicatorDot3;

  @NonNull
  public final View talkbackLayout;

  @NonNull
  public final KNTextView title;

  @NonNull
  public final ViewPager2 viewPager;

  public PopupInfoRecommendBinding(@NonNull ConstraintLayout rootView,
      @NonNull KNTextView btnAddVia, @NonNull KNTextView btnClose,
      @NonNull ConstraintLayout btnConstraintLayout, @NonNull AppCompatImageView emptyIcon,
      @NonNull ConstraintLayout emptyLayout, @NonNull KNTextView emptyTitle,
      @NonNull ConstraintLayout pageIndicator, @NonNull View pageIndicatorDot1,
      @NonNull View pageIndicatorDot2, @NonNull View pageIndicatorDot3,
      @NonNull View talkbackLayout, @NonNull KNTextView title, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.btnAddVia = btnAddVia;
    this.btnClose = btnClose;
    this.btnConstraintLayout = btnConstraintLayout;
    this.emptyIcon = emptyIcon;
    this.emptyLayout = emptyLayout;
    this.emptyTitle = emptyTitle;
    this.pageIndicator = pageIndicator;
    this.pageIndicatorDot1 = pageIndicatorDot1;
    this.pageIndicatorDot2 = pageIndicatorDot2;
    this.pageIndicatorDot3 = pageIndicatorDot3;
    this.talkbackLayout = talkbackLayout;
    this.title = title;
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
      KNTextView btnAddVia = ViewBindings.findChildViewById(rootView, id);
      if (btnAddVia == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_btn_close;
      KNTextView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_btn_constraint_layout;
      ConstraintLayout btnConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (btnConstraintLayout == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_empty_icon;
      AppCompatImageView emptyIcon = ViewBindings.findChildViewById(rootView, id);
      if (emptyIcon == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_empty_layout;
      ConstraintLayout emptyLayout = ViewBindings.findChildViewById(rootView, id);
      if (emptyLayout == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_empty_title;
      KNTextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_page_indicator;
      ConstraintLayout pageIndicator = ViewBindings.findChildViewById(rootView, id);
      if (pageIndicator == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_page_indicator_dot1;
      View pageIndicatorDot1 = ViewBindings.findChildViewById(rootView, id);
      if (pageIndicatorDot1 == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_page_indicator_dot2;
      View pageIndicatorDot2 = ViewBindings.findChildViewById(rootView, id);
      if (pageIndicatorDot2 == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_page_indicator_dot3;
      View pageIndicatorDot3 = ViewBindings.findChildViewById(rootView, id);
      if (pageIndicatorDot3 == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_talkback_layout;
      View talkbackLayout = ViewBindings.findChildViewById(rootView, id);
      if (talkbackLayout == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_title;
      KNTextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.popup_info_recommend_view_pager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The arguments follow the constructor's parameter order. The four plain View parameters sit
      // next to each other, so swapping any of them compiles and binds the wrong view to a field.
      return new PopupInfoRecommendBinding((ConstraintLayout) rootView, btnAddVia, btnClose,
          btnConstraintLayout, emptyIcon, emptyLayout, emptyTitle, pageIndicator, pageIndicatorDot1,
          pageIndicatorDot2, pageIndicatorDot3, talkbackLayout, title, viewPager);
    }
    // The failing id becomes its package:type/entry name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
