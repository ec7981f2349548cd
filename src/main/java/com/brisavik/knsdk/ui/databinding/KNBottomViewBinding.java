/*
 * Holds typed references to the views of the view_bottom layout. inflate adds the inflated root to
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

/**
 * Binds the view_bottom tree, whose ConstraintLayout root must hold thirty-two required children:
 * twenty-three with the bottomDrive prefix and nine with the bottomSafety prefix, seven of them
 * plain View line slots. bind checks every child before building anything, so a binding is
 * returned only with all thirty-two references set. inflate creates the tree, attaches it to
 * parent and then goes through the same bind. The references are final and are not looked up
 * again, so views replaced in the tree later are not picked up.
 */
public final class KNBottomViewBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Found below the root, so this is a separate object from rootView even though both are
   * ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout bottomDriveConstraintLayout;

  @NonNull
  public final ConstraintLayout bottomDriveGoalLayout;

  @NonNull
  public final AppCompatImageView bottomDriveGoalImg;

  @NonNull
  public final KNTextView bottomDriveGoalText;

  @NonNull
  public final ConstraintLayout bottomDriveRemainTimeConstraintLayout;

  @NonNull
  public final KNTextView bottomDriveRemainTimeDurationText;

  @NonNull
  public final KNTextView bottomDriveRemainTimeUnit;

  @NonNull
  public final KNTextView bottomDriveRemainTimeArrivalText;

  @NonNull
  public final KNTextView bottomDriveRemainTimeAmpm;

  @NonNull
  public final ConstraintLayout bottomDriveRemainDistConstraintLayout;

  @NonNull
  public final KNTextView bottomDriveRemainDistValue;

  @NonNull
  public final KNTextView bottomDriveRemainDistUnit;

  @NonNull
  public final ConstraintLayout bottomDriveIndoorRemainDistConstraintLayout;

  @NonNull
  public final KNTextView bottomDriveIndoorRemainDistTxt;

  @NonNull
  public final KNTextView bottomDriveIndoorRemainDistValue;

  @NonNull
  public final KNTextView bottomDriveIndoorRemainDistUnit;

  @NonNull
  public final AppCompatImageView bottomDriveBtnRefresh;

  @NonNull
  public final AppCompatImageView bottomDriveBtnMenu;

  @NonNull
  public final ConstraintLayout bottomSafetyConstraintLayout;

  @NonNull
  public final ConstraintLayout bottomSafetyInfoLayout;

  @NonNull
  public final ConstraintLayout bottomSafetyAddressLayout;

  @NonNull
  public final AppCompatImageView bottomSafetyAddressImg;

  @NonNull
  public final KNTextView bottomSafetyAddressText;

  @NonNull
  public final ConstraintLayout bottomSafetyBtnFinishLayout;

  @NonNull
  public final AppCompatImageView bottomSafetyBtnFinish;

  /**
   * The seven line fields are typed View. Any view class under these ids binds, but subtype
   * methods need a cast.
   */
  @NonNull
  public final View bottomSafetyLine1;

  @NonNull
  public final View bottomSafetyLine2;

  @NonNull
  public final View bottomDriveLine1;

  @NonNull
  public final View bottomDriveLine2;

  @NonNull
  public final View bottomDriveLine3;

  @NonNull
  public final View bottomDriveLine4;

  @NonNull
  public final View bottomDriveLine5;

  /**
   * The thirty-three parameters are ten ConstraintLayout including rootView, eleven KNTextView,
   * five AppCompatImageView and seven View. A swapped pair within a type compiles, and so does any
   * view passed to a View slot, so the argument order in bind is all that keeps each field matched
   * to its id.
   */
  public KNBottomViewBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout bottomDriveConstraintLayout, @NonNull ConstraintLayout bottomDriveGoalLayout, @NonNull AppCompatImageView bottomDriveGoalImg, @NonNull KNTextView bottomDriveGoalText, @NonNull ConstraintLayout bottomDriveRemainTimeConstraintLayout, @NonNull KNTextView bottomDriveRemainTimeDurationText, @NonNull KNTextView bottomDriveRemainTimeUnit, @NonNull KNTextView bottomDriveRemainTimeArrivalText, @NonNull KNTextView bottomDriveRemainTimeAmpm, @NonNull ConstraintLayout bottomDriveRemainDistConstraintLayout, @NonNull KNTextView bottomDriveRemainDistValue, @NonNull KNTextView bottomDriveRemainDistUnit, @NonNull ConstraintLayout bottomDriveIndoorRemainDistConstraintLayout, @NonNull KNTextView bottomDriveIndoorRemainDistTxt, @NonNull KNTextView bottomDriveIndoorRemainDistValue, @NonNull KNTextView bottomDriveIndoorRemainDistUnit, @NonNull AppCompatImageView bottomDriveBtnRefresh, @NonNull AppCompatImageView bottomDriveBtnMenu, @NonNull ConstraintLayout bottomSafetyConstraintLayout, @NonNull ConstraintLayout bottomSafetyInfoLayout, @NonNull ConstraintLayout bottomSafetyAddressLayout, @NonNull AppCompatImageView bottomSafetyAddressImg, @NonNull KNTextView bottomSafetyAddressText, @NonNull ConstraintLayout bottomSafetyBtnFinishLayout, @NonNull AppCompatImageView bottomSafetyBtnFinish, @NonNull View bottomSafetyLine1, @NonNull View bottomSafetyLine2, @NonNull View bottomDriveLine1, @NonNull View bottomDriveLine2, @NonNull View bottomDriveLine3, @NonNull View bottomDriveLine4, @NonNull View bottomDriveLine5) {
    // @NonNull is not enforced at runtime, so each argument, even a null one, is stored exactly as
    // passed.
    this.rootView = rootView;
    this.bottomDriveConstraintLayout = bottomDriveConstraintLayout;
    this.bottomDriveGoalLayout = bottomDriveGoalLayout;
    this.bottomDriveGoalImg = bottomDriveGoalImg;
    this.bottomDriveGoalText = bottomDriveGoalText;
    this.bottomDriveRemainTimeConstraintLayout = bottomDriveRemainTimeConstraintLayout;
    this.bottomDriveRemainTimeDurationText = bottomDriveRemainTimeDurationText;
    this.bottomDriveRemainTimeUnit = bottomDriveRemainTimeUnit;
    this.bottomDriveRemainTimeArrivalText = bottomDriveRemainTimeArrivalText;
    this.bottomDriveRemainTimeAmpm = bottomDriveRemainTimeAmpm;
    this.bottomDriveRemainDistConstraintLayout = bottomDriveRemainDistConstraintLayout;
    this.bottomDriveRemainDistValue = bottomDriveRemainDistValue;
    this.bottomDriveRemainDistUnit = bottomDriveRemainDistUnit;
    this.bottomDriveIndoorRemainDistConstraintLayout = bottomDriveIndoorRemainDistConstraintLayout;
    this.bottomDriveIndoorRemainDistTxt = bottomDriveIndoorRemainDistTxt;
    this.bottomDriveIndoorRemainDistValue = bottomDriveIndoorRemainDistValue;
    this.bottomDriveIndoorRemainDistUnit = bottomDriveIndoorRemainDistUnit;
    this.bottomDriveBtnRefresh = bottomDriveBtnRefresh;
    this.bottomDriveBtnMenu = bottomDriveBtnMenu;
    this.bottomSafetyConstraintLayout = bottomSafetyConstraintLayout;
    this.bottomSafetyInfoLayout = bottomSafetyInfoLayout;
    this.bottomSafetyAddressLayout = bottomSafetyAddressLayout;
    this.bottomSafetyAddressImg = bottomSafetyAddressImg;
    this.bottomSafetyAddressText = bottomSafetyAddressText;
    this.bottomSafetyBtnFinishLayout = bottomSafetyBtnFinishLayout;
    this.bottomSafetyBtnFinish = bottomSafetyBtnFinish;
    this.bottomSafetyLine1 = bottomSafetyLine1;
    this.bottomSafetyLine2 = bottomSafetyLine2;
    this.bottomDriveLine1 = bottomDriveLine1;
    this.bottomDriveLine2 = bottomDriveLine2;
    this.bottomDriveLine3 = bottomDriveLine3;
    this.bottomDriveLine4 = bottomDriveLine4;
    this.bottomDriveLine5 = bottomDriveLine5;
  }

  @Override
  @NonNull
  public View getRoot() {
    // Declared to return View although rootView is a ConstraintLayout. Callers needing
    // ConstraintLayout methods can read the rootView field instead.
    return rootView;
  }

  @NonNull
  public static KNBottomViewBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // attachToParent false makes inflate return the inflated root rather than parent, while still
    // using parent for layout params. The next line attaches it.
    View root = inflater.inflate(R.layout.view_bottom, parent, false);
    // Attaching before bind means a missing child makes this method throw with the inflated tree
    // already inside parent.
    parent.addView(root);
    return bind(root);
  }

  @NonNull
  public static KNBottomViewBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so the error path after the block can still read the last
    // id assigned.
    int id;
    // Every failed lookup breaks out of this block to the throw below. Falling through to the
    // return is possible only when no break ran.
    missingId: {
      // Lookups run in constructor-parameter order, and only the first missing id is named. If
      // both bottom_drive_goal_img and bottom_safety_line1 are absent, the message names
      // bottom_drive_goal_img and bottom_safety_line1 is never searched.
      id = R.id.bottom_drive_constraint_layout;
      // findChildViewById walks the root's children and calls findViewById on each. The root
      // itself is never a match, and each lookup restarts from the root, so whether one found view
      // sits inside another is not verified.
      ConstraintLayout bottomDriveConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomDriveConstraintLayout == null) {
        break missingId;
      }
      id = R.id.bottom_drive_goal_layout;
      ConstraintLayout bottomDriveGoalLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomDriveGoalLayout == null) {
        break missingId;
      }
      id = R.id.bottom_drive_goal_img;
      // The generic result is cast to the local's type at this assignment. A view of an unrelated
      // class under this id throws ClassCastException here instead of reaching the null check.
      AppCompatImageView bottomDriveGoalImg = ViewBindings.findChildViewById(rootView, id);
      if (bottomDriveGoalImg == null) {
        break missingId;
      }
      id = R.id.bottom_drive_goal_text;
      KNTextView bottomDriveGoalText = ViewBindings.findChildViewById(rootView, id);
      if (bottomDriveGoalText == null) {
        break missingId;
      }
      // The four text views after this layout are also searched from the root, so they are found
      // even if they sit outside bottom_drive_remain_time_constraint_layout.
      id = R.id.bottom_drive_remain_time_constraint_layout;
      ConstraintLayout bottomDriveRemainTimeConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomDriveRemainTimeConstraintLayout == null) {
        break missingId;
      }
      id = R.id.bottom_drive_remain_time_duration_text;
      KNTextView bottomDriveRemainTimeDurationText = ViewBindings.findChildViewById(rootView, id);
      if (bottomDriveRemainTimeDurationText == null) {
        break missingId;
      }
      id = R.id.bottom_drive_remain_time_unit;
      KNTextView bottomDriveRemainTimeUnit = ViewBindings.findChildViewById(rootView, id);
      if (bottomDriveRemainTimeUnit == null) {
        break missingId;
      }
      id = R.id.bottom_drive_remain_time_arrival_text;
      KNTextView bottomDriveRemainTimeArrivalText = ViewBindings.findChildViewById(rootView, id);
      if (bottomDriveRemainTimeArrivalText == null) {
        break missingId;
      }
      id = R.id.bottom_drive_remain_time_ampm;
      KNTextView bottomDriveRemainTimeAmpm = ViewBindings.findChildViewById(rootView, id);
      if (bottomDriveRemainTimeAmpm == null) {
        break missingId;
      }
      id = R.id.bottom_drive_remain_dist_constraint_layout;
      ConstraintLayout bottomDriveRemainDistConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomDriveRemainDistConstraintLayout == null) {
        break missingId;
      }
      id = R.id.bottom_drive_remain_dist_value;
      KNTextView bottomDriveRemainDistValue = ViewBindings.findChildViewById(rootView, id);
      if (bottomDriveRemainDistValue == null) {
        break missingId;
      }
      id = R.id.bottom_drive_remain_dist_unit;
      KNTextView bottomDriveRemainDistUnit = ViewBindings.findChildViewById(rootView, id);
      if (bottomDriveRemainDistUnit == null) {
        break missingId;
      }
      // These four indoor views are required like every other child. A layout lacking them cannot
      // be bound, even if callers never touch these fields.
      id = R.id.bottom_drive_indoor_remain_dist_constraint_layout;
      ConstraintLayout bottomDriveIndoorRemainDistConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomDriveIndoorRemainDistConstraintLayout == null) {
        break missingId;
      }
      id = R.id.bottom_drive_indoor_remain_dist_txt;
      KNTextView bottomDriveIndoorRemainDistTxt = ViewBindings.findChildViewById(rootView, id);
      if (bottomDriveIndoorRemainDistTxt == null) {
        break missingId;
      }
      id = R.id.bottom_drive_indoor_remain_dist_value;
      KNTextView bottomDriveIndoorRemainDistValue = ViewBindings.findChildViewById(rootView, id);
      if (bottomDriveIndoorRemainDistValue == null) {
        break missingId;
      }
      id = R.id.bottom_drive_indoor_remain_dist_unit;
      KNTextView bottomDriveIndoorRemainDistUnit = ViewBindings.findChildViewById(rootView, id);
      if (bottomDriveIndoorRemainDistUnit == null) {
        break missingId;
      }
      // The view under this id must be an AppCompatImageView or a subclass, or the assignment
      // fails with ClassCastException.
      id = R.id.bottom_drive_btn_refresh;
      AppCompatImageView bottomDriveBtnRefresh = ViewBindings.findChildViewById(rootView, id);
      if (bottomDriveBtnRefresh == null) {
        break missingId;
      }
      id = R.id.bottom_drive_btn_menu;
      AppCompatImageView bottomDriveBtnMenu = ViewBindings.findChildViewById(rootView, id);
      if (bottomDriveBtnMenu == null) {
        break missingId;
      }
      // Safety lookups start only after all eighteen earlier drive lookups succeed. A missing
      // drive view therefore hides any missing safety view from the message.
      id = R.id.bottom_safety_constraint_layout;
      ConstraintLayout bottomSafetyConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomSafetyConstraintLayout == null) {
        break missingId;
      }
      id = R.id.bottom_safety_info_layout;
      ConstraintLayout bottomSafetyInfoLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomSafetyInfoLayout == null) {
        break missingId;
      }
      id = R.id.bottom_safety_address_layout;
      ConstraintLayout bottomSafetyAddressLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomSafetyAddressLayout == null) {
        break missingId;
      }
      id = R.id.bottom_safety_address_img;
      AppCompatImageView bottomSafetyAddressImg = ViewBindings.findChildViewById(rootView, id);
      if (bottomSafetyAddressImg == null) {
        break missingId;
      }
      id = R.id.bottom_safety_address_text;
      KNTextView bottomSafetyAddressText = ViewBindings.findChildViewById(rootView, id);
      if (bottomSafetyAddressText == null) {
        break missingId;
      }
      id = R.id.bottom_safety_btn_finish_layout;
      ConstraintLayout bottomSafetyBtnFinishLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomSafetyBtnFinishLayout == null) {
        break missingId;
      }
      id = R.id.bottom_safety_btn_finish;
      AppCompatImageView bottomSafetyBtnFinish = ViewBindings.findChildViewById(rootView, id);
      if (bottomSafetyBtnFinish == null) {
        break missingId;
      }
      // The line views are fetched as plain View, so these lookups can fail only by absence, never
      // by class.
      id = R.id.bottom_safety_line1;
      View bottomSafetyLine1 = ViewBindings.findChildViewById(rootView, id);
      if (bottomSafetyLine1 == null) {
        break missingId;
      }
      id = R.id.bottom_safety_line2;
      View bottomSafetyLine2 = ViewBindings.findChildViewById(rootView, id);
      if (bottomSafetyLine2 == null) {
        break missingId;
      }
      id = R.id.bottom_drive_line1;
      View bottomDriveLine1 = ViewBindings.findChildViewById(rootView, id);
      if (bottomDriveLine1 == null) {
        break missingId;
      }
      id = R.id.bottom_drive_line2;
      View bottomDriveLine2 = ViewBindings.findChildViewById(rootView, id);
      if (bottomDriveLine2 == null) {
        break missingId;
      }
      id = R.id.bottom_drive_line3;
      View bottomDriveLine3 = ViewBindings.findChildViewById(rootView, id);
      if (bottomDriveLine3 == null) {
        break missingId;
      }
      id = R.id.bottom_drive_line4;
      View bottomDriveLine4 = ViewBindings.findChildViewById(rootView, id);
      if (bottomDriveLine4 == null) {
        break missingId;
      }
      // Passing this last check means all thirty-two children exist, so the constructor below
      // receives no null child.
      id = R.id.bottom_drive_line5;
      View bottomDriveLine5 = ViewBindings.findChildViewById(rootView, id);
      if (bottomDriveLine5 == null) {
        break missingId;
      }
      // The root cast happens only here, after every child check. A non-ConstraintLayout root with
      // all children present fails with ClassCastException, while a missing child is reported
      // first by the missing-view message.
      return new KNBottomViewBinding((ConstraintLayout) rootView, bottomDriveConstraintLayout, bottomDriveGoalLayout, bottomDriveGoalImg, bottomDriveGoalText, bottomDriveRemainTimeConstraintLayout, bottomDriveRemainTimeDurationText, bottomDriveRemainTimeUnit, bottomDriveRemainTimeArrivalText, bottomDriveRemainTimeAmpm, bottomDriveRemainDistConstraintLayout, bottomDriveRemainDistValue, bottomDriveRemainDistUnit, bottomDriveIndoorRemainDistConstraintLayout, bottomDriveIndoorRemainDistTxt, bottomDriveIndoorRemainDistValue, bottomDriveIndoorRemainDistUnit, bottomDriveBtnRefresh, bottomDriveBtnMenu, bottomSafetyConstraintLayout, bottomSafetyInfoLayout, bottomSafetyAddressLayout, bottomSafetyAddressImg, bottomSafetyAddressText, bottomSafetyBtnFinishLayout, bottomSafetyBtnFinish, bottomSafetyLine1, bottomSafetyLine2, bottomDriveLine1, bottomDriveLine2, bottomDriveLine3, bottomDriveLine4, bottomDriveLine5);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message, using
    // the Resources reached through rootView.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is thrown as an exception, so callers of bind and inflate receive either a
    // complete binding or nothing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
