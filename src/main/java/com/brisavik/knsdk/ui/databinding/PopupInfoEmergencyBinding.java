/*
 * Holds typed references to the views of the view_popup_info_emergency layout. inflate adds the inflated root to
 * the parent; bind looks up each required child and throws, naming the first missing id.
 */
package com.brisavik.knsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.brisavik.knsdk.R;
import com.brisavik.knsdk.ui.view.KNTextView;

public final class PopupInfoEmergencyBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView popupInfoEmergencyIcon;

  @NonNull
  public final KNTextView popupInfoEmergencyTitle;

  @NonNull
  public final KNTextView popupInfoEmergencyTime;

  @NonNull
  public final KNTextView popupInfoEmergencyRemainDist;

  @NonNull
  public final ConstraintLayout popupInfoEmergencyBtnConstraintLayout;

  /**
   * The button itself is a ConstraintLayout; the progress layout, progress bar and count text are
   * looked up as separate required views.
   */
  @NonNull
  public final ConstraintLayout popupInfoEmergencyBtn;

  /**
   * bind searches every id from rootView, so the nesting of the progress views under the button is
   * not checked.
   */
  @NonNull
  public final ConstraintLayout popupInfoEmergencyBtnProgressLayout;

  @NonNull
  public final ProgressBar popupInfoEmergencyBtnProgress;

  @NonNull
  public final KNTextView popupInfoEmergencyBtnCountText;

  @NonNull
  public final KNTextView popupInfoEmergencyBtnClose;

  /**
   * Takes eleven arguments in bind's lookup order, rootView first; the constructor stores them
   * without null checks.
   */
  public PopupInfoEmergencyBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageView popupInfoEmergencyIcon, @NonNull KNTextView popupInfoEmergencyTitle, @NonNull KNTextView popupInfoEmergencyTime, @NonNull KNTextView popupInfoEmergencyRemainDist, @NonNull ConstraintLayout popupInfoEmergencyBtnConstraintLayout, @NonNull ConstraintLayout popupInfoEmergencyBtn, @NonNull ConstraintLayout popupInfoEmergencyBtnProgressLayout, @NonNull ProgressBar popupInfoEmergencyBtnProgress, @NonNull KNTextView popupInfoEmergencyBtnCountText, @NonNull KNTextView popupInfoEmergencyBtnClose) {
    this.rootView = rootView;
    this.popupInfoEmergencyIcon = popupInfoEmergencyIcon;
    this.popupInfoEmergencyTitle = popupInfoEmergencyTitle;
    this.popupInfoEmergencyTime = popupInfoEmergencyTime;
    this.popupInfoEmergencyRemainDist = popupInfoEmergencyRemainDist;
    this.popupInfoEmergencyBtnConstraintLayout = popupInfoEmergencyBtnConstraintLayout;
    this.popupInfoEmergencyBtn = popupInfoEmergencyBtn;
    this.popupInfoEmergencyBtnProgressLayout = popupInfoEmergencyBtnProgressLayout;
    this.popupInfoEmergencyBtnProgress = popupInfoEmergencyBtnProgress;
    this.popupInfoEmergencyBtnCountText = popupInfoEmergencyBtnCountText;
    this.popupInfoEmergencyBtnClose = popupInfoEmergencyBtnClose;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupInfoEmergencyBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // Always attaches, so parent must be non-null. Inflating with attach false first still lets
    // the inflater derive the root's layout params from parent.
    View root = inflater.inflate(R.layout.view_popup_info_emergency, parent, false);
    parent.addView(root);
    // If a child is missing, bind throws after the root has been added, leaving it inside parent.
    return bind(root);
  }

  @NonNull
  public static PopupInfoEmergencyBinding bind(@NonNull View rootView) {
    int id;
    // Ten checks run from popup_info_emergency_icon to popup_info_emergency_btn_close. id is
    // reassigned before each, so the message names the first absent child even when later ones are
    // missing too.
    missingId: {
      id = R.id.popup_info_emergency_icon;
      AppCompatImageView popupInfoEmergencyIcon = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoEmergencyIcon == null) {
        break missingId;
      }
      id = R.id.popup_info_emergency_title;
      KNTextView popupInfoEmergencyTitle = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoEmergencyTitle == null) {
        break missingId;
      }
      id = R.id.popup_info_emergency_time;
      KNTextView popupInfoEmergencyTime = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoEmergencyTime == null) {
        break missingId;
      }
      id = R.id.popup_info_emergency_remain_dist;
      KNTextView popupInfoEmergencyRemainDist = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoEmergencyRemainDist == null) {
        break missingId;
      }
      id = R.id.popup_info_emergency_btn_constraint_layout;
      ConstraintLayout popupInfoEmergencyBtnConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoEmergencyBtnConstraintLayout == null) {
        break missingId;
      }
      id = R.id.popup_info_emergency_btn;
      // The typed assignment casts the found view, so a view with this id that is not a
      // ConstraintLayout raises ClassCastException rather than the missing-id message.
      ConstraintLayout popupInfoEmergencyBtn = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoEmergencyBtn == null) {
        break missingId;
      }
      id = R.id.popup_info_emergency_btn_progress_layout;
      ConstraintLayout popupInfoEmergencyBtnProgressLayout = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoEmergencyBtnProgressLayout == null) {
        break missingId;
      }
      id = R.id.popup_info_emergency_btn_progress;
      // The same rule applies to the progress bar: the view must be a ProgressBar or a subclass,
      // or the assignment throws ClassCastException.
      ProgressBar popupInfoEmergencyBtnProgress = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoEmergencyBtnProgress == null) {
        break missingId;
      }
      id = R.id.popup_info_emergency_btn_count_text;
      KNTextView popupInfoEmergencyBtnCountText = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoEmergencyBtnCountText == null) {
        break missingId;
      }
      id = R.id.popup_info_emergency_btn_close;
      KNTextView popupInfoEmergencyBtnClose = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoEmergencyBtnClose == null) {
        break missingId;
      }
      // Reached only after all ten children are found; the rootView cast can still throw
      // ClassCastException.
      return new PopupInfoEmergencyBinding((ConstraintLayout) rootView, popupInfoEmergencyIcon, popupInfoEmergencyTitle, popupInfoEmergencyTime, popupInfoEmergencyRemainDist, popupInfoEmergencyBtnConstraintLayout, popupInfoEmergencyBtn, popupInfoEmergencyBtnProgressLayout, popupInfoEmergencyBtnProgress, popupInfoEmergencyBtnCountText, popupInfoEmergencyBtnClose);
    }
    // Example: if the first six are found and popup_info_emergency_btn_progress_layout is absent,
    // id equals R.id.popup_info_emergency_btn_progress_layout, and that name in package:type/entry
    // form ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Only a break from the block reaches this throw, since a full pass returns above.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
