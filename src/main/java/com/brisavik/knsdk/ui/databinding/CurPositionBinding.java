/*
 * Holds typed references to the view_cur_position layout: its ConstraintLayout root and one
 * required LinearLayout child. inflate adds the inflated root to the given parent before looking
 * up that child. It returns a binding only when the child exists, and otherwise throws with the
 * child's resource name.
 */
package com.brisavik.knsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brisavik.knsdk.R;

public final class CurPositionBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout btnLayout;

  public CurPositionBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout btnLayout) {
    this.rootView = rootView;
    this.btnLayout = btnLayout;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  /** Inflates the layout, attaches it to the parent and binds the required children. */
  @NonNull
  public static CurPositionBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // attachToRoot false keeps the inflater from adding the view. The add happens explicitly on
    // the next line.
    View rootView = inflater.inflate(R.layout.view_cur_position, parent, false);
    parent.addView(rootView);
    int id;
    // With only one lookup, a break always leaves id at R.id.cur_position_btn_layout. That is the
    // name the exception reports.
    missingId: {
      id = R.id.cur_position_btn_layout;
      LinearLayout btnLayout = ViewBindings.findChildViewById(rootView, id);
      if (btnLayout == null) {
        break missingId;
      }
      // The cast needs the layout's root element to be a ConstraintLayout.
      return new CurPositionBinding((ConstraintLayout) rootView, btnLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
