/*
 * Holds typed references to the views of the view_map_camera_mode layout. inflate adds the inflated root to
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

/**
 * Wraps one view_map_camera_mode tree and keeps its map_camera_mode_btn image as a final field, so
 * callers reach the button without looking it up again. inflate creates the tree, attaches it and
 * passes it to bind, which does all the checking. Code that already holds an inflated tree can
 * call bind directly. A binding is returned only when the root is a ConstraintLayout and the
 * button is present.
 */
public final class CameraModeBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView mapCameraModeBtn;

  public CameraModeBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageView mapCameraModeBtn) {
    this.rootView = rootView;
    this.mapCameraModeBtn = mapCameraModeBtn;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CameraModeBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // Passing attachToParent false still lets the parent supply layout params, and it makes
    // inflate return the new root rather than the parent, which is the view bind needs.
    View root = inflater.inflate(R.layout.view_map_camera_mode, parent, false);
    // The tree is attached before bind runs, so if bind throws, the inflated root stays inside
    // parent.
    parent.addView(root);
    return bind(root);
  }

  @NonNull
  public static CameraModeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.map_camera_mode_btn;
      AppCompatImageView mapCameraModeBtn = ViewBindings.findChildViewById(rootView, id);
      if (mapCameraModeBtn == null) {
        break missingId;
      }
      // The root cast runs only after the child is found. A root of another class fails here with
      // ClassCastException, not with the missing-view message.
      return new CameraModeBinding((ConstraintLayout) rootView, mapCameraModeBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
