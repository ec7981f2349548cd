/*
 * Holds typed references to the views of the view_simul_drive_close layout. inflate adds the inflated root to
 * the parent; bind looks up each required child and throws, naming the first missing id.
 */
package com.brisavik.knsdk.databinding;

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
 * Each field holds the child found under the matching id, so an instance made by bind has all six
 * children present.
 */
public final class SimulDriveCloseViewBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Typed as plain View, so whatever view class sits under bottom_menu_bg binds here without any
   * cast failure.
   */
  @NonNull
  public final View bottomMenuBg;

  @NonNull
  public final ConstraintLayout menuLayout;

  @NonNull
  public final KNTextView viewSimulTxt;

  @NonNull
  public final KNTextView viewSimulGuideEnd;

  @NonNull
  public final KNTextView viewSimulGuideEndCancel;

  @NonNull
  public final AppCompatImageView viewSimulClose;

  /**
   * Stores the arguments in parameter order without checks; bind passes the six children it found
   * in that same order.
   */
  public SimulDriveCloseViewBinding(@NonNull ConstraintLayout rootView, @NonNull View bottomMenuBg, @NonNull ConstraintLayout menuLayout, @NonNull KNTextView viewSimulTxt, @NonNull KNTextView viewSimulGuideEnd, @NonNull KNTextView viewSimulGuideEndCancel, @NonNull AppCompatImageView viewSimulClose) {
    this.rootView = rootView;
    this.bottomMenuBg = bottomMenuBg;
    this.menuLayout = menuLayout;
    this.viewSimulTxt = viewSimulTxt;
    this.viewSimulGuideEnd = viewSimulGuideEnd;
    this.viewSimulGuideEndCancel = viewSimulGuideEndCancel;
    this.viewSimulClose = viewSimulClose;
  }

  @Override
  @NonNull
  public View getRoot() {
    // Returns the root given to bind, which inflate has already added to its parent.
    return rootView;
  }

  @NonNull
  public static SimulDriveCloseViewBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // attachToRoot false returns the layout root rather than parent, so bind receives the view it
    // expects; parent still provides the layout params.
    View root = inflater.inflate(R.layout.view_simul_drive_close, parent, false);
    // The root joins parent as its last child before bind runs, so it stays attached even when a
    // child is missing and bind throws.
    parent.addView(root);
    return bind(root);
  }

  @NonNull
  public static SimulDriveCloseViewBinding bind(@NonNull View rootView) {
    // Keeps the id of the lookup in progress, so after a break it still names the first child that
    // was not found.
    int id;
    missingId: {
      id = R.id.bottom_menu_bg;
      View bottomMenuBg = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuBg == null) {
        break missingId;
      }
      id = R.id.menu_layout;
      // Searches below the root only; a missing view gives null and breaks to the throw, while a
      // view that is not a ConstraintLayout fails on the cast instead.
      ConstraintLayout menuLayout = ViewBindings.findChildViewById(rootView, id);
      if (menuLayout == null) {
        break missingId;
      }
      id = R.id.view_simul_txt;
      KNTextView viewSimulTxt = ViewBindings.findChildViewById(rootView, id);
      if (viewSimulTxt == null) {
        break missingId;
      }
      id = R.id.view_simul_guide_end;
      KNTextView viewSimulGuideEnd = ViewBindings.findChildViewById(rootView, id);
      if (viewSimulGuideEnd == null) {
        break missingId;
      }
      id = R.id.view_simul_guide_end_cancel;
      KNTextView viewSimulGuideEndCancel = ViewBindings.findChildViewById(rootView, id);
      if (viewSimulGuideEndCancel == null) {
        break missingId;
      }
      id = R.id.view_simul_close;
      AppCompatImageView viewSimulClose = ViewBindings.findChildViewById(rootView, id);
      if (viewSimulClose == null) {
        break missingId;
      }
      // Reached only when all six lookups succeed; the root itself is cast here, so a root that is
      // not a ConstraintLayout throws ClassCastException.
      return new SimulDriveCloseViewBinding((ConstraintLayout) rootView, bottomMenuBg, menuLayout, viewSimulTxt, viewSimulGuideEnd, viewSimulGuideEndCancel, viewSimulClose);
    }
    // Example: with view_simul_txt missing, bottom_menu_bg and menu_layout are found, id still
    // holds view_simul_txt, and the message ends with id/view_simul_txt.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
