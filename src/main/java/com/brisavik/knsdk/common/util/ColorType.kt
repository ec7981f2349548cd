/*
 * A route colour request: the traffic case (a link's KNTrafficState value; alternative routes and
 * other states fall to the "other" case), night or day, and fill or border.
 */
package com.brisavik.knsdk.common.util

import com.brisavik.knsdk.KNTrafficState

class ColorType private constructor(private val caseType: Int, private val night: Boolean, private val drawType: DrawLineType) {
    fun getCaseType(): Int = caseType

    fun isNight(): Boolean = night

    fun getDrawType(): DrawLineType = drawType

    companion object {
        private const val CASE_OTHER = -1
        val COLOR_HEAVY_TRAFFIC = ColorType(KNTrafficState.KNTrafficState_Red.value, false, DrawLineType.FILL_COLOR)
        val COLOR_CONGESTED_TRAFFIC = ColorType(KNTrafficState.KNTrafficState_Orange.value, false, DrawLineType.FILL_COLOR)
        val COLOR_LIGHT_TRAFFIC = ColorType(KNTrafficState.KNTrafficState_Yellow.value, false, DrawLineType.FILL_COLOR)
        val COLOR_SMOOTH_TRAFFIC = ColorType(KNTrafficState.KNTrafficState_Blue.value, false, DrawLineType.FILL_COLOR)
        private val trafficCases = listOf(COLOR_HEAVY_TRAFFIC, COLOR_CONGESTED_TRAFFIC, COLOR_LIGHT_TRAFFIC, COLOR_SMOOTH_TRAFFIC).map { it.caseType }

        fun resolve(trafficState: Int, drawType: DrawLineType, isNight: Boolean, isAlternative: Boolean): ColorType =
            ColorType(if (!isAlternative && trafficState in trafficCases) trafficState else CASE_OTHER, isNight, drawType)
    }
}
