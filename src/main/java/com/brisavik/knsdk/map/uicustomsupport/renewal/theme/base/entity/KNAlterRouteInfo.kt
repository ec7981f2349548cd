/*
 * The colours and widths of an alternative route: its line and its border. A change is told to the theme
 * (knEntityObserver) and to the screen showing it (knRouteThemeStateObserver) with its GLToColor
 * slot. The defaults are the day colours.
 */
package com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.entity

import com.brisavik.knsdk.map.knmapview.idl.KNRouteThemeStateObserver
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme.BaseColor
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme.GLToColor
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.entity.idl.KNColorEntityStateObserver

class KNAlterRouteInfo(internal var themeId: Int = 0) {
    internal var knEntityObserver: KNColorEntityStateObserver? = null
    internal var knRouteThemeStateObserver: KNRouteThemeStateObserver? = null

    var lineColor: Int = BaseColor.parseColor(BaseColor.ALTERNATIVE_ROUTE_DAY)
        set(value) { field = value; changed(GLToColor.ALTER, value) }
    var strokeColor: Int = BaseColor.parseColor(BaseColor.ALTERNATIVE_ROUTE_DAY_BORDER)
        set(value) { field = value; changed(GLToColor.ALTER_STROKE, value) }

    /** Widths of the alternative route's line and border (-1: the renderer's own); a change is told as routeSizeUpdate(themeId, false). */
    var lineWidth: Float = -1f
        set(value) { if (field == value) return; field = value; knRouteThemeStateObserver?.routeSizeUpdate(themeId, false) }
    var strokeWidth: Float = -1f
        set(value) { if (field == value) return; field = value; knRouteThemeStateObserver?.routeSizeUpdate(themeId, false) }

    private fun changed(type: Int, color: Int) {
        knEntityObserver?.update(themeId, type, color)
        knRouteThemeStateObserver?.colorUpdate(themeId, type, color)
    }
}
