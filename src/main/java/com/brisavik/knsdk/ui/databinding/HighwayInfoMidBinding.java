/*
 * Holds typed references to the views of the view_highway_info_mid layout. The caller looks the views up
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
 * Holds the thirteen views of view_highway_info_mid as final fields and performs no lookup.
 * getRoot returns ConstraintLayout instead of View, so code holding HighwayInfoBinding's
 * highwayInfoMid gets the typed root directly. A separate highwayInfoMid field also holds a
 * ConstraintLayout, supplied by its own constructor argument.
 */
public final class HighwayInfoMidBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final KNTextView highwayInfoMidDistance;

  @NonNull
  public final AppCompatImageView highwayInfoMidIc;

  /**
   * Not tied to rootView by any check here. Both slots take ConstraintLayout, so the caller alone
   * decides which object each holds.
   */
  @NonNull
  public final ConstraintLayout highwayInfoMid;

  @NonNull
  public final KNTextView highwayInfoMidName;

  @NonNull
  public final KNTextView highwayInfoMidNextDist;

  @NonNull
  public final AppCompatImageView highwayInfoMidOilBrand;

  @NonNull
  public final AppCompatImageView highwayInfoMidOption;

  @NonNull
  public final KNTextView highwayInfoMidRemainTime;

  @NonNull
  public final AppCompatImageView highwayInfoMidRepair;

  @NonNull
  public final KNTextView highwayInfoMidTollFare;

  @NonNull
  public final AppCompatImageView highwayInfoMidTraffic;

  @NonNull
  public final KNTextView highwayInfoMidUnit;

  /**
   * Same-typed neighbours, such as the six KNTextView or the five AppCompatImageView parameters,
   * can be exchanged without a compile error. For example, passing the name view as
   * highwayInfoMidNextDist stores it in that field, so callers must keep the declared order.
   */
  public HighwayInfoMidBinding(@NonNull ConstraintLayout rootView, @NonNull KNTextView highwayInfoMidDistance, @NonNull AppCompatImageView highwayInfoMidIc, @NonNull ConstraintLayout highwayInfoMid, @NonNull KNTextView highwayInfoMidName, @NonNull KNTextView highwayInfoMidNextDist, @NonNull AppCompatImageView highwayInfoMidOilBrand, @NonNull AppCompatImageView highwayInfoMidOption, @NonNull KNTextView highwayInfoMidRemainTime, @NonNull AppCompatImageView highwayInfoMidRepair, @NonNull KNTextView highwayInfoMidTollFare, @NonNull AppCompatImageView highwayInfoMidTraffic, @NonNull KNTextView highwayInfoMidUnit) {
    this.rootView = rootView;
    this.highwayInfoMidDistance = highwayInfoMidDistance;
    this.highwayInfoMidIc = highwayInfoMidIc;
    this.highwayInfoMid = highwayInfoMid;
    this.highwayInfoMidName = highwayInfoMidName;
    this.highwayInfoMidNextDist = highwayInfoMidNextDist;
    this.highwayInfoMidOilBrand = highwayInfoMidOilBrand;
    this.highwayInfoMidOption = highwayInfoMidOption;
    this.highwayInfoMidRemainTime = highwayInfoMidRemainTime;
    this.highwayInfoMidRepair = highwayInfoMidRepair;
    this.highwayInfoMidTollFare = highwayInfoMidTollFare;
    this.highwayInfoMidTraffic = highwayInfoMidTraffic;
    this.highwayInfoMidUnit = highwayInfoMidUnit;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

}
