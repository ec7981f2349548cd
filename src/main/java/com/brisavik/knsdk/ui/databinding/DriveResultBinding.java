/*
 * Holds typed references to the views of the dialog_drive_result layout. The caller looks the views up
 * and hands them to the constructor in its order.
 */
package com.brisavik.knsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.brisavik.knsdk.R;
import com.brisavik.knsdk.ui.view.KNCircleProgress;
import com.brisavik.knsdk.ui.view.KNTextView;

/**
 * Holds fourteen view references from dialog_drive_result, fixed at construction, seven of them
 * KNTextView and three ConstraintLayout counting the root. No lookup or validation happens here,
 * so whoever calls the constructor decides which view fills each slot. getRoot simply hands back
 * rootView.
 */
public final class DriveResultBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView arriveImg;

  @NonNull
  public final RelativeLayout checkScoreBtn;

  /**
   * Typed as plain View, so any view class fits this slot, but only View methods are available on
   * it without a cast.
   */
  @NonNull
  public final View closeBottomView;

  @NonNull
  public final ConstraintLayout closeBtn;

  @NonNull
  public final KNTextView countText;

  @NonNull
  public final KNTextView distText;

  @NonNull
  public final KNTextView driveTimeText;

  @NonNull
  public final KNCircleProgress progress;

  @NonNull
  public final KNTextView closeText;

  @NonNull
  public final KNTextView tollFeeText;

  @NonNull
  public final KNTextView tollFeeLabel;

  @NonNull
  public final KNTextView mainText;

  @NonNull
  public final ConstraintLayout resultLayout;

  /**
   * Seven parameters are KNTextView and the ConstraintLayout parameters also share one type. A
   * mismatched order among them compiles and, for example, stores the view meant for tollFeeLabel
   * in tollFeeText, so arguments must follow the declared order.
   */
  public DriveResultBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView arriveImg, @NonNull RelativeLayout checkScoreBtn, @NonNull View closeBottomView, @NonNull ConstraintLayout closeBtn, @NonNull KNTextView countText, @NonNull KNTextView distText, @NonNull KNTextView driveTimeText, @NonNull KNCircleProgress progress, @NonNull KNTextView closeText, @NonNull KNTextView tollFeeText, @NonNull KNTextView tollFeeLabel, @NonNull KNTextView mainText, @NonNull ConstraintLayout resultLayout) {
    this.rootView = rootView;
    this.arriveImg = arriveImg;
    this.checkScoreBtn = checkScoreBtn;
    this.closeBottomView = closeBottomView;
    this.closeBtn = closeBtn;
    this.countText = countText;
    this.distText = distText;
    this.driveTimeText = driveTimeText;
    this.progress = progress;
    this.closeText = closeText;
    this.tollFeeText = tollFeeText;
    this.tollFeeLabel = tollFeeLabel;
    this.mainText = mainText;
    this.resultLayout = resultLayout;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

}
