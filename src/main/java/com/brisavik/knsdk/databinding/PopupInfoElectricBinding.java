/*
 * Holds typed references to the views of the view_popup_info_electric layout. inflate adds the inflated root to
 * the parent; bind looks up each required child and throws, naming the first missing id.
 */
package com.brisavik.knsdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import com.brisavik.knsdk.R;
import com.brisavik.knsdk.ui.view.KNTextView;

/**
 * Each field is set once by the constructor and holds the view found under the matching id, so an
 * instance made by bind has every one of its sixteen children present and none of the fields is
 * null.
 */
public final class PopupInfoElectricBinding implements ViewBinding {
  /**
   * The layout's own root: bind casts the view it was given to ConstraintLayout, so a root of
   * another type fails there with a ClassCastException before the constructor runs.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView popupInfoElectricIcon;

  @NonNull
  public final KNTextView popupInfoElectricTitle;

  @NonNull
  public final KNTextView popupInfoElectricDist;

  @NonNull
  public final KNTextView popupInfoElectricAddress;

  /**
   * The three charge rows follow one pattern, a LinearLayout row plus an icon and a list text, and
   * each of these is looked up by its own id rather than reached through its row.
   */
  @NonNull
  public final LinearLayout popupInfoElectricCharge1;

  @NonNull
  public final AppCompatImageView popupInfoElectricCharge1Icon;

  @NonNull
  public final KNTextView popupInfoElectricCharge1List;

  @NonNull
  public final LinearLayout popupInfoElectricCharge2;

  @NonNull
  public final AppCompatImageView popupInfoElectricCharge2Icon;

  @NonNull
  public final KNTextView popupInfoElectricCharge2List;

  @NonNull
  public final LinearLayout popupInfoElectricCharge3;

  @NonNull
  public final AppCompatImageView popupInfoElectricCharge3Icon;

  @NonNull
  public final KNTextView popupInfoElectricCharge3List;

  /**
   * Container of the two button texts below it; since every lookup searches by id under the root,
   * the button fields are found whether or not this layout is their direct parent.
   */
  @NonNull
  public final ConstraintLayout popupInfoElectricBtnConstraintLayout;

  @NonNull
  public final KNTextView popupInfoElectricBtnAddVia;

  @NonNull
  public final KNTextView popupInfoElectricBtnClose;

  /**
   * Stores the references exactly as given, without looking anything up or checking them; bind
   * passes its sixteen found views in this parameter order, so a change to the field list must
   * change both together.
   */
  public PopupInfoElectricBinding(@NonNull ConstraintLayout rootView, @NonNull AppCompatImageView popupInfoElectricIcon, @NonNull KNTextView popupInfoElectricTitle, @NonNull KNTextView popupInfoElectricDist, @NonNull KNTextView popupInfoElectricAddress, @NonNull LinearLayout popupInfoElectricCharge1, @NonNull AppCompatImageView popupInfoElectricCharge1Icon, @NonNull KNTextView popupInfoElectricCharge1List, @NonNull LinearLayout popupInfoElectricCharge2, @NonNull AppCompatImageView popupInfoElectricCharge2Icon, @NonNull KNTextView popupInfoElectricCharge2List, @NonNull LinearLayout popupInfoElectricCharge3, @NonNull AppCompatImageView popupInfoElectricCharge3Icon, @NonNull KNTextView popupInfoElectricCharge3List, @NonNull ConstraintLayout popupInfoElectricBtnConstraintLayout, @NonNull KNTextView popupInfoElectricBtnAddVia, @NonNull KNTextView popupInfoElectricBtnClose) {
    this.rootView = rootView;
    this.popupInfoElectricIcon = popupInfoElectricIcon;
    this.popupInfoElectricTitle = popupInfoElectricTitle;
    this.popupInfoElectricDist = popupInfoElectricDist;
    this.popupInfoElectricAddress = popupInfoElectricAddress;
    this.popupInfoElectricCharge1 = popupInfoElectricCharge1;
    this.popupInfoElectricCharge1Icon = popupInfoElectricCharge1Icon;
    this.popupInfoElectricCharge1List = popupInfoElectricCharge1List;
    this.popupInfoElectricCharge2 = popupInfoElectricCharge2;
    this.popupInfoElectricCharge2Icon = popupInfoElectricCharge2Icon;
    this.popupInfoElectricCharge2List = popupInfoElectricCharge2List;
    this.popupInfoElectricCharge3 = popupInfoElectricCharge3;
    this.popupInfoElectricCharge3Icon = popupInfoElectricCharge3Icon;
    this.popupInfoElectricCharge3List = popupInfoElectricCharge3List;
    this.popupInfoElectricBtnConstraintLayout = popupInfoElectricBtnConstraintLayout;
    this.popupInfoElectricBtnAddVia = popupInfoElectricBtnAddVia;
    this.popupInfoElectricBtnClose = popupInfoElectricBtnClose;
  }

  @Override
  @NonNull
  public View getRoot() {
    // Returns the same root that bind received, so callers show, hide or remove this view, not the
    // parent that inflate added it to.
    return rootView;
  }

