/*
 * Holds typed references to the views of the view_highway_info layout. The caller looks the views up
 * and hands them to the constructor in its order.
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
import com.brisavik.knsdk.ui.view.KNTextView;

/**
 * Composes the view_highway_info layout from three nested bindings (top, mid and bottom), a guide
 * KNTextView and four plain View slots. Each nested binding carries its own root and children, so
 * the top section's distance text is reached as highwayInfoTop.highwayInfoTopDistance rather than
 * through a field here. No lookup happens here: the caller builds the three nested bindings first
 * and passes them in.
 */
public final class HighwayInfoBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final View highwayInfoBg;

  @NonNull
  public final HighwayInfoBottomBinding highwayInfoBottom;

  @NonNull
  public final KNTextView highwayInfoGuide;

  @NonNull
  public final HighwayInfoMidBinding highwayInfoMid;

  @NonNull
  public final View highwayInfoMidGap;

  @NonNull
  public final View highwayInfoNightBorder;

  @NonNull
  public final HighwayInfoTopBinding highwayInfoTop;

  @NonNull
  public final View highwayInfoTopGap;

  /**
   * The four View parameters accept any view, so swapping them, or passing the guide text into one
   * of them, compiles. Only the three nested binding types are checked against their slot by the
   * compiler.
   */
  public HighwayInfoBinding(@NonNull ConstraintLayout rootView, @NonNull View highwayInfoBg, @NonNull HighwayInfoBottomBinding highwayInfoBottom, @NonNull KNTextView highwayInfoGuide, @NonNull HighwayInfoMidBinding highwayInfoMid, @NonNull View highwayInfoMidGap, @NonNull View highwayInfoNightBorder, @NonNull HighwayInfoTopBinding highwayInfoTop, @NonNull View highwayInfoTopGap) {
    this.rootView = rootView;
    this.highwayInfoBg = highwayInfoBg;
    this.highwayInfoBottom = highwayInfoBottom;
    this.highwayInfoGuide = highwayInfoGuide;
    this.highwayInfoMid = highwayInfoMid;
    this.highwayInfoMidGap = highwayInfoMidGap;
    this.highwayInfoNightBorder = highwayInfoNightBorder;
    this.highwayInfoTop = highwayInfoTop;
    this.highwayInfoTopGap = highwayInfoTopGap;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

}
