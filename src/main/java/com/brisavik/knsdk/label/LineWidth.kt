/*
 * Converts a style line width to pixels, treating the value either as meters or as
 * density-independent pixels multiplied by scale, and never returns less than minWidth.
 */
package com.brisavik.knsdk.label

import com.brisavik.knsdk.actor.DipConverter
import com.brisavik.knsdk.map.knmapstyler.style.styleattr.KNDimensionType
import kotlin.math.max

class LineWidth {

    companion object {
        /**
         * minWidth is shared by every caller, so changing it alters all later results.
         */
        var minWidth = 1.0f
        @JvmStatic
        fun compute(dipUtils: DipConverter, scale: Float, lineType: KNDimensionType, value: Float): Float {
            return when(lineType) {
                KNDimensionType.METER -> {
                    return max(dipUtils.meterToPx(meter = value), minWidth)
                }
                else -> {
                    return max(dipUtils.dipToPx(dip = value * scale), minWidth)
                }
            }
        }
    }
}
