/*
 * Holds typed references to the views of the view_around_pin_list layout. inflate adds the inflated root to
 * the parent; bind looks up each required child and throws, naming the first missing id.
 */
package com.brisavik.knsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.brisavik.knsdk.R;

public final class AroundPinListBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView mapAroundPinList;

  public AroundPinListBinding(@NonNull ConstraintLayout rootView, @NonNull RecyclerView mapAroundPinList) {
    this.rootView = rootView;
    this.mapAroundPinList = mapAroundPinList;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * parent is required: the root is inflated with parent for its LayoutParams, then always added
   * before bind runs, so it stays attached if bind throws.
   */
  @NonNull
  public static AroundPinListBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    View root = inflater.inflate(R.layout.view_around_pin_list, parent, false);
    parent.addView(root);
    return bind(root);
  }

  /**
   * bind searches below rootView for the single required view, so it can wrap a root inflated
   * elsewhere; the root itself must be a ConstraintLayout or the cast below throws a
   * ClassCastException.
   */
  @NonNull
  public static AroundPinListBinding bind(@NonNull View rootView) {
    int id;
    // With only one lookup, the exception can only ever name map_around_pin_list; a view with that
    // id that is not a RecyclerView fails the generic cast with a ClassCastException instead.
    missingId: {
      id = R.id.map_around_pin_list;
      RecyclerView mapAroundPinList = ViewBindings.findChildViewById(rootView, id);
      if (mapAroundPinList == null) {
        break missingId;
      }
      return new AroundPinListBinding((ConstraintLayout) rootView, mapAroundPinList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
