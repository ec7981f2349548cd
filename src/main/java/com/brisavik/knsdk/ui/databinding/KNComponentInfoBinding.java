/*
 * Holds typed references to the views of the view_info layout. inflate adds the inflated root to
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

public final class KNComponentInfoBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout infoView;

  @NonNull
  public final AppCompatImageView infoMsgImg;

  @NonNull
  public final KNTextView infoMsgText;

  @NonNull
  public final View infoMsgLane;

  @NonNull
  public final ConstraintLayout infoBtnFinishLayout;

  @NonNull
  public final AppCompatImageView infoBtnFinish;

  /** The same view as infoMsgText, under the name other callers read. */
  @NonNull
  public final KNTextView infoText;

  /**
   * The six lookups fill the parameters in layout order. infoText has no parameter of its own and
   * reuses the infoMsgText argument.
   */
  public KNComponentInfoBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout infoView, @NonNull AppCompatImageView infoMsgImg, @NonNull KNTextView infoMsgText, @NonNull View infoMsgLane, @NonNull ConstraintLayout infoBtnFinishLayout, @NonNull AppCompatImageView infoBtnFinish) {
    this.rootView = rootView;
    this.infoView = infoView;
    this.infoMsgImg = infoMsgImg;
    this.infoMsgText = infoMsgText;
    this.infoMsgLane = infoMsgLane;
    this.infoBtnFinishLayout = infoBtnFinishLayout;
    this.infoBtnFinish = infoBtnFinish;
    this.infoText = infoMsgText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static KNComponentInfoBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // Always attaches, so parent must be non-null. Inflating with attach false first still gives
    // the root layout params derived from parent.
    View root = inflater.inflate(R.layout.view_info, parent, false);
    parent.addView(root);
    // If bind throws, the root has already been added and stays in parent.
    return bind(root);
  }

  @NonNull
  public static KNComponentInfoBinding bind(@NonNull View rootView) {
    int id;
    // Six checks run in the order info_view, info_msg_img, info_msg_text, info_msg_lane,
    // info_btn_finish_layout, info_btn_finish. id holds the current one, so only the first absent
    // id is reported even when several are missing.
    missingId: {
      id = R.id.info_view;
      ConstraintLayout infoView = ViewBindings.findChildViewById(rootView, id);
      if (infoView == null) {
        break missingId;
      }
      id = R.id.info_msg_img;
      AppCompatImageView infoMsgImg = ViewBindings.findChildViewById(rootView, id);
      if (infoMsgImg == null) {
        break missingId;
      }
      id = R.id.info_msg_text;
      // The result is cast to KNTextView at this assignment, so a view with this id but another
      // class fails with ClassCastException, not the missing-id message.
      KNTextView infoMsgText = ViewBindings.findChildViewById(rootView, id);
      if (infoMsgText == null) {
        break missingId;
      }
      id = R.id.info_msg_lane;
      // Typed as a plain View, so any view class with this id passes.
      View infoMsgLane = ViewBindings.findChildViewById(rootView, id);
      if (infoMsgLane == null) {
        break missingId;
      }
      id = R.id.info_btn_finish_layout;
      ConstraintLayout infoBtnFinishLayout = ViewBindings.findChildViewById(rootView, id);
      if (infoBtnFinishLayout == null) {
        break missingId;
      }
      id = R.id.info_btn_finish;
      AppCompatImageView infoBtnFinish = ViewBindings.findChildViewById(rootView, id);
      if (infoBtnFinish == null) {
        break missingId;
      }
      // The root cast comes last, so a root that is not a ConstraintLayout is detected only after
      // all six children are found.
      return new KNComponentInfoBinding((ConstraintLayout) rootView, infoView, infoMsgImg, infoMsgText, infoMsgLane, infoBtnFinishLayout, infoBtnFinish);
    }
    // Example: if info_view and info_msg_img are present but info_msg_text is absent, id stays at
    // R.id.info_msg_text, so the message ends with that name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
