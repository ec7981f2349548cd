/*
 * Holds typed references to the views of the view_section_info_fold layout. The caller looks the views up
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
import com.brisavik.knsdk.ui.view.KNTextView;

/**
 * There is no inflate method; bind takes a view that already contains this layout, for example one
 * included in a larger layout.
 */
public final class SectionInfoFoldBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Same object as rootView, because bind passes the root view for both parameters.
   */
  @NonNull
  public final ConstraintLayout foldRoot;

  /**
   * Both borders are typed as plain View, so only View methods, such as changing visibility, are
   * available on them without a cast.
   */
  @NonNull
  public final View sectioninfoFoldBorderTop;

  @NonNull
  public final ConstraintLayout sectioninfoFoldLayout;

  @NonNull
  public final KNTextView sectioninfoFold;

  @NonNull
  public final AppCompatImageView sectioninfoFoldArrow;

  @NonNull
  public final View sectioninfoFoldBorderBottom;

  /**
   * Stores each reference as given, and nothing here checks for null.
   */
  public SectionInfoFoldBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout foldRoot, @NonNull View sectioninfoFoldBorderTop, @NonNull ConstraintLayout sectioninfoFoldLayout, @NonNull KNTextView sectioninfoFold, @NonNull AppCompatImageView sectioninfoFoldArrow, @NonNull View sectioninfoFoldBorderBottom) {
    this.rootView = rootView;
    this.foldRoot = foldRoot;
    this.sectioninfoFoldBorderTop = sectioninfoFoldBorderTop;
    this.sectioninfoFoldLayout = sectioninfoFoldLayout;
    this.sectioninfoFold = sectioninfoFold;
    this.sectioninfoFoldArrow = sectioninfoFoldArrow;
    this.sectioninfoFoldBorderBottom = sectioninfoFoldBorderBottom;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Looks up five children in order, from sectioninfo_fold_border_top to
   * sectioninfo_fold_border_bottom, and stops at the first one that is missing.
   */
  @NonNull
  public static SectionInfoFoldBinding bind(@NonNull View rootView) {
    int id;
    // Leaving this block by break skips the return and reaches the throw, with id set to the
    // lookup that failed.
    missingId: {
      id = R.id.sectioninfo_fold_border_top;
      View sectioninfoFoldBorderTop = ViewBindings.findChildViewById(rootView, id);
      if (sectioninfoFoldBorderTop == null) {
        break missingId;
      }
      id = R.id.sectioninfo_fold_layout;
      ConstraintLayout sectioninfoFoldLayout = ViewBindings.findChildViewById(rootView, id);
      if (sectioninfoFoldLayout == null) {
        break missingId;
      }
      id = R.id.sectioninfo_fold;
      KNTextView sectioninfoFold = ViewBindings.findChildViewById(rootView, id);
      if (sectioninfoFold == null) {
        break missingId;
      }
      id = R.id.sectioninfo_fold_arrow;
      AppCompatImageView sectioninfoFoldArrow = ViewBindings.findChildViewById(rootView, id);
      if (sectioninfoFoldArrow == null) {
        break missingId;
      }
      id = R.id.sectioninfo_fold_border_bottom;
      View sectioninfoFoldBorderBottom = ViewBindings.findChildViewById(rootView, id);
      if (sectioninfoFoldBorderBottom == null) {
        break missingId;
      }
      // The root is cast only after all five children are found, so a root that is not a
      // ConstraintLayout fails here with ClassCastException.
      return new SectionInfoFoldBinding((ConstraintLayout) rootView, (ConstraintLayout) rootView, sectioninfoFoldBorderTop, sectioninfoFoldLayout, sectioninfoFold, sectioninfoFoldArrow, sectioninfoFoldBorderBottom);
    }
    // Example: if only sectioninfo_fold_arrow is missing, id is R.id.sectioninfo_fold_arrow and
    // the message ends with that resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
