/*
 * Holds typed references to the views of the view_yugo layout. inflate adds the inflated root to
 * the parent; bind looks up each required child and throws, naming the first missing id.
 */
package com.brisavik.knsdk.databinding;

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
 * Binding with a single required child, the button image, beside the root.
 */
public final class ViewYugoBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView yugoBtn;

  public ViewYugoBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageView yugoBtn) {
    this.rootView = rootView;
    this.yugoBtn = yugoBtn;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * parent may be null only when attachToParent is false; with true the inflated root becomes
   * parent's last child before bind runs.
   */
  @NonNull
  public static ViewYugoBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout's own root, which bind then searches.
    View root = inflater.inflate(R.layout.view_yugo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewYugoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The only lookup: if yugo_btn is missing, id already holds it, the break jumps to the
      // throw, and the message names that id.
      id = R.id.yugo_btn;
      AppCompatImageView yugoBtn = ViewBindings.findChildViewById(rootView, id);
      if (yugoBtn == null) {
        break missingId;
      }
      // The root is cast here, so a root other than a ConstraintLayout throws ClassCastException
      // even when the button was found.
      return new ViewYugoBinding((ConstraintLayout) rootView, yugoBtn);
    }
    // getResourceName gives the full package:type/entry name appended to the
    // NullPointerException's message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
