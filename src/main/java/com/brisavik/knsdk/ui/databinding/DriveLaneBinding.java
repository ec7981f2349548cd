/*
 * Holds typed references to the views of the view_drive_lane layout. inflate adds the inflated root to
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
import com.brisavik.knsdk.ui.view.KNDriveLaneCodeView;
import com.brisavik.knsdk.ui.view.KNTextView;

/**
 * Binds a view_drive_lane tree whose root is a ConstraintLayout and exposes an inner rootLayout, a
 * KNDriveLaneCodeView and two KNTextView children. bind resolves the four ids in a fixed order and
 * builds the binding only when every one is found. inflate also attaches the new tree to the
 * parent before binding it.
 */
public final class DriveLaneBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final KNDriveLaneCodeView laneCodeView;

  @NonNull
  public final KNTextView laneDirection;

  @NonNull
  public final KNTextView laneDistText;

  public DriveLaneBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout rootLayout, @NonNull KNDriveLaneCodeView laneCodeView, @NonNull KNTextView laneDirection, @NonNull KNTextView laneDistText) {
    this.rootView = rootView;
    this.rootLayout = rootLayout;
    this.laneCodeView = laneCodeView;
    this.laneDirection = laneDirection;
    this.laneDistText = laneDistText;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static DriveLaneBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // With attachToParent false, inflate returns the inflated root itself, while the parent still
    // provides layout params. The explicit addView on the next line does the attaching.
    View root = inflater.inflate(R.layout.view_drive_lane, parent, false);
    // Attaching happens before bind, so a bind failure leaves the inflated tree in parent even
    // though the exception propagates.
    parent.addView(root);
    return bind(root);
  }

  @NonNull
  public static DriveLaneBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup leaves the labeled block through break, with id still holding the id that
    // failed. Lookups stop at the first null, so only one missing id is reported even when several
    // are absent.
    missingId: {
      // findChildViewById searches the root's children and their descendants, not the root itself.
      // root_layout must therefore name an inner ConstraintLayout, a different object from
      // rootView.
      id = R.id.root_layout;
      ConstraintLayout rootLayout = ViewBindings.findChildViewById(rootView, id);
      if (rootLayout == null) {
        break missingId;
      }
      id = R.id.lane_code_view;
      // The generic result is cast to KNDriveLaneCodeView at this assignment. A view of another
      // class under lane_code_view throws ClassCastException here instead of reaching the null
      // check.
      KNDriveLaneCodeView laneCodeView = ViewBindings.findChildViewById(rootView, id);
      if (laneCodeView == null) {
        break missingId;
      }
      id = R.id.lane_direction;
      KNTextView laneDirection = ViewBindings.findChildViewById(rootView, id);
      if (laneDirection == null) {
        break missingId;
      }
      id = R.id.lane_dist_text;
      KNTextView laneDistText = ViewBindings.findChildViewById(rootView, id);
      if (laneDistText == null) {
        break missingId;
      }
      // The root cast runs only after all four children are found. A non-ConstraintLayout root
      // then fails with ClassCastException rather than with the missing-view message.
      return new DriveLaneBinding((ConstraintLayout) rootView, rootLayout, laneCodeView, laneDirection, laneDistText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
