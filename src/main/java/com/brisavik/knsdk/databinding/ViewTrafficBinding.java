/*
 * Holds typed references to the views of the view_traffic layout. inflate adds the inflated root to
 * the parent; bind looks up each required child and throws, naming the first missing id.
 */
package com.brisavik.knsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.brisavik.knsdk.R;

/**
 * Each field holds the child found under the matching id; an instance made by bind has all three
 * present.
 */
public final class ViewTrafficBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout trafficBtnLayout;

  @NonNull
  public final AppCompatImageButton trafficBtn;

  @NonNull
  public final AppCompatImageView trafficModeImg;

  public ViewTrafficBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout trafficBtnLayout, @NonNull AppCompatImageButton trafficBtn, @NonNull AppCompatImageView trafficModeImg) {
    this.rootView = rootView;
    this.trafficBtnLayout = trafficBtnLayout;
    this.trafficBtn = trafficBtn;
    this.trafficModeImg = trafficModeImg;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * parent is not marked NonNull: it may be null only when attachToParent is false, since addView
   * is called on it otherwise.
   */
  @NonNull
  public static ViewTrafficBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout's own root, so bind receives that view
    // whether or not it is attached next.
    View root = inflater.inflate(R.layout.view_traffic, parent, false);
    // With attachToParent false the root is left detached and the caller must add it; with true it
    // becomes parent's last child before binding.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewTrafficBinding bind(@NonNull View rootView) {
    // Keeps the id of the lookup in progress, so after a break it names the first child not found.
    int id;
    missingId: {
      id = R.id.traffic_btn_layout;
      ConstraintLayout trafficBtnLayout = ViewBindings.findChildViewById(rootView, id);
      if (trafficBtnLayout == null) {
        break missingId;
      }
      id = R.id.traffic_btn;
      // Typed lookup: a view under traffic_btn that is not an AppCompatImageButton fails with
      // ClassCastException rather than the missing-view message.
      AppCompatImageButton trafficBtn = ViewBindings.findChildViewById(rootView, id);
      if (trafficBtn == null) {
        break missingId;
      }
      id = R.id.traffic_mode_img;
      AppCompatImageView trafficModeImg = ViewBindings.findChildViewById(rootView, id);
      if (trafficModeImg == null) {
        break missingId;
      }
      // Reached only when all three lookups succeed; the root is cast, so a root other than a
      // ConstraintLayout throws here.
      return new ViewTrafficBinding((ConstraintLayout) rootView, trafficBtnLayout, trafficBtn, trafficModeImg);
    }
    // Example: if traffic_mode_img is absent, the layout and the button are found, id holds
    // traffic_mode_img, and the message ends with id/traffic_mode_img.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
