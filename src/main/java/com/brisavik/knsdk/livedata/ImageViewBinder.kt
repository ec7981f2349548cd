/*
 * Extension functions that set an image view's picture and visibility from status codes, flags or
 * enum values. Highway icons are loaded by drawable name through loadDrawableBitmap and its shared
 * bitmap cache. The other icons use fixed drawable resource ids.
 */
package com.brisavik.knsdk.livedata

import android.graphics.Bitmap
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.brisavik.knsdk.R
import com.brisavik.knsdk.ui.data.KNElectricChargerStatus

/**
 * -1 hides the view. Codes 1 to 4 pick the numbered icon, and any other code, such as 0 or 7,
 * falls back to ic_highway_lpg_6.
 */
internal fun AppCompatImageView.setHighwayLpgIcon(type: Int) {
    visibility = if (type == -1) {
        View.GONE
    } else {
        val iconName =
            if (type == 1 || type == 2 || type == 3 || type == 4) "ic_highway_lpg_$type" else "ic_highway_lpg_6"

        setImageBitmap(context.loadDrawableBitmap(iconName))
        View.VISIBLE
    }
}

/**
 * Same scheme as the LPG icon but with codes 1 to 5; for example, type 9 loads ic_highway_oil_6
 * and -1 hides the view.
 */
internal fun AppCompatImageView.setHighwayOilIcon(type: Int) {
    visibility = if (type == -1) {
        View.GONE
    } else {
        val iconName =
            if (type == 1 || type == 2 || type == 3 || type == 4 || type == 5) "ic_highway_oil_$type" else "ic_highway_oil_6"

        setImageBitmap(context.loadDrawableBitmap(iconName))
        View.VISIBLE
    }
}

/**
 * Codes 0 and 2 share the accident drawable, while 4 and any unlisted code pass resource id 0;
 * visibility is never changed here.
 */
internal fun AppCompatImageView.setYugoIcon(type: Int) {
    setImageResource(
        when (type) {
            0 -> R.drawable.yugo_accident
            1 -> R.drawable.yugo_construction
            2 -> R.drawable.yugo_accident
            3 -> R.drawable.yugo_regulation
            5 -> R.drawable.yugo_weather
            else -> 0
        })
}

internal fun AppCompatImageView.setLowPriceVisible(visible: Boolean) {
    visibility = if (visible) {
        setImageBitmap(context.loadDrawableBitmap("ic_highway_low_price"))
        View.VISIBLE
    } else {
        View.GONE
    }
}

internal fun AppCompatImageView.setRepairVisible(visible: Boolean) {
    visibility = if (visible) {
        setImageBitmap(context.loadDrawableBitmap("ic_highway_repair"))
        View.VISIBLE
    } else {
        View.GONE
    }
}

/**
 * A null bitmap leaves the current image as it is rather than clearing it.
 */
internal fun AppCompatImageView.setImageBitmapIfPresent(bitmap: Bitmap?) {
    if (bitmap == null) return
    setImageBitmap(bitmap)
}

/**
 * A null status returns early and keeps the previous icon.
 */
internal fun AppCompatImageView.setElectricChargerIcon(status: KNElectricChargerStatus?) {
    if (status == null) return
    setImageResource(
        when (status) {
            KNElectricChargerStatus.UNUSED -> R.drawable.ic_popup_elect_1
            KNElectricChargerStatus.USED -> R.drawable.ic_popup_elect_2
            KNElectricChargerStatus.CAN_NOT -> R.drawable.ic_popup_elect_3
            KNElectricChargerStatus.UNKNOWN -> R.drawable.ic_popup_elect_4
        }
    )
}

/** The same bindings called as ImageViewBinder.setXxx(view, value). */
internal object ImageViewBinder {
    fun setYugoIcon(view: AppCompatImageView, type: Int) = view.setYugoIcon(type)
    fun setElectricChargerIcon(view: AppCompatImageView, status: KNElectricChargerStatus?) = view.setElectricChargerIcon(status)
}
