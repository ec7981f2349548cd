/*
 * Holds typed references to the views of the view_accident layout. inflate adds the inflated root to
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
 * Binds a view_accident tree, a ConstraintLayout root holding an accident_btn image. inflate can
 * leave the new root detached when attachToParent is false, and in every case it returns through
 * bind, where the single required child is checked.
 */
public final class KNAccidentViewBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView accidentBtn;

  public KNAccidentViewBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageView accidentBtn) {
    this.rootView = rootView;
    this.accidentBtn = accidentBtn;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static KNAccidentViewBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_accident, parent, false);
    if (attachToParent) {
      // Added before bind runs, so a bind failure leaves the inflated view in parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static KNAccidentViewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.accident_btn;
      AppCompatImageView accidentBtn = ViewBindings.findChildViewById(rootView, id);
      if (accidentBtn == null) {
        break missingId;
      }
      // Runs only when accident_btn exists. A root that is not a ConstraintLayout fails this cast
      // with ClassCastException.
      return new KNAccidentViewBinding((ConstraintLayout) rootView, accidentBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
