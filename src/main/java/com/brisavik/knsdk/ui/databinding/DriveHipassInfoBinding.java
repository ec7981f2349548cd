/*
 * Holds typed references to the view_drive_hipass_info layout: its ConstraintLayout root and one
 * required KNDriveHipassLaneCodeView. inflate adds the inflated root to the given parent before
 * searching for that view. It then returns the binding, or throws with the view's resource name if
 * the layout lacks it.
 */
package com.brisavik.knsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brisavik.knsdk.R;
import com.brisavik.knsdk.ui.view.KNDriveHipassLaneCodeView;

public final class DriveHipassInfoBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final KNDriveHipassLaneCodeView code;

  public DriveHipassInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull KNDriveHipassLaneCodeView code) {
    this.rootView = rootView;
    this.code = code;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  /** Inflates the layout, attaches it to the parent and binds the required children. */
  @NonNull
  public static DriveHipassInfoBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // attachToRoot false keeps the inflater from adding the view. The next line attaches it to
    // parent explicitly.
    View rootView = inflater.inflate(R.layout.view_drive_hipass_info, parent, false);
    parent.addView(rootView);
    int id;
    missingId: {
      // This is the only lookup, so a break always leaves id at R.id.hipass_info_code. A view of
      // another class under this id throws ClassCastException instead.
      id = R.id.hipass_info_code;
      KNDriveHipassLaneCodeView code = ViewBindings.findChildViewById(rootView, id);
      if (code == null) {
        break missingId;
      }
      // The cast requires the layout's root element to be a ConstraintLayout.
      return new DriveHipassInfoBinding((ConstraintLayout) rootView, code);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
