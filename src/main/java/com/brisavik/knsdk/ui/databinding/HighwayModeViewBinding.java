/*
 * Holds typed references to the views of the view_highway_mode layout. inflate adds the inflated root to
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
 * Binds a view_highway_mode tree: a ConstraintLayout root with a highway_mode_btn image below it.
 * inflate optionally attaches the new root to parent and then validates it through bind, so a
 * binding object exists only once that child has been found.
 */
public final class HighwayModeViewBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView highwayModeBtn;

  public HighwayModeViewBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageView highwayModeBtn) {
    this.rootView = rootView;
    this.highwayModeBtn = highwayModeBtn;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static HighwayModeViewBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // attachToParent false is passed even when the caller asks for attachment, so inflate returns
    // the inflated root itself; attachment is done by the addView below instead.
    View root = inflater.inflate(R.layout.view_highway_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HighwayModeViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.highway_mode_btn;
      AppCompatImageView highwayModeBtn = ViewBindings.findChildViewById(rootView, id);
      if (highwayModeBtn == null) {
        break missingId;
      }
      // The root is cast only after the button lookup succeeds. A root of another class therefore
      // surfaces as ClassCastException, not as the missing-view error.
      return new HighwayModeViewBinding((ConstraintLayout) rootView, highwayModeBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
