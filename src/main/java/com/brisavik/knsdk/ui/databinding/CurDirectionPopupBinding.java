/*
 * Holds typed references to the views of the view_cur_direction_popup layout. The caller looks the views up
 * and hands them to the constructor in its order.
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
import com.brisavik.knsdk.ui.view.KNTextView;

/**
 * Bundles the root ConstraintLayout of view_cur_direction_popup with two AppCompatImageView
 * children and one KNTextView, so calling code can pass them around as a single value. The class
 * does no lookup or check of its own, and getRoot hands back the same rootView object it was
 * given.
 */
public final class CurDirectionPopupBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView curDirectionArrowImg;

  @NonNull
  public final KNTextView curDirectionPopupDistance;

  @NonNull
  public final AppCompatImageView curDirectionPopupImg;

  /**
   * The two image parameters share a type, so swapping curDirectionArrowImg and
   * curDirectionPopupImg at a call site still compiles and stores each view in the other's field.
   */
  public CurDirectionPopupBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageView curDirectionArrowImg, @NonNull KNTextView curDirectionPopupDistance, @NonNull AppCompatImageView curDirectionPopupImg) {
    this.rootView = rootView;
    this.curDirectionArrowImg = curDirectionArrowImg;
    this.curDirectionPopupDistance = curDirectionPopupDistance;
    this.curDirectionPopupImg = curDirectionPopupImg;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

}
