/*
 * Told by a route colour entity (KNRouteColors, KNAlterRouteInfo) that one of its colours changed:
 * the theme it belongs to, the GLToColor slot and the new ARGB colour.
 */
package com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.entity.idl

interface KNColorEntityStateObserver {
    fun update(themeId: Int, type: Int, colorInt: Int)
}
