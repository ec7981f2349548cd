/*
 * Holds typed references to the views of the view_speed layout. inflate adds the inflated root to
 * the parent; bind looks up each required child and throws, naming the first missing id.
 */
package com.brisavik.knsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.brisavik.knsdk.R;
import com.brisavik.knsdk.ui.view.KNTextView;

public final class SpeedViewBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final KNTextView speedMeter;

  /** The same view as speedMeter, under the name other callers read. */
  @NonNull
  public final KNTextView dashBoardSpeed;

  public SpeedViewBinding(@NonNull ConstraintLayout rootView, @NonNull KNTextView speedMeter) {
    this.rootView = rootView;
    this.speedMeter = speedMeter;
    this.dashBoardSpeed = speedMeter;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static SpeedViewBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_speed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SpeedViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.speed_meter;
      KNTextView speedMeter = ViewBindings.findChildViewById(rootView, id);
      if (speedMeter == null) {
        break missingId;
      }
      return new SpeedViewBinding((ConstraintLayout) rootView, speedMeter);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
