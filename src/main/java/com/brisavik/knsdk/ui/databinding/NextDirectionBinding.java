/*
 * Holds typed references to the views of the view_next_direction layout. The caller looks the views up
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

public final class NextDirectionBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final KNTextView nextDirectionDistance;

  @NonNull
  public final AppCompatImageView nextDirectionImg;

  @NonNull
  public final KNTextView nextDirectionUnit;

  public NextDirectionBinding(@NonNull ConstraintLayout rootView, @NonNull KNTextView nextDirectionDistance, @NonNull AppCompatImageView nextDirectionImg, @NonNull KNTextView nextDirectionUnit) {
    this.rootView = rootView;
    this.nextDirectionDistance = nextDirectionDistance;
    this.nextDirectionImg = nextDirectionImg;
    this.nextDirectionUnit = nextDirectionUnit;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

}
