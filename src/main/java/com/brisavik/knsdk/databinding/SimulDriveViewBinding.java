/*
 * Holds typed references to the views of the view_simul_drive layout. inflate adds the inflated root to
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
import com.brisavik.knsdk.ui.view.KNSimulDriveSeekbar;
import com.brisavik.knsdk.ui.view.KNTextView;

/**
 * Each field holds the child found under the matching id; an instance made by bind has all seven
 * present, including the seek bar typed as KNSimulDriveSeekbar.
 */
public final class SimulDriveViewBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout simulMenuMainLayer;

  @NonNull
  public final KNSimulDriveSeekbar simulMenuSeeker;

  @NonNull
  public final KNTextView simulMenuPrev;

  /**
   * The play control is a layout holding its icon, and the two are looked up separately, so the
   * icon field can be changed without going through the layout.
   */
  @NonNull
  public final ConstraintLayout simulMenuPlay;

  @NonNull
  public final AppCompatImageView simulMenuPlayIcon;

  @NonNull
  public final KNTextView simulMenuNext;

  @NonNull
  public final KNTextView simulMenuSpeed;

  /**
   * Stores the arguments in parameter order without checks; bind passes its seven children in
   * exactly this order.
   */
  public SimulDriveViewBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout simulMenuMainLayer, @NonNull KNSimulDriveSeekbar simulMenuSeeker, @NonNull KNTextView simulMenuPrev, @NonNull ConstraintLayout simulMenuPlay, @NonNull AppCompatImageView simulMenuPlayIcon, @NonNull KNTextView simulMenuNext, @NonNull KNTextView simulMenuSpeed) {
    this.rootView = rootView;
    this.simulMenuMainLayer = simulMenuMainLayer;
    this.simulMenuSeeker = simulMenuSeeker;
    this.simulMenuPrev = simulMenuPrev;
    this.simulMenuPlay = simulMenuPlay;
    this.simulMenuPlayIcon = simulMenuPlayIcon;
    this.simulMenuNext = simulMenuNext;
    this.simulMenuSpeed = simulMenuSpeed;
  }

  @Override
  @NonNull
  public View getRoot() {
    // Returns the root given to bind, already attached to its parent by inflate.
    return rootView;
  }

  @NonNull
  public static SimulDriveViewBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // Inflating with attachToRoot false returns the layout's root instead of parent, so bind gets
    // the view it needs while parent still supplies its layout params.
    View root = inflater.inflate(R.layout.view_simul_drive, parent, false);
    // Attaches the root as parent's last child before binding, so a failing bind leaves it
    // attached, and each call adds another copy.
    parent.addView(root);
    return bind(root);
  }

  @NonNull
  public static SimulDriveViewBinding bind(@NonNull View rootView) {
    // Keeps the id of the lookup in progress, so when a check breaks out the throw can name the
    // first missing child.
    int id;
    missingId: {
      id = R.id.simul_menu_main_layer;
      ConstraintLayout simulMenuMainLayer = ViewBindings.findChildViewById(rootView, id);
      if (simulMenuMainLayer == null) {
        break missingId;
      }
      id = R.id.simul_menu_seeker;
      // The cast to KNSimulDriveSeekbar is checked here: another view class under
      // simul_menu_seeker throws a ClassCastException, not the missing-view message.
      KNSimulDriveSeekbar simulMenuSeeker = ViewBindings.findChildViewById(rootView, id);
      if (simulMenuSeeker == null) {
        break missingId;
      }
      id = R.id.simul_menu_prev;
      KNTextView simulMenuPrev = ViewBindings.findChildViewById(rootView, id);
      if (simulMenuPrev == null) {
        break missingId;
      }
      // Example: if simul_menu_play is absent, the main layer, seeker and prev text are found
      // first, id is left at simul_menu_play, and the icon, next and speed lookups never run.
      id = R.id.simul_menu_play;
      ConstraintLayout simulMenuPlay = ViewBindings.findChildViewById(rootView, id);
      if (simulMenuPlay == null) {
        break missingId;
      }
      id = R.id.simul_menu_play_icon;
      AppCompatImageView simulMenuPlayIcon = ViewBindings.findChildViewById(rootView, id);
      if (simulMenuPlayIcon == null) {
        break missingId;
      }
      id = R.id.simul_menu_next;
      KNTextView simulMenuNext = ViewBindings.findChildViewById(rootView, id);
      if (simulMenuNext == null) {
        break missingId;
      }
      id = R.id.simul_menu_speed;
      KNTextView simulMenuSpeed = ViewBindings.findChildViewById(rootView, id);
      if (simulMenuSpeed == null) {
        break missingId;
      }
      // Reached only when all seven lookups succeed; the root itself is cast, so a root other than
      // a ConstraintLayout fails here.
      return new SimulDriveViewBinding((ConstraintLayout) rootView, simulMenuMainLayer, simulMenuSeeker, simulMenuPrev, simulMenuPlay, simulMenuPlayIcon, simulMenuNext, simulMenuSpeed);
    }
    // getResourceName yields the id's full name in package:type/entry form, which is appended to
    // the message of the NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
