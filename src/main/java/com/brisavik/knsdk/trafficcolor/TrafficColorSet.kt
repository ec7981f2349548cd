/*
 * The route colours a TrafficColorPicker reads: a KNRouteColor, with unknown links as "other" and
 * the route line as "other line", and the picker that reads them.
 */
package com.brisavik.knsdk.trafficcolor

import com.brisavik.knsdk.common.util.TrafficColorPicker
import com.brisavik.knsdk.map.knmapview.options.KNRouteColor

/**
 * Holds no colours of its own: every property below is a getter that reads the wrapped
 * KNRouteColor on each access.
 */
class TrafficColorSet(private val config: KNRouteColor) {
    /**
     * Built only on first access and then reused, so one set has one picker; the picker gets this
     * set, not the KNRouteColor itself.
     */
    val picker: TrafficColorPicker by lazy { TrafficColorPicker(this) }

    fun colorConfig(): KNRouteColor = config

    /**
     * Each traffic state has four entries: a day and a night colour, each with its own border
     * colour.
     */
    val heavyTrafficDay: FloatArray get() = config.heavyTrafficDay
    val heavyTrafficDayBorder: FloatArray get() = config.heavyTrafficDayBorder
    val heavyTrafficNight: FloatArray get() = config.heavyTrafficNight
    val heavyTrafficNightBorder: FloatArray get() = config.heavyTrafficNightBorder
    val congestedTrafficDay: FloatArray get() = config.congestedTrafficDay
    val congestedTrafficDayBorder: FloatArray get() = config.congestedTrafficDayBorder
    val congestedTrafficNight: FloatArray get() = config.congestedTrafficNight
    val congestedTrafficNightBorder: FloatArray get() = config.congestedTrafficNightBorder
    val lightTrafficDay: FloatArray get() = config.lightTrafficDay
    val lightTrafficDayBorder: FloatArray get() = config.lightTrafficDayBorder
    val lightTrafficNight: FloatArray get() = config.lightTrafficNight
    val lightTrafficNightBorder: FloatArray get() = config.lightTrafficNightBorder
    val smoothTrafficDay: FloatArray get() = config.smoothTrafficDay
    val smoothTrafficDayBorder: FloatArray get() = config.smoothTrafficDayBorder
    val smoothTrafficNight: FloatArray get() = config.smoothTrafficNight
    val smoothTrafficNightBorder: FloatArray get() = config.smoothTrafficNightBorder
    val driveRouteLineDay: FloatArray get() = config.driveRouteLineDay
    val driveRouteLineDayBorder: FloatArray get() = config.driveRouteLineDayBorder
    val driveRouteLineNight: FloatArray get() = config.driveRouteLineNight
    val driveRouteLineNightBorder: FloatArray get() = config.driveRouteLineNightBorder
    val blockedTrafficDay: FloatArray get() = config.blockedTrafficDay
    val blockedTrafficDayBorder: FloatArray get() = config.blockedTrafficDayBorder
    val blockedTrafficNight: FloatArray get() = config.blockedTrafficNight
    val blockedTrafficNightBorder: FloatArray get() = config.blockedTrafficNightBorder
    /**
     * The "other" entries are the configuration's unknown-traffic colours, so links with no known
     * traffic state are coloured through these names.
     */
    val otherDay: FloatArray get() = config.unknownTrafficDay
    val otherDayBorder: FloatArray get() = config.unknownTrafficDayBorder
    val otherNight: FloatArray get() = config.unknownTrafficNight
    val otherNightBorder: FloatArray get() = config.unknownTrafficNightBorder
    /**
     * These read the same drive-route-line entries as driveRouteLineDay and the three after it, so
     * both sets of names always give the same colours; changing one set means changing both.
     */
    val otherLineDay: FloatArray get() = config.driveRouteLineDay
    val otherLineDayBorder: FloatArray get() = config.driveRouteLineDayBorder
    val otherLineNight: FloatArray get() = config.driveRouteLineNight
    val otherLineNightBorder: FloatArray get() = config.driveRouteLineNightBorder
}
