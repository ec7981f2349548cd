/*
 * Holds typed references to the views of the view_traffic_light layout. inflate adds the inflated root to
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

public final class TrafficLightViewBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout trafficLightRedBg;

  @NonNull
  public final AppCompatImageView trafficLightRed;

  @NonNull
  public final ConstraintLayout trafficLightYellowBg;

  @NonNull
  public final AppCompatImageView trafficLightYellow;

  @NonNull
  public final ConstraintLayout trafficLightGreenBg;

  @NonNull
  public final AppCompatImageView trafficLightLeft;

  @NonNull
  public final ConstraintLayout trafficLightStraightBg;

  @NonNull
  public final AppCompatImageView trafficLightStraight;

  @NonNull
  public final KNTextView trafficLightTime;

  public TrafficLightViewBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout trafficLightRedBg, @NonNull AppCompatImageView trafficLightRed, @NonNull ConstraintLayout trafficLightYellowBg, @NonNull AppCompatImageView trafficLightYellow, @NonNull ConstraintLayout trafficLightGreenBg, @NonNull AppCompatImageView trafficLightLeft, @NonNull ConstraintLayout trafficLightStraightBg, @NonNull AppCompatImageView trafficLightStraight, @NonNull KNTextView trafficLightTime) {
    this.rootView = rootView;
    this.trafficLightRedBg = trafficLightRedBg;
    this.trafficLightRed = trafficLightRed;
    this.trafficLightYellowBg = trafficLightYellowBg;
    this.trafficLightYellow = trafficLightYellow;
    this.trafficLightGreenBg = trafficLightGreenBg;
    this.trafficLightLeft = trafficLightLeft;
    this.trafficLightStraightBg = trafficLightStraightBg;
    this.trafficLightStraight = trafficLightStraight;
    this.trafficLightTime = trafficLightTime;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static TrafficLightViewBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_traffic_light, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrafficLightViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.traffic_light_red_bg;
      ConstraintLayout trafficLightRedBg = ViewBindings.findChildViewById(rootView, id);
      if (trafficLightRedBg == null) {
        break missingId;
      }
      id = R.id.traffic_light_red;
      AppCompatImageView trafficLightRed = ViewBindings.findChildViewById(rootView, id);
      if (trafficLightRed == null) {
        break missingId;
      }
      id = R.id.traffic_light_yellow_bg;
      ConstraintLayout trafficLightYellowBg = ViewBindings.findChildViewById(rootView, id);
      if (trafficLightYellowBg == null) {
        break missingId;
      }
      id = R.id.traffic_light_yellow;
      AppCompatImageView trafficLightYellow = ViewBindings.findChildViewById(rootView, id);
      if (trafficLightYellow == null) {
        break missingId;
      }
      id = R.id.traffic_light_green_bg;
      ConstraintLayout trafficLightGreenBg = ViewBindings.findChildViewById(rootView, id);
      if (trafficLightGreenBg == null) {
        break missingId;
      }
      id = R.id.traffic_light_left;
      AppCompatImageView trafficLightLeft = ViewBindings.findChildViewById(rootView, id);
      if (trafficLightLeft == null) {
        break missingId;
      }
      id = R.id.traffic_light_straight_bg;
      ConstraintLayout trafficLightStraightBg = ViewBindings.findChildViewById(rootView, id);
      if (trafficLightStraightBg == null) {
        break missingId;
      }
      id = R.id.traffic_light_straight;
      AppCompatImageView trafficLightStraight = ViewBindings.findChildViewById(rootView, id);
      if (trafficLightStraight == null) {
        break missingId;
      }
      id = R.id.traffic_light_time;
      KNTextView trafficLightTime = ViewBindings.findChildViewById(rootView, id);
      if (trafficLightTime == null) {
        break missingId;
      }
      return new TrafficLightViewBinding((ConstraintLayout) rootView, trafficLightRedBg, trafficLightRed, trafficLightYellowBg, trafficLightYellow, trafficLightGreenBg, trafficLightLeft, trafficLightStraightBg, trafficLightStraight, trafficLightTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