  @NonNull
  public static PopupInfoElectricBinding inflate(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
    // Inflating with attachToRoot false makes the call return the layout's own root rather than
    // parent, which is what bind needs; parent still supplies the layout params the root is given.
    View root = inflater.inflate(R.layout.view_popup_info_electric, parent, false);
    // The root is attached here instead, as the last child of parent, so each call to inflate adds
    // another copy of the popup.
    parent.addView(root);
    // addView has already run, so if bind throws for a missing child the inflated root stays
    // attached to parent.
    return bind(root);
  }

  @NonNull
  public static PopupInfoElectricBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress; when a check breaks out of the block, it still names
    // the view that was not found, and the code after the block turns it into the message.
    int id;
    // Labelled block: any break skips the constructor call and lands at the throw, so the first
    // missing child stops all remaining lookups.
    missingId: {
      id = R.id.popup_info_electric_icon;
      // findChildViewById searches the views below the root, not the root itself; its result is
      // cast to the declared type, so a view of another class under this id throws a
      // ClassCastException instead of being reported as missing.
      AppCompatImageView popupInfoElectricIcon = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoElectricIcon == null) {
        break missingId;
      }
      id = R.id.popup_info_electric_title;
      KNTextView popupInfoElectricTitle = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoElectricTitle == null) {
        break missingId;
      }
      id = R.id.popup_info_electric_dist;
      KNTextView popupInfoElectricDist = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoElectricDist == null) {
        break missingId;
      }
      id = R.id.popup_info_electric_address;
      KNTextView popupInfoElectricAddress = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoElectricAddress == null) {
        break missingId;
      }
      id = R.id.popup_info_electric_charge_1;
      LinearLayout popupInfoElectricCharge1 = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoElectricCharge1 == null) {
        break missingId;
      }
      id = R.id.popup_info_electric_charge_1_icon;
      AppCompatImageView popupInfoElectricCharge1Icon = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoElectricCharge1Icon == null) {
        break missingId;
      }
      id = R.id.popup_info_electric_charge_1_list;
      KNTextView popupInfoElectricCharge1List = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoElectricCharge1List == null) {
        break missingId;
      }
      id = R.id.popup_info_electric_charge_2;
      LinearLayout popupInfoElectricCharge2 = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoElectricCharge2 == null) {
        break missingId;
      }
      // Example: if charge_2_icon is absent, the eight lookups before it succeed, id is left at
      // popup_info_electric_charge_2_icon, the break jumps to the throw, and the seven later ids
      // are never checked.
      id = R.id.popup_info_electric_charge_2_icon;
      AppCompatImageView popupInfoElectricCharge2Icon = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoElectricCharge2Icon == null) {
        break missingId;
      }
      id = R.id.popup_info_electric_charge_2_list;
      KNTextView popupInfoElectricCharge2List = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoElectricCharge2List == null) {
        break missingId;
      }
      id = R.id.popup_info_electric_charge_3;
      LinearLayout popupInfoElectricCharge3 = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoElectricCharge3 == null) {
        break missingId;
      }
      id = R.id.popup_info_electric_charge_3_icon;
      AppCompatImageView popupInfoElectricCharge3Icon = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoElectricCharge3Icon == null) {
        break missingId;
      }
      id = R.id.popup_info_electric_charge_3_list;
      KNTextView popupInfoElectricCharge3List = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoElectricCharge3List == null) {
        break missingId;
      }
      id = R.id.popup_info_electric_btn_constraint_layout;
      ConstraintLayout popupInfoElectricBtnConstraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoElectricBtnConstraintLayout == null) {
        break missingId;
      }
      id = R.id.popup_info_electric_btn_add_via;
      KNTextView popupInfoElectricBtnAddVia = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoElectricBtnAddVia == null) {
        break missingId;
      }
      id = R.id.popup_info_electric_btn_close;
      KNTextView popupInfoElectricBtnClose = ViewBindings.findChildViewById(rootView, id);
      if (popupInfoElectricBtnClose == null) {
        break missingId;
      }
      // Reached only when all sixteen lookups returned a view; the arguments follow the
      // constructor's parameter order.
      return new PopupInfoElectricBinding((ConstraintLayout) rootView, popupInfoElectricIcon, popupInfoElectricTitle, popupInfoElectricDist, popupInfoElectricAddress, popupInfoElectricCharge1, popupInfoElectricCharge1Icon, popupInfoElectricCharge1List, popupInfoElectricCharge2, popupInfoElectricCharge2Icon, popupInfoElectricCharge2List, popupInfoElectricCharge3, popupInfoElectricCharge3Icon, popupInfoElectricCharge3List, popupInfoElectricBtnConstraintLayout, popupInfoElectricBtnAddVia, popupInfoElectricBtnClose);
    }
    // getResourceName gives the full name of the id in package:type/entry form, for example ending
    // in id/popup_info_electric_dist when the distance text is the first view missing.
    String missingId = rootView.getResources().getResourceName(id);
    // The caller gets this NullPointerException and no partial binding; the message is the fixed
    // prefix followed by that full resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
