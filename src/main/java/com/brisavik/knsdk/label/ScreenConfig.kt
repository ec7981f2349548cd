/*
 * Screen size the renderer falls back to while its view has not been measured yet: the width in
 * pixels and the height in dp (callers multiply it by their dp scale), and whether the map is drawn
 * at a scaled zoom.
 */
package com.brisavik.knsdk.label

import android.content.res.Resources

object ScreenConfig {
    private val metrics get() = Resources.getSystem().displayMetrics

    @JvmStatic
    val width: Float
        get() = metrics.widthPixels.toFloat()

    @JvmStatic
    val height: Float
        get() = metrics.heightPixels / metrics.density

    @JvmStatic
    var isScaled: Boolean = false
}
