/*
 * Holds typed references to the views of the view_highway_info_top layout. The caller looks the views up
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
 * Holds the thirteen views of view_highway_info_top, set once by the constructor and then
 * read-only. getRoot is narrowed to ConstraintLayout, so HighwayInfoBinding users reach the top
 * section's root through highwayInfoTop without casting. The class never searches the tree; the
 * caller supplies every view.
 */
public final class HighwayInfoTopBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final KNTextView highwayInfoTopDistance;

  @NonNull
  public final AppCompatImageView highwayInfoTopIc;

  /**
   * A second ConstraintLayout field beside rootView. Their relation is whatever the caller passed,
   * since the constructor stores each argument as is.
   */
  @NonNull
  public final ConstraintLayout highwayInfoTop;

  @NonNull
  public final KNTextView highwayInfoTopName;

  @NonNull
  public final KNTextView highwayInfoTopNextDist;

  @NonNull
  public final AppCompatImageView highwayInfoTopOilBrand;

  @NonNull
  public final AppCompatImageView highwayInfoTopOption;

  @NonNull
  public final KNTextView highwayInfoTopRemainTime;

  @NonNull
  public final AppCompatImageView highwayInfoTopRepair;

  @NonNull
  public final KNTextView highwayInfoTopTollFare;

  @NonNull
  public final AppCompatImageView highwayInfoTopTraffic;

  @NonNull
  public final KNTextView highwayInfoTopUnit;

  /**
   * The compiler checks only types here, and six KNTextView plus five AppCompatImageView arguments
   * leave room for silent swaps. Trading highwayInfoTopTollFare with highwayInfoTopRemainTime, for
   * instance, compiles, so arguments must follow the declared order.
   */
  public HighwayInfoTopBinding(@NonNull ConstraintLayout rootView, @NonNull KNTextView highwayInfoTopDistance, @NonNull AppCompatImageView highwayInfoTopIc, @NonNull ConstraintLayout highwayInfoTop, @NonNull KNTextView highwayInfoTopName, @NonNull KNTextView highwayInfoTopNextDist, @NonNull AppCompatImageView highwayInfoTopOilBrand, @NonNull AppCompatImageView highwayInfoTopOption, @NonNull KNTextView highwayInfoTopRemainTime, @NonNull AppCompatImageView highwayInfoTopRepair, @NonNull KNTextView highwayInfoTopTollFare, @NonNull AppCompatImageView highwayInfoTopTraffic, @NonNull KNTextView highwayInfoTopUnit) {
    this.rootView = rootView;
    this.highwayInfoTopDistance = highwayInfoTopDistance;
    this.highwayInfoTopIc = highwayInfoTopIc;
    this.highwayInfoTop = highwayInfoTop;
    this.highwayInfoTopName = highwayInfoTopName;
    this.highwayInfoTopNextDist = highwayInfoTopNextDist;
    this.highwayInfoTopOilBrand = highwayInfoTopOilBrand;
    this.highwayInfoTopOption = highwayInfoTopOption;
    this.highwayInfoTopRemainTime = highwayInfoTopRemainTime;
    this.highwayInfoTopRepair = highwayInfoTopRepair;
    this.highwayInfoTopTollFare = highwayInfoTopTollFare;
    this.highwayInfoTopTraffic = highwayInfoTopTraffic;
    this.highwayInfoTopUnit = highwayInfoTopUnit;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

}
