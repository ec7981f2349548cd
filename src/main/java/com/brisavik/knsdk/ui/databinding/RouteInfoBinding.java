/*
 * Holds typed references to the views of the view_route_info layout. inflate adds the inflated root to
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

/**
 * Two of the children are included layouts and are held as nested RouteInfoButtonBinding objects,
 * not as plain views.
 */
public final class RouteInfoBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout routeInfoLayout;

  /**
   * primaryRoute and secondaryRoute are separate bindings over two views built from the same
   * button layout, so each one exposes its own set of text views.
   */
  @NonNull
  public final RouteInfoButtonBinding primaryRoute;

  @NonNull
  public final View dividerView;

  @NonNull
  public final RouteInfoButtonBinding secondaryRoute;

  @NonNull
  public final KNTextView routeChooseBtn;

  /** The same view as primaryRoute, under the name other callers read. */
  @NonNull
  public final RouteInfoButtonBinding currentRouteInfo;

  /** The same view as secondaryRoute, under the name other callers read. */
  @NonNull
  public final RouteInfoButtonBinding alternateRouteInfo;

  /**
   * The aliases are assigned here and not in bind, so a binding built directly through this
   * constructor has them as well, each holding the very object passed for its partner.
   */
  public RouteInfoBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout routeInfoLayout, @NonNull RouteInfoButtonBinding primaryRoute, @NonNull View dividerView, @NonNull RouteInfoButtonBinding secondaryRoute, @NonNull KNTextView routeChooseBtn) {
    this.rootView = rootView;
    this.routeInfoLayout = routeInfoLayout;
    this.primaryRoute = primaryRoute;
    this.dividerView = dividerView;
    this.secondaryRoute = secondaryRoute;
    this.routeChooseBtn = routeChooseBtn;
    this.currentRouteInfo = primaryRoute;
    this.alternateRouteInfo = secondaryRoute;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Unlike the other inflate methods here, this one has no attach flag: the root is always added
   * to parent, so parent must not be null.
   */
  @NonNull
  public static RouteInfoBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    View root = inflater.inflate(R.layout.view_route_info, parent, false);
    // The root is attached before bind runs, so a missing id throws with the root already inside
    // parent.
    parent.addView(root);
    return bind(root);
  }

  @NonNull
  public static RouteInfoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.route_info_layout;
      ConstraintLayout routeInfoLayout = ViewBindings.findChildViewById(rootView, id);
      if (routeInfoLayout == null) {
        break missingId;
      }
      id = R.id.primary_route;
      // Looked up as a plain View because the nested binding is built from it in the next step.
      View primaryRouteView = ViewBindings.findChildViewById(rootView, id);
      if (primaryRouteView == null) {
        break missingId;
      }
      // The nested bind runs before divider_view is checked; if a child of the button layout is
      // missing, that call throws naming its own id, and this method's id is never reported.
      RouteInfoButtonBinding primaryRoute = RouteInfoButtonBinding.bind(primaryRouteView);
      id = R.id.divider_view;
      View dividerView = ViewBindings.findChildViewById(rootView, id);
      if (dividerView == null) {
        break missingId;
      }
      id = R.id.secondary_route;
      View secondaryRouteView = ViewBindings.findChildViewById(rootView, id);
      if (secondaryRouteView == null) {
        break missingId;
      }
      RouteInfoButtonBinding secondaryRoute = RouteInfoButtonBinding.bind(secondaryRouteView);
      id = R.id.route_choose_btn;
      KNTextView routeChooseBtn = ViewBindings.findChildViewById(rootView, id);
      if (routeChooseBtn == null) {
        break missingId;
      }
      // routeInfoLayout is a child found by id, not the root itself, and only the root is cast to
      // ConstraintLayout here, once all children are found.
      return new RouteInfoBinding((ConstraintLayout) rootView, routeInfoLayout, primaryRoute, dividerView, secondaryRoute, routeChooseBtn);
    }
    // id names the last lookup tried in this method, for example R.id.route_choose_btn when every
    // earlier child was found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
