/*
 * The view's top and bottom edges projected onto the map: the two corners of each edge and the
 * whole-unit x and y ranges they span.
 */
package com.brisavik.knsdk.maprender

import com.brisavik.knsdk.common.util.FloatPoint
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

class ScreenBounds {
    val topCorners: Array<FloatPoint> = arrayOf(FloatPoint(), FloatPoint())
    val bottomCorners: Array<FloatPoint> = arrayOf(FloatPoint(), FloatPoint())

    var topXRange: IntArray = IntArray(2)
    var topYRange: IntArray = IntArray(2)
    var bottomXRange: IntArray = IntArray(2)
    var bottomYRange: IntArray = IntArray(2)

    object CoupleEncodeOrDecode {
        /** The whole units covering a and b: floor of the smaller, ceil of the larger. */
        @JvmStatic
        fun range(a: Float, b: Float): IntArray = intArrayOf(floor(min(a, b)).toInt(), ceil(max(a, b)).toInt())
    }
}
