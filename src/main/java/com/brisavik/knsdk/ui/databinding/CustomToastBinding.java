/*
 * Holds typed references to the view_custom_toast layout: the ConstraintLayout root, a
 * RelativeLayout background and one KNTextView. inflate adds the inflated root to the given
 * parent, finds the two children in order, and returns the binding. It throws with the resource
 * name of the first child it cannot find.
 */
package com.brisavik.knsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.brisavik.knsdk.R;
import com.brisavik.knsdk.ui.view.KNTextView;

public final class CustomToastBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final RelativeLayout bgLayout;

  @NonNull
  public final KNTextView customToastTxt;

  public CustomToastBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout bgLayout, @NonNull KNTextView customToastTxt) {
    this.rootView = rootView;
    this.bgLayout = bgLayout;
    this.customToastTxt = customToastTxt;
  }

  @Override
  @NonNull
  public final View getRoot() {
    return rootView;
  }

  /** Inflates the layout, attaches it to the parent and binds the required children. */
  /** The same inflate as below for callers that pass attachToParent, which the popups always set. */
  @NonNull
  public static CustomToastBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent,
      boolean attachToParent) {
    return inflate(inflater, parent);
  }

  @NonNull
  public static CustomToastBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // attachToRoot false takes layout parameters from the parent without adding the view. The
    // addView call after this line does the add.
    View rootView = inflater.inflate(R.layout.view_custom_toast, parent, false);
    parent.addView(rootView);
    int id;
    // The background is searched before the text, so a layout missing both reports
    // R.id.custom_toast_bg_layout. When a search fails, id still holds the id of that search.
    missingId: {
      id = R.id.custom_toast_bg_layout;
      RelativeLayout bgLayout = ViewBindings.findChildViewById(rootView, id);
      if (bgLayout == null) {
        break missingId;
      }

      id = R.id.custom_toast_txt;
      KNTextView customToastTxt = ViewBindings.findChildViewById(rootView, id);
      if (customToastTxt == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root element. It runs only after both children were
      // found.
      return new CustomToastBinding((ConstraintLayout) rootView, bgLayout, customToastTxt);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
