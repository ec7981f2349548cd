/*
 * Holds typed references to the views of the view_highway_info_bottom layout. The caller looks the views up
 * and hands them to the constructor in its order.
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
 * Holds the thirteen views of view_highway_info_bottom and does no lookup of its own. getRoot is
 * narrowed to ConstraintLayout, so a holder such as HighwayInfoBinding's highwayInfoBottom field
 * gives callers the typed root without a cast. rootView and the highwayInfoBottom field are both
 * ConstraintLayout, filled from separate constructor arguments.
 */
public final class HighwayInfoBottomBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final KNTextView highwayInfoBottomDistance;

  @NonNull
  public final AppCompatImageView highwayInfoBottomIc;

  /**
   * Stored independently of rootView. Nothing here checks whether the two arguments are the same
   * view or a parent and child, so code that changes one must not assume the other changes too.
   */
  @NonNull
  public final ConstraintLayout highwayInfoBottom;

  @NonNull
  public final KNTextView highwayInfoBottomName;

  @NonNull
  public final KNTextView highwayInfoBottomNextDist;

  @NonNull
  public final AppCompatImageView highwayInfoBottomOilBrand;

  @NonNull
  public final AppCompatImageView highwayInfoBottomOption;

  @NonNull
  public final KNTextView highwayInfoBottomRemainTime;

  @NonNull
  public final AppCompatImageView highwayInfoBottomRepair;

  @NonNull
  public final KNTextView highwayInfoBottomTollFare;

  @NonNull
  public final AppCompatImageView highwayInfoBottomTraffic;

  @NonNull
  public final KNTextView highwayInfoBottomUnit;

  /**
   * Six KNTextView, five AppCompatImageView and two ConstraintLayout parameters arrive in one
   * list. Swapping two of the same type, for example highwayInfoBottomDistance and
   * highwayInfoBottomUnit, compiles and stores each view in the other's field, so the order must
   * match the declaration.
   */
  public HighwayInfoBottomBinding(@NonNull ConstraintLayout rootView, @NonNull KNTextView highwayInfoBottomDistance, @NonNull AppCompatImageView highwayInfoBottomIc, @NonNull ConstraintLayout highwayInfoBottom, @NonNull KNTextView highwayInfoBottomName, @NonNull KNTextView highwayInfoBottomNextDist, @NonNull AppCompatImageView highwayInfoBottomOilBrand, @NonNull AppCompatImageView highwayInfoBottomOption, @NonNull KNTextView highwayInfoBottomRemainTime, @NonNull AppCompatImageView highwayInfoBottomRepair, @NonNull KNTextView highwayInfoBottomTollFare, @NonNull AppCompatImageView highwayInfoBottomTraffic, @NonNull KNTextView highwayInfoBottomUnit) {
    this.rootView = rootView;
    this.highwayInfoBottomDistance = highwayInfoBottomDistance;
    this.highwayInfoBottomIc = highwayInfoBottomIc;
    this.highwayInfoBottom = highwayInfoBottom;
    this.highwayInfoBottomName = highwayInfoBottomName;
    this.highwayInfoBottomNextDist = highwayInfoBottomNextDist;
    this.highwayInfoBottomOilBrand = highwayInfoBottomOilBrand;
    this.highwayInfoBottomOption = highwayInfoBottomOption;
    this.highwayInfoBottomRemainTime = highwayInfoBottomRemainTime;
    this.highwayInfoBottomRepair = highwayInfoBottomRepair;
    this.highwayInfoBottomTollFare = highwayInfoBottomTollFare;
    this.highwayInfoBottomTraffic = highwayInfoBottomTraffic;
    this.highwayInfoBottomUnit = highwayInfoBottomUnit;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

}
