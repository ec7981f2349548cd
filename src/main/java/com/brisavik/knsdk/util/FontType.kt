/*
 * An integer rectangle (left, top, right, bottom) in atlas pixels; BitmapAtlas keeps one per
 * packed bitmap and dumps them with the atlas, so it is Serializable. A label text's region also
 * keeps the text and the font scale, so a label laid out again at that scale reuses it.
 */
package com.brisavik.knsdk.util

import java.io.Serializable

data class FontType(val left: Int = 0, val top: Int = 0, val right: Int = 0, val bottom: Int = 0) : Serializable {
    /** For a packed label bitmap: the text it shows and the font scale it was drawn at. */
    var text: String = ""
    var scale: Float = 1f

    fun width(): Int = right - left

    fun height(): Int = bottom - top
}
