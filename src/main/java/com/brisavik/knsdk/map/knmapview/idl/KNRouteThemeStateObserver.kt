package com.brisavik.knsdk.map.knmapview.idl

/** Told by a route theme when one of its colour groups, colours or route sizes changes. */
interface KNRouteThemeStateObserver {
    fun colorGroupUpdate(themeId: Int, type: Int)
    fun colorUpdate(themeId: Int, type: Int, color: Int)
    fun routeSizeUpdate(themeId: Int, isMain: Boolean)
}
