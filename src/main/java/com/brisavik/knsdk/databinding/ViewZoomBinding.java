/*
 * Holds typed references to the views of the view_zoom layout. inflate adds the inflated root to
 * the parent; bind looks up each required child and throws, naming the first missing id.
 */
package com.brisavik.knsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.brisavik.knsdk.R;

/**
 * Each field holds the child found under the matching id; an instance made by bind has both button
 * containers and both buttons present.
 */
public final class ViewZoomBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout zoomInLayout;

  @NonNull
  public final AppCompatImageButton zoomInBtn;

  @NonNull
  public final ConstraintLayout zoomOutLayout;

  @NonNull
  public final AppCompatImageButton zoomOutBtn;

  /**
   * Stores the arguments in parameter order without checks; the two layouts and the two buttons
   * share types, so swapped arguments would still compile.
   */
  public ViewZoomBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout zoomInLayout, @NonNull AppCompatImageButton zoomInBtn, @NonNull ConstraintLayout zoomOutLayout, @NonNull AppCompatImageButton zoomOutBtn) {
    this.rootView = rootView;
    this.zoomInLayout = zoomInLayout;
    this.zoomInBtn = zoomInBtn;
    this.zoomOutLayout = zoomOutLayout;
    this.zoomOutBtn = zoomOutBtn;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * parent may be null only when attachToParent is false; otherwise addView is called on it.
   */
  @NonNull
  public static ViewZoomBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // attachToRoot false returns the layout root rather than parent, so bind receives it whether
    // or not it is attached next.
    View root = inflater.inflate(R.layout.view_zoom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewZoomBinding bind(@NonNull View rootView) {
    // Keeps the id of the lookup in progress, so after a break it names the first child that was
    // not found.
    int id;
    missingId: {
      id = R.id.zoom_in_layout;
      ConstraintLayout zoomInLayout = ViewBindings.findChildViewById(rootView, id);
      if (zoomInLayout == null) {
        break missingId;
      }
      id = R.id.zoom_in_btn;
      // A view under zoom_in_btn that is not an AppCompatImageButton fails on the cast with
      // ClassCastException, not with the missing-view message.
      AppCompatImageButton zoomInBtn = ViewBindings.findChildViewById(rootView, id);
      if (zoomInBtn == null) {
        break missingId;
      }
      // Example: if zoom_out_layout is absent, zoom_in_layout and zoom_in_btn are found, id is
      // left at zoom_out_layout, and zoom_out_btn is never looked up.
      id = R.id.zoom_out_layout;
      ConstraintLayout zoomOutLayout = ViewBindings.findChildViewById(rootView, id);
      if (zoomOutLayout == null) {
        break missingId;
      }
      id = R.id.zoom_out_btn;
      AppCompatImageButton zoomOutBtn = ViewBindings.findChildViewById(rootView, id);
      if (zoomOutBtn == null) {
        break missingId;
      }
      // Reached only when all four lookups succeed; the root itself is cast, so a root other than
      // a ConstraintLayout fails here.
      return new ViewZoomBinding((ConstraintLayout) rootView, zoomInLayout, zoomInBtn, zoomOutLayout, zoomOutBtn);
    }
    // getResourceName gives the full package:type/entry name, appended to the message of the
    // NullPointerException below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
