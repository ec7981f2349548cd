/*
 * Holds typed references to the views of the view_bottom_menu layout. inflate adds the inflated root to
 * the parent; bind looks up each required child and throws, naming the first missing id.
 */
package com.brisavik.knsdk.ui.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.brisavik.knsdk.R;
import com.brisavik.knsdk.ui.view.KNTextView;

/**
 * Each of the 27 child fields is set once in the constructor and never reassigned, and bind only
 * builds an instance after finding all 27, so a binding from bind or inflate never holds a missing
 * view; this class sets no listeners or state on any of them.
 */
public final class BottomMenuBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * bottomMenuBg, bottomMenuFocus, bottomMenuStart and bottomMenuEnd are typed as plain View, so
   * the layout may use any view class for them without failing the lookup's cast.
   */
  @NonNull
  public final View bottomMenuBg;

  /**
   * The fields follow the same order as the constructor's parameters and the lookups in bind;
   * keeping the three in step matters, because the constructor call in bind is positional.
   */
  @NonNull
  public final ConstraintLayout bottomMenuMainLayer;

  @NonNull
  public final View bottomMenuFocus;

  @NonNull
  public final View bottomMenuStart;

  @NonNull
  public final ScrollView bottomMenuScroll;

  /**
   * bottomMenuScroll and bottomMenuMidLayout are both ScrollView, as bottomMenuItems and
   * bottomMenuMidCustom are both LinearLayout; swapping either pair in the constructor call still
   * compiles and binds each name to the other view.
   */
  @NonNull
  public final ScrollView bottomMenuMidLayout;

  @NonNull
  public final LinearLayout bottomMenuItems;

  @NonNull
  public final LinearLayout bottomMenuMidCustom;

  /**
   * The guide sound group is five views: a ConstraintLayout, a KNTextView, two AppCompatImageViews
   * (down and up) and an AppCompatSeekBar between them in lookup order; the phone sound group
   * below has the same five types in the same order.
   */
  @NonNull
  public final ConstraintLayout bottomMenuGuideSndLayout;

  @NonNull
  public final KNTextView bottomMenuGuideSndTxt;

  @NonNull
  public final AppCompatImageView bottomMenuGuideVolumDown;

  @NonNull
  public final AppCompatSeekBar bottomMenuGuideVolumVolumeSeekBar;

  @NonNull
  public final AppCompatImageView bottomMenuGuideVolumUp;

  @NonNull
  public final View bottomMenuMidHLine1;

  @NonNull
  public final ConstraintLayout bottomMenuPhoneSndLayout;

  @NonNull
  public final KNTextView bottomMenuPhoneSndTxt;

  @NonNull
  public final AppCompatImageView bottomMenuPhoneVolumDown;

  @NonNull
  public final AppCompatSeekBar bottomMenuPhoneVolumeSeekBar;

  @NonNull
  public final AppCompatImageView bottomMenuPhoneVolumUp;

  @NonNull
  public final View bottomMenuMidHLine2;

  /**
   * The dark mode group is four views: a ConstraintLayout, its KNTextView, a second
   * ConstraintLayout and the SwitchCompat; bind checks them in that order, so a missing outer
   * layout is reported before a missing switch.
   */
  @NonNull
  public final ConstraintLayout bottomMenuDarkmodeLayout;

  @NonNull
  public final KNTextView bottomMenuDarkmodeText;

  @NonNull
  public final ConstraintLayout bottomMenuDarkmodeSwitchLayout;

  @NonNull
  public final SwitchCompat bottomMenuDarkmodeSwitch;

  @NonNull
  public final ConstraintLayout bottomMenuGuideEndLayout;

  @NonNull
  public final KNTextView bottomMenuGuideEnd;

  /**
   * bottomMenuEnd is the last lookup in bind, so it is only checked once the 26 views before it
   * were found.
   */
  @NonNull
  public final View bottomMenuEnd;

  public BottomMenuBinding(@NonNull ConstraintLayout rootView, @NonNull View bottomMenuBg, @NonNull ConstraintLayout bottomMenuMainLayer, @NonNull View bottomMenuFocus, @NonNull View bottomMenuStart, @NonNull ScrollView bottomMenuScroll, @NonNull ScrollView bottomMenuMidLayout, @NonNull LinearLayout bottomMenuItems, @NonNull LinearLayout bottomMenuMidCustom, @NonNull ConstraintLayout bottomMenuGuideSndLayout, @NonNull KNTextView bottomMenuGuideSndTxt, @NonNull AppCompatImageView bottomMenuGuideVolumDown, @NonNull AppCompatSeekBar bottomMenuGuideVolumVolumeSeekBar, @NonNull AppCompatImageView bottomMenuGuideVolumUp, @NonNull View bottomMenuMidHLine1, @NonNull ConstraintLayout bottomMenuPhoneSndLayout, @NonNull KNTextView bottomMenuPhoneSndTxt, @NonNull AppCompatImageView bottomMenuPhoneVolumDown, @NonNull AppCompatSeekBar bottomMenuPhoneVolumeSeekBar, @NonNull AppCompatImageView bottomMenuPhoneVolumUp, @NonNull View bottomMenuMidHLine2, @NonNull ConstraintLayout bottomMenuDarkmodeLayout, @NonNull KNTextView bottomMenuDarkmodeText, @NonNull ConstraintLayout bottomMenuDarkmodeSwitchLayout, @NonNull SwitchCompat bottomMenuDarkmodeSwitch, @NonNull ConstraintLayout bottomMenuGuideEndLayout, @NonNull KNTextView bottomMenuGuideEnd, @NonNull View bottomMenuEnd) {
    this.rootView = rootView;
    this.bottomMenuBg = bottomMenuBg;
    this.bottomMenuMainLayer = bottomMenuMainLayer;
    this.bottomMenuFocus = bottomMenuFocus;
    this.bottomMenuStart = bottomMenuStart;
    this.bottomMenuScroll = bottomMenuScroll;
    this.bottomMenuMidLayout = bottomMenuMidLayout;
    this.bottomMenuItems = bottomMenuItems;
    this.bottomMenuMidCustom = bottomMenuMidCustom;
    this.bottomMenuGuideSndLayout = bottomMenuGuideSndLayout;
    this.bottomMenuGuideSndTxt = bottomMenuGuideSndTxt;
    this.bottomMenuGuideVolumDown = bottomMenuGuideVolumDown;
    this.bottomMenuGuideVolumVolumeSeekBar = bottomMenuGuideVolumVolumeSeekBar;
    this.bottomMenuGuideVolumUp = bottomMenuGuideVolumUp;
    this.bottomMenuMidHLine1 = bottomMenuMidHLine1;
    this.bottomMenuPhoneSndLayout = bottomMenuPhoneSndLayout;
    this.bottomMenuPhoneSndTxt = bottomMenuPhoneSndTxt;
    this.bottomMenuPhoneVolumDown = bottomMenuPhoneVolumDown;
    this.bottomMenuPhoneVolumeSeekBar = bottomMenuPhoneVolumeSeekBar;
    this.bottomMenuPhoneVolumUp = bottomMenuPhoneVolumUp;
    this.bottomMenuMidHLine2 = bottomMenuMidHLine2;
    this.bottomMenuDarkmodeLayout = bottomMenuDarkmodeLayout;
    this.bottomMenuDarkmodeText = bottomMenuDarkmodeText;
    this.bottomMenuDarkmodeSwitchLayout = bottomMenuDarkmodeSwitchLayout;
    this.bottomMenuDarkmodeSwitch = bottomMenuDarkmodeSwitch;
    this.bottomMenuGuideEndLayout = bottomMenuGuideEndLayout;
    this.bottomMenuGuideEnd = bottomMenuGuideEnd;
    this.bottomMenuEnd = bottomMenuEnd;
  }

  /**
   * Returns the ConstraintLayout root that bind cast, seen through the ViewBinding interface as a
   * plain View.
   */
  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomMenuBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
    // Passing parent while not attaching still lets LayoutInflater build the root's LayoutParams
    // from parent, so the layout's own size attributes survive the later addView.
    View root = inflater.inflate(R.layout.view_bottom_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so when a view is missing and bind throws, an attached
    // root stays in parent.
    return bind(root);
  }

  /**
   * bind needs an already-inflated root whose own class is ConstraintLayout and which has all 27
   * ids below it; it creates no views, only finds existing ones.
   */
  @NonNull
  public static BottomMenuBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id before searching, so when one fails and breaks out, id holds that view's
    // resource id; a found view falls through to the next lookup, and only the last step returns.
    missingId: {
      id = R.id.bottom_menu_bg;
      View bottomMenuBg = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuBg == null) {
        break missingId;
      }
      id = R.id.bottom_menu_main_layer;
      ConstraintLayout bottomMenuMainLayer = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuMainLayer == null) {
        break missingId;
      }
      id = R.id.bottom_menu_focus;
      View bottomMenuFocus = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuFocus == null) {
        break missingId;
      }
      id = R.id.bottom_menu_start;
      View bottomMenuStart = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuStart == null) {
        break missingId;
      }
      id = R.id.bottom_menu_scroll;
      ScrollView bottomMenuScroll = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuScroll == null) {
        break missingId;
      }
      id = R.id.bottom_menu_mid_layout;
      ScrollView bottomMenuMidLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuMidLayout == null) {
        break missingId;
      }
      id = R.id.bottom_menu_items;
      LinearLayout bottomMenuItems = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuItems == null) {
        break missingId;
      }
      id = R.id.bottom_menu_mid_custom;
      LinearLayout bottomMenuMidCustom = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuMidCustom == null) {
        break missingId;
      }
      id = R.id.bottom_menu_guide_snd_layout;
      ConstraintLayout bottomMenuGuideSndLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuGuideSndLayout == null) {
        break missingId;
      }
      id = R.id.bottom_menu_guide_snd_txt;
      KNTextView bottomMenuGuideSndTxt = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuGuideSndTxt == null) {
        break missingId;
      }
      id = R.id.bottom_menu_guide_volum_down;
      AppCompatImageView bottomMenuGuideVolumDown = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuGuideVolumDown == null) {
        break missingId;
      }
      id = R.id.bottom_menu_guide_volum_volume_seek_bar;
      // findChildViewById is generic, so the view found is cast to the declared type here: a view
      // with this id that is not an AppCompatSeekBar fails with a ClassCastException, not the
      // missing-view message.
      AppCompatSeekBar bottomMenuGuideVolumVolumeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuGuideVolumVolumeSeekBar == null) {
        break missingId;
      }
      id = R.id.bottom_menu_guide_volum_up;
      AppCompatImageView bottomMenuGuideVolumUp = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuGuideVolumUp == null) {
        break missingId;
      }
      id = R.id.bottom_menu_mid_hline_1;
      View bottomMenuMidHLine1 = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuMidHLine1 == null) {
        break missingId;
      }
      id = R.id.bottom_menu_phone_snd_layout;
      ConstraintLayout bottomMenuPhoneSndLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuPhoneSndLayout == null) {
        break missingId;
      }
      id = R.id.bottom_menu_phone_snd_txt;
      KNTextView bottomMenuPhoneSndTxt = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuPhoneSndTxt == null) {
        break missingId;
      }
      id = R.id.bottom_menu_phone_volum_down;
      AppCompatImageView bottomMenuPhoneVolumDown = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuPhoneVolumDown == null) {
        break missingId;
      }
      id = R.id.bottom_menu_phone_volume_seek_bar;
      AppCompatSeekBar bottomMenuPhoneVolumeSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuPhoneVolumeSeekBar == null) {
        break missingId;
      }
      id = R.id.bottom_menu_phone_volum_up;
      AppCompatImageView bottomMenuPhoneVolumUp = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuPhoneVolumUp == null) {
        break missingId;
      }
      id = R.id.bottom_menu_mid_hline_2;
      View bottomMenuMidHLine2 = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuMidHLine2 == null) {
        break missingId;
      }
      id = R.id.bottom_menu_darkmode_layout;
      ConstraintLayout bottomMenuDarkmodeLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuDarkmodeLayout == null) {
        break missingId;
      }
      id = R.id.bottom_menu_darkmode_text;
      KNTextView bottomMenuDarkmodeText = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuDarkmodeText == null) {
        break missingId;
      }
      id = R.id.bottom_menu_darkmode_switch_layout;
      ConstraintLayout bottomMenuDarkmodeSwitchLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuDarkmodeSwitchLayout == null) {
        break missingId;
      }
      id = R.id.bottom_menu_darkmode_switch;
      SwitchCompat bottomMenuDarkmodeSwitch = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuDarkmodeSwitch == null) {
        break missingId;
      }
      id = R.id.bottom_menu_guide_end_layout;
      ConstraintLayout bottomMenuGuideEndLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuGuideEndLayout == null) {
        break missingId;
      }
      id = R.id.bottom_menu_guide_end;
      KNTextView bottomMenuGuideEnd = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuGuideEnd == null) {
        break missingId;
      }
      id = R.id.bottom_menu_end;
      View bottomMenuEnd = ViewBindings.findChildViewById(rootView, id);
      if (bottomMenuEnd == null) {
        break missingId;
      }
      // The root is cast to ConstraintLayout only after all lookups succeed, so a wrong root type
      // is reported as a ClassCastException even when every child is present.
      return new BottomMenuBinding((ConstraintLayout) rootView, bottomMenuBg, bottomMenuMainLayer, bottomMenuFocus, bottomMenuStart, bottomMenuScroll, bottomMenuMidLayout, bottomMenuItems, bottomMenuMidCustom, bottomMenuGuideSndLayout, bottomMenuGuideSndTxt, bottomMenuGuideVolumDown, bottomMenuGuideVolumVolumeSeekBar, bottomMenuGuideVolumUp, bottomMenuMidHLine1, bottomMenuPhoneSndLayout, bottomMenuPhoneSndTxt, bottomMenuPhoneVolumDown, bottomMenuPhoneVolumeSeekBar, bottomMenuPhoneVolumUp, bottomMenuMidHLine2, bottomMenuDarkmodeLayout, bottomMenuDarkmodeText, bottomMenuDarkmodeSwitchLayout, bottomMenuDarkmodeSwitch, bottomMenuGuideEndLayout, bottomMenuGuideEnd, bottomMenuEnd);
    }
    // getResourceName yields the package:type/entry form, so a missing bottom_menu_end gives a
    // message ending in id/bottom_menu_end.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
