/*
 * Holds typed references to the views of the view_emergency layout. inflate adds the inflated root to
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
 * Binds a view_emergency tree, a ConstraintLayout root holding an emergency_btn image. inflate
 * lets the caller decide whether the new root is added to parent, and either way the tree goes
 * through bind, which does the only checking.
 */
public final class EmergencyViewBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView emergencyBtn;

  public EmergencyViewBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageView emergencyBtn) {
    this.rootView = rootView;
    this.emergencyBtn = emergencyBtn;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static EmergencyViewBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_emergency, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EmergencyViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.emergency_btn;
      AppCompatImageView emergencyBtn = ViewBindings.findChildViewById(rootView, id);
      if (emergencyBtn == null) {
        break missingId;
      }
      // Reached only when emergency_btn exists. The cast of the root happens after that check, so
      // a root of another class throws ClassCastException.
      return new EmergencyViewBinding((ConstraintLayout) rootView, emergencyBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
