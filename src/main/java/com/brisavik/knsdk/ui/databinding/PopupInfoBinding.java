/*
 * Holds typed references to the view_popup_info layout: the box the popups sit in. inflate adds
 * the inflated root to the parent; a missing box throws, naming its id.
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

public final class PopupInfoBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout popupInfoLayout;

  /**
   * inflate is the only method here that builds one after a lookup; the constructor takes the
   * views as given.
   */
  public PopupInfoBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout popupInfoLayout) {
    this.rootView = rootView;
    this.popupInfoLayout = popupInfoLayout;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupInfoBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // Always attaches, so parent must be non-null. Attach false at inflate time lets the root get
    // layout params from parent before addView.
    View rootView = inflater.inflate(R.layout.view_popup_info, parent, false);
    // Adding comes before the lookup, so if popup_info_layout is missing, the root is left in
    // parent when the exception is thrown.
    parent.addView(rootView);
    int id = R.id.popup_info_layout;
    ConstraintLayout popupInfoLayout = ViewBindings.findChildViewById(rootView, id);
    if (popupInfoLayout == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
    // The cast throws ClassCastException if the inflated root is not a ConstraintLayout.
    return new PopupInfoBinding((ConstraintLayout) rootView, popupInfoLayout);
  }
}
