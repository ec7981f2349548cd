/*
 * The colours of a route line (or, with isStroke, of its border) for each traffic state. A change
 * to one colour is told to the theme (knEntityObserver) and to the screen showing it
 * (knRouteThemeStateObserver) with its GLToColor slot. The defaults are the day traffic colours.
 */
package com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.entity

import com.brisavik.knsdk.map.knmapview.idl.KNRouteThemeStateObserver
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme.BaseColor
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.entity.idl.KNColorEntityStateObserver

class KNRouteColors(internal var themeId: Int = 0, internal var isStroke: Boolean = false) {
    internal var knEntityObserver: KNColorEntityStateObserver? = null
    internal var knRouteThemeStateObserver: KNRouteThemeStateObserver? = null

    var trafficJamVeryHeavy: Int = BaseColor.parseColor(if (isStroke) BaseColor.TRAFFIC_JAM_VERY_HIGH_DAY_BORDER else BaseColor.TRAFFIC_JAM_VERY_HIGH_DAY)
        set(value) { field = value; changed(1, value) }
    var trafficJamHeavy: Int = BaseColor.parseColor(if (isStroke) BaseColor.TRAFFIC_JAM_HIGH_DAY_BORDER else BaseColor.TRAFFIC_JAM_HIGH_DAY)
        set(value) { field = value; changed(2, value) }
    var trafficJamModerate: Int = BaseColor.parseColor(if (isStroke) BaseColor.TRAFFIC_JAM_MODERATE_DAY_BORDER else BaseColor.TRAFFIC_JAM_MODERATE_DAY)
        set(value) { field = value; changed(3, value) }
    var normal: Int = BaseColor.parseColor(if (isStroke) BaseColor.TRAFFIC_JAM_LOW_DAY_BORDER else BaseColor.TRAFFIC_JAM_LOW_DAY)
        set(value) { field = value; changed(4, value) }
    var unknown: Int = BaseColor.parseColor(if (isStroke) BaseColor.TRAFFIC_JAM_UNKNOWN_DAY_BORDER else BaseColor.TRAFFIC_JAM_UNKNOWN_DAY)
        set(value) { field = value; changed(0, value) }
    var blocked: Int = BaseColor.parseColor(if (isStroke) BaseColor.FORBIDDEN_ROAD_DAY_BORDER else BaseColor.FORBIDDEN_ROAD_DAY)
        set(value) { field = value; changed(5, value) }

    private fun changed(trafficType: Int, color: Int) {
        val type = KNMapRouteTheme.GLToColor.matchedType(trafficType, isStroke)
        knEntityObserver?.update(themeId, type, color)
        knRouteThemeStateObserver?.colorUpdate(themeId, type, color)
    }
}
