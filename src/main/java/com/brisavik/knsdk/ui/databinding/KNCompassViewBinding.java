/*
 * Holds typed references to the views of the view_compass layout. inflate adds the inflated root to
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

public final class KNCompassViewBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout compassLayout;

  @NonNull
  public final AppCompatImageView compassIc;

  public KNCompassViewBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout compassLayout, @NonNull AppCompatImageView compassIc) {
    this.rootView = rootView;
    this.compassLayout = compassLayout;
    this.compassIc = compassIc;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static KNCompassViewBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false lets the inflater build the root's layout params from it
    // without adding the root. A null parent is allowed only when attachToParent is false;
    // otherwise addView throws NullPointerException.
    View root = inflater.inflate(R.layout.view_compass, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // If a child is missing, bind throws after addView and leaves the root in parent.
    return bind(root);
  }

  @NonNull
  public static KNCompassViewBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, and the block is left on the first null, so the message after
    // it names that child. compass_layout is checked before compass_ic.
    missingId: {
      id = R.id.compass_layout;
      ConstraintLayout compassLayout = ViewBindings.findChildViewById(rootView, id);
      if (compassLayout == null) {
        break missingId;
      }
      id = R.id.compass_ic;
      AppCompatImageView compassIc = ViewBindings.findChildViewById(rootView, id);
      if (compassIc == null) {
        break missingId;
      }
      // Reached only when both children exist; the cast then throws ClassCastException if rootView
      // is not a ConstraintLayout.
      return new KNCompassViewBinding((ConstraintLayout) rootView, compassLayout, compassIc);
    }
    // Example: if compass_layout is found but compass_ic is absent, id stays at R.id.compass_ic,
    // so the message ends with that id's name in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
