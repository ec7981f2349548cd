/*
 * Style of a line layer: colour and width, and an optional outline drawn under the line, each
 * width in metres on the map or dip on screen.
 */
package com.brisavik.knsdk.style

import com.brisavik.knsdk.map.knmapstyler.style.styleattr.KNDimensionType

class LineStyle(
    val color: FloatArray,
    val width: Float,
    val widthType: KNDimensionType = KNDimensionType.PIXEL,
    val hasOutline: Boolean = false,
    val outlineColor: FloatArray = color,
    val outlineWidth: Float = 0f,
    val outlineType: KNDimensionType = widthType,
)
