/*
 * An integer rectangle (left, top, right, bottom) in atlas pixels; BitmapAtlas keeps one per
 * packed bitmap and dumps them with the atlas, so it is Serializable.
 */
package com.brisavik.knsdk.util

import java.io.Serializable

data class FontType(val left: Int = 0, val top: Int = 0, val right: Int = 0, val bottom: Int = 0) : Serializable {
    fun width(): Int = right - left

    fun height(): Int = bottom - top
}
