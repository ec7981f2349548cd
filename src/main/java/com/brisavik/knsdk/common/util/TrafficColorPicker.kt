/*
 * Resolves a traffic or route color, as a FloatArray, from the TrafficColorSet passed in. getColor
 * reads the case type, night flag and draw type from a ColorType and hands them to one of the
 * OnColorPicker overrides. Each override picks one manager property by day or night and by fill or
 * border. The flag arrives as aDayMode, but getColor passes type.isNight() there, so true selects
 * the Night property and false the Day one. The picker keeps no color state of its own, and each
 * call reads the manager afresh.
 */
package com.brisavik.knsdk.common.util

import com.brisavik.knsdk.trafficcolor.TrafficColorSet

class TrafficColorPicker(
        private val manager: TrafficColorSet
) : OnColorPicker {

    /**
     * Reads each colorConfig() entry once, in a fixed order, at construction. The values are not
     * stored, and the lookups below go through the manager's own properties.
     */
    init {
        manager.colorConfig().heavyTrafficDay
        manager.colorConfig().heavyTrafficDayBorder
        manager.colorConfig().heavyTrafficNightBorder
        manager.colorConfig().heavyTrafficNight
        manager.colorConfig().congestedTrafficDay
        manager.colorConfig().congestedTrafficDayBorder
        manager.colorConfig().congestedTrafficNightBorder
        manager.colorConfig().congestedTrafficNight
        manager.colorConfig().lightTrafficDay
        manager.colorConfig().lightTrafficDayBorder
        manager.colorConfig().lightTrafficNightBorder
        manager.colorConfig().lightTrafficNight
        manager.colorConfig().smoothTrafficDay
        manager.colorConfig().smoothTrafficDayBorder
        manager.colorConfig().smoothTrafficNightBorder
        manager.colorConfig().smoothTrafficNight
        manager.colorConfig().driveRouteLineDay
        manager.colorConfig().driveRouteLineDayBorder
        manager.colorConfig().driveRouteLineNightBorder
        manager.colorConfig().driveRouteLineNight
        manager.colorConfig().unknownTrafficDay
        manager.colorConfig().unknownTrafficDayBorder
        manager.colorConfig().unknownTrafficNightBorder
        manager.colorConfig().unknownTrafficNight
        manager.colorConfig().blockedTrafficDay
        manager.colorConfig().blockedTrafficDayBorder
        manager.colorConfig().blockedTrafficNightBorder
        manager.colorConfig().blockedTrafficNight
        manager.colorConfig().alternativeDay
        manager.colorConfig().alternativeDayBorder
        manager.colorConfig().alternativeNightBorder
        manager.colorConfig().alternativeNight
    }

    /**
     * aIsDrawLine matters only in the fallback branch, where onOther uses it to choose between
     * line and non-line colors.
     */
    fun getColor(type: ColorType, aIsDrawLine: Boolean): FloatArray {
        var resultColor: FloatArray

        // Matches on the case type alone, so any ColorType whose getCaseType() equals that of
        // COLOR_HEAVY_TRAFFIC takes the heavy branch, whatever its night flag or draw type.
        when (type.getCaseType()) {
            ColorType.COLOR_HEAVY_TRAFFIC.getCaseType() -> {
                resultColor = onHeavyTraffic(type.isNight(), type.getDrawType())
            }

            ColorType.COLOR_CONGESTED_TRAFFIC.getCaseType() -> {
                resultColor = onCongestedTraffic(type.isNight(), type.getDrawType())
            }

            ColorType.COLOR_LIGHT_TRAFFIC.getCaseType() -> {
                resultColor = onLightTraffic(type.isNight(), type.getDrawType())
            }

            ColorType.COLOR_SMOOTH_TRAFFIC.getCaseType() -> {
                resultColor = onSmoothTraffic(type.isNight(), type.getDrawType())
            }

            else -> {
                // Every case type other than the four traffic levels goes to onOther.
                // onBlockedTraffic and onDriveRouteLineColor are not called from this method.
                resultColor = onOther(type.isNight(), type.getDrawType(), aIsDrawLine)
            }
        }

        return resultColor
    }

    /**
     * Example: aDayMode true with BORDER_COLOR returns blockedTrafficNightBorder, while false with
     * FILL_COLOR returns blockedTrafficDay.
     */
    override fun onBlockedTraffic(aDayMode: Boolean, drawType: DrawLineType): FloatArray {
        return when (drawType) {
            DrawLineType.FILL_COLOR -> { // 선의 안쪽 채움 컬러
                if(!aDayMode) manager.blockedTrafficDay else manager.blockedTrafficNight

            }
            DrawLineType.BORDER_COLOR -> { // 선의 라인 컬러
                if(!aDayMode) manager.blockedTrafficDayBorder else manager.blockedTrafficNightBorder
            }
            else -> {
                // Any draw type other than fill or border falls back to the same day/night fill
                // pair as the FILL_COLOR branch.
                if(!aDayMode) manager.blockedTrafficDay else manager.blockedTrafficNight
            }
        }
    }

    override fun onCongestedTraffic(aDayMode: Boolean, drawType: DrawLineType): FloatArray {
        return when (drawType) {
            DrawLineType.FILL_COLOR -> { // 선의 안쪽 채움 컬러
                if(!aDayMode) manager.congestedTrafficDay else manager.congestedTrafficNight
            }
            DrawLineType.BORDER_COLOR -> { // 선의 라인 컬러
                if(!aDayMode) manager.congestedTrafficDayBorder else manager.congestedTrafficNightBorder
            }
            else -> {
                if(!aDayMode) manager.congestedTrafficDay else manager.congestedTrafficNight
            }
        }
    }

    /**
     * Applies the same day/night and fill/border choice as the traffic levels, this time to the
     * manager's driveRouteLine properties.
     */
    override fun onDriveRouteLineColor(aDayMode: Boolean, drawType: DrawLineType): FloatArray {
        return when (drawType) {
            DrawLineType.FILL_COLOR -> { // 선의 안쪽 채움 컬러
                if(!aDayMode) manager.driveRouteLineDay else manager.driveRouteLineNight
            }
            DrawLineType.BORDER_COLOR -> { // 선의 라인 컬러
                if(!aDayMode) manager.driveRouteLineDayBorder else manager.driveRouteLineNightBorder
            }
            else -> {
                if(!aDayMode) manager.driveRouteLineDay else manager.driveRouteLineNight
            }
        }
    }

    /**
     * getColor calls this for the heavy case, where aDayMode true gives heavyTrafficNight or
     * heavyTrafficNightBorder.
     */
    override fun onHeavyTraffic(aDayMode: Boolean, drawType: DrawLineType): FloatArray {
        return when (drawType) {
            DrawLineType.FILL_COLOR -> { // 선의 안쪽 채움 컬러
                if(!aDayMode) manager.heavyTrafficDay else manager.heavyTrafficNight
            }
            DrawLineType.BORDER_COLOR -> { // 선의 라인 컬러
                if(!aDayMode) manager.heavyTrafficDayBorder else manager.heavyTrafficNightBorder
            }
            else -> {
                if(!aDayMode) manager.heavyTrafficDay else manager.heavyTrafficNight
            }
        }
    }

    override fun onLightTraffic(aDayMode: Boolean, drawType: DrawLineType): FloatArray {
        return when (drawType) {
            DrawLineType.FILL_COLOR -> { // 선의 안쪽 채움 컬러
                if(!aDayMode) manager.lightTrafficDay else manager.lightTrafficNight
            }
            DrawLineType.BORDER_COLOR -> { // 선의 라인 컬러
                if(!aDayMode) manager.lightTrafficDayBorder else manager.lightTrafficNightBorder
            }
            else -> {
                if(!aDayMode) manager.lightTrafficDay else manager.lightTrafficNight
            }
        }
    }

    /**
     * Picks from two families: the otherLine properties when aIsDrawLine is true, and the plain
     * other properties otherwise. Within that family it then chooses day or night and fill or
     * border, for eight possible results.
     */
    override fun onOther(aDayMode: Boolean, drawType: DrawLineType, aIsDrawLine: Boolean): FloatArray {
        return when (drawType) {
            DrawLineType.FILL_COLOR -> { // 선의 안쪽 채움 컬러
                if(aIsDrawLine) {
                    if(!aDayMode) manager.otherLineDay else manager.otherLineNight
                } else {
                    if(!aDayMode) manager.otherDay else manager.otherNight
                }
            }
            DrawLineType.BORDER_COLOR -> { // 선의 라인 컬러
                if(aIsDrawLine) {
                    if(!aDayMode) manager.otherLineDayBorder else manager.otherLineNightBorder
                } else {
                    if(!aDayMode) manager.otherDayBorder else manager.otherNightBorder
                }
            }
            else -> {
                // Unlisted draw types reuse the fill choice while keeping the line/non-line split.
                if(aIsDrawLine) {
                    if(!aDayMode) manager.otherLineDay else manager.otherLineNight
                } else {
                    if(!aDayMode) manager.otherDay else manager.otherNight
                }
            }
        }
    }

    /**
     * Mirrors onHeavyTraffic using the smoothTraffic properties, and its else branch again returns
     * the fill pair.
     */
    override fun onSmoothTraffic(aDayMode: Boolean, drawType: DrawLineType): FloatArray {
        return when (drawType) {
            DrawLineType.FILL_COLOR -> { // 선의 안쪽 채움 컬러
                if(!aDayMode) manager.smoothTrafficDay else manager.smoothTrafficNight
            }
            DrawLineType.BORDER_COLOR -> { // 선의 라인 컬러
                if(!aDayMode) manager.smoothTrafficDayBorder else manager.smoothTrafficNightBorder
            }
            else -> {
                if(!aDayMode) manager.smoothTrafficDay else manager.smoothTrafficNight
            }
        }
    }
}
