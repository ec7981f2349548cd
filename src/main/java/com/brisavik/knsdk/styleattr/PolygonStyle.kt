/*
 * Style of a polygon layer: its fill colour, whether it is filled at all, and its outline (colour,
 * width and the unit of the width: metres on the map or dip on screen).
 */
package com.brisavik.knsdk.styleattr

import com.brisavik.knsdk.map.knmapstyler.style.styleattr.KNDimensionType

class PolygonStyle(
    val fillColor: FloatArray,
    val filled: Boolean = true,
    val hasOutline: Boolean = false,
    val outlineColor: FloatArray = fillColor,
    val outlineWidth: Float = 0f,
    val widthType: KNDimensionType = KNDimensionType.PIXEL,
)
