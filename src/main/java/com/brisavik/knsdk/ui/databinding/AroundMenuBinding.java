/*
 * Holds typed references to the view_around_menu layout: the around-places button and its category
 * list. inflate adds the inflated root to the parent; a missing child throws, naming its id.
 */
package com.brisavik.knsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.brisavik.knsdk.R;

/**
 * This binding has no bind method: inflate does the child lookups itself, and its parent is
 * required because the root is always added to it.
 */
public final class AroundMenuBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatTextView aroundMenuBtn;

  @NonNull
  public final LinearLayout aroundMenuList;

  public AroundMenuBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatTextView aroundMenuBtn, @NonNull LinearLayout aroundMenuList) {
    this.rootView = rootView;
    this.aroundMenuBtn = aroundMenuBtn;
    this.aroundMenuList = aroundMenuList;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static AroundMenuBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // The root is inflated with parent but not attached, so LayoutInflater still builds its
    // LayoutParams from parent; addView then attaches it before any child is checked, so it stays
    // in parent even when a lookup throws.
    View rootView = inflater.inflate(R.layout.view_around_menu, parent, false);
    parent.addView(rootView);
    int id;
    // A failed lookup breaks out with id still set to that view's resource id, so around_menu_btn
    // is the one reported when both children are missing.
    missingId: {
      id = R.id.around_menu_btn;
      AppCompatTextView aroundMenuBtn = ViewBindings.findChildViewById(rootView, id);
      if (aroundMenuBtn == null) {
        break missingId;
      }
      id = R.id.around_menu_list;
      LinearLayout aroundMenuList = ViewBindings.findChildViewById(rootView, id);
      if (aroundMenuList == null) {
        break missingId;
      }
      // A root that is not a ConstraintLayout fails this cast with a ClassCastException.
      return new AroundMenuBinding((ConstraintLayout) rootView, aroundMenuBtn, aroundMenuList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
