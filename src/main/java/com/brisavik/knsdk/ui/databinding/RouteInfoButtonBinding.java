/*
 * Holds typed references to the views of the view_route_info_button layout. The caller looks the views up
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
 * There is no inflate method; an instance comes from calling bind on a view that already holds
 * this layout, as RouteInfoBinding.bind does for its primary_route and secondary_route children.
 */
public final class RouteInfoButtonBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Refers to the same object as rootView, because bind passes the root view for both parameters.
   */
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final ConstraintLayout labelLayout;

  @NonNull
  public final KNTextView pathName;

  @NonNull
  public final KNTextView destinfoTime;

  @NonNull
  public final KNTextView destinfoDistance;

  @NonNull
  public final KNTextView destinfoCost;

  @NonNull
  public final ConstraintLayout buttonLayout;

  @NonNull
  public final AppCompatImageView selectButton;

  /** The same view as destinfoTime, under the name other callers read. */
  @NonNull
  public final KNTextView routeTime;

  /** The same view as destinfoDistance, under the name other callers read. */
  @NonNull
  public final KNTextView routeDistance;

  /** The same view as destinfoCost, under the name other callers read. */
  @NonNull
  public final KNTextView routeFee;

  /**
   * The three aliases are filled in this constructor rather than in bind, so they exist however
   * the binding is created, and each pair shares one view: text set through routeTime shows in
   * destinfoTime.
   */
  public RouteInfoButtonBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout rootLayout, @NonNull ConstraintLayout labelLayout, @NonNull KNTextView pathName, @NonNull KNTextView destinfoTime, @NonNull KNTextView destinfoDistance, @NonNull KNTextView destinfoCost, @NonNull ConstraintLayout buttonLayout, @NonNull AppCompatImageView selectButton) {
    this.rootView = rootView;
    this.rootLayout = rootLayout;
    this.labelLayout = labelLayout;
    this.pathName = pathName;
    this.destinfoTime = destinfoTime;
    this.destinfoDistance = destinfoDistance;
    this.destinfoCost = destinfoCost;
    this.buttonLayout = buttonLayout;
    this.selectButton = selectButton;
    this.routeTime = destinfoTime;
    this.routeDistance = destinfoDistance;
    this.routeFee = destinfoCost;
  }

  @Override
  @NonNull
  public View getRoot() {
    // When bound from RouteInfoBinding.bind, this is the included button view of that enclosing
    // layout.
    return rootView;
  }

  /**
   * Checks seven children in the order label_layout, path_name, destinfo_time, destinfo_distance,
   * destinfo_cost, button_layout, select_button, and gives up at the first one that is missing.
   */
  @NonNull
  public static RouteInfoButtonBinding bind(@NonNull View rootView) {
    int id;
    // A break jumps past the return to the throw, with id still set to the lookup that failed.
    missingId: {
      id = R.id.label_layout;
      ConstraintLayout labelLayout = ViewBindings.findChildViewById(rootView, id);
      if (labelLayout == null) {
        break missingId;
      }
      id = R.id.path_name;
      KNTextView pathName = ViewBindings.findChildViewById(rootView, id);
      if (pathName == null) {
        break missingId;
      }
      id = R.id.destinfo_time;
      KNTextView destinfoTime = ViewBindings.findChildViewById(rootView, id);
      if (destinfoTime == null) {
        break missingId;
      }
      id = R.id.destinfo_distance;
      KNTextView destinfoDistance = ViewBindings.findChildViewById(rootView, id);
      if (destinfoDistance == null) {
        break missingId;
      }
      id = R.id.destinfo_cost;
      KNTextView destinfoCost = ViewBindings.findChildViewById(rootView, id);
      if (destinfoCost == null) {
        break missingId;
      }
      id = R.id.button_layout;
      ConstraintLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }
      id = R.id.select_button;
      AppCompatImageView selectButton = ViewBindings.findChildViewById(rootView, id);
      if (selectButton == null) {
        break missingId;
      }
      // The cast to ConstraintLayout happens only after every child is found, so a root of another
      // type throws ClassCastException here.
      return new RouteInfoButtonBinding((ConstraintLayout) rootView, (ConstraintLayout) rootView, labelLayout, pathName, destinfoTime, destinfoDistance, destinfoCost, buttonLayout, selectButton);
    }
    // Example: if destinfo_cost is absent, id is R.id.destinfo_cost and the message names it; when
    // called from RouteInfoBinding.bind, this exception passes out of that method unchanged.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
