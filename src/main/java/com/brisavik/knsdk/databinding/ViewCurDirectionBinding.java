/*
 * Holds typed references to the views of the view_cur_direction layout. The caller looks the views up
 * and hands them to the constructor in its order.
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
import com.brisavik.knsdk.ui.view.KNMarqueeTextView;
import com.brisavik.knsdk.ui.view.KNTextView;

/**
 * Has no inflate or bind of its own, so nothing here checks the views; whoever calls the
 * constructor must pass the right views from the view_cur_direction layout.
 */
public final class ViewCurDirectionBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final KNTextView curDirectionDistance;

  @NonNull
  public final AppCompatImageView curDirectionImg;

  @NonNull
  public final ConstraintLayout curDirectionLayout;

  @NonNull
  public final KNMarqueeTextView curDirectionMarqueeName;

  @NonNull
  public final KNTextView curDirectionName;

  @NonNull
  public final KNTextView curDirectionUnit;

  /**
   * Assigns the root and the six views in parameter order; distance, name and unit are all
   * KNTextView, so swapping two of them compiles and would only show up on screen.
   */
  public ViewCurDirectionBinding(@NonNull ConstraintLayout rootView, @NonNull KNTextView curDirectionDistance, @NonNull AppCompatImageView curDirectionImg, @NonNull ConstraintLayout curDirectionLayout, @NonNull KNMarqueeTextView curDirectionMarqueeName, @NonNull KNTextView curDirectionName, @NonNull KNTextView curDirectionUnit) {
    this.rootView = rootView;
    this.curDirectionDistance = curDirectionDistance;
    this.curDirectionImg = curDirectionImg;
    this.curDirectionLayout = curDirectionLayout;
    this.curDirectionMarqueeName = curDirectionMarqueeName;
    this.curDirectionName = curDirectionName;
    this.curDirectionUnit = curDirectionUnit;
  }

  @Override
  @NonNull
  public View getRoot() {
    // Returns the root passed to the constructor, as the ViewBinding contract requires.
    return rootView;
  }

}
