package com.brisavik.knsdk.map.knmapview.idl

/**
 * Told by a route theme when one of its colour groups, colours, route sizes or the visibility of
 * its route or route-guidance arrow changes.
 */
interface KNRouteThemeStateObserver {
    fun colorGroupUpdate(themeId: Int, type: Int)
    fun colorUpdate(themeId: Int, type: Int, color: Int)
    fun routeSizeUpdate(themeId: Int, isMain: Boolean)
    fun isRgArrowVisibleChange(themeId: Int, isRgArrowChange: Boolean)
    fun isRouteVisibleChange(themeId: Int, isRouteVisibleChange: Boolean)
}
