/*
 * The map view's route settings: the route theme, whether routes and their guidance arrows show,
 * whether the route is prepared, which taps on a route are reported and to which listener. The
 * map view hands them to its control manager, which follows changes through a
 * PropertyChangeListener.
 */
package com.brisavik.knsdk.map.knmapview.idl

import com.brisavik.knsdk.map.knmapview.KNMapView
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute

class KNMapRouteProperties(theme: KNMapRouteTheme = KNMapRouteTheme.driveDay()) {

    interface PropertyChangeListener {
        fun onVisibleRouteChanged(isVisible: Boolean)
        fun onVisibleRGArrowChanged(isVisibleArrow: Boolean)
        fun onPreparedChanged(isPrepared: Boolean)
        fun onThemeChanged(theme: KNMapRouteTheme)
    }

    /** Hears taps on a route: the route and its index among the routes shown. */
    interface EventListener {
        fun onSingleTapped(mapView: KNMapView?, route: KNRoute, index: Int)
        fun onDoubleTapped(mapView: KNMapView?, route: KNRoute, index: Int)
        fun onLongPressed(mapView: KNMapView?, route: KNRoute, index: Int)
    }

    private val listeners = ArrayList<PropertyChangeListener>()

    var isVisible = true
    var useSingleTapped = true
    var useDoubleTapped = true
    var useLongPressed = true
    var eventListener: EventListener? = null

    var theme: KNMapRouteTheme = theme
        set(value) {
            field = value
            listeners.toList().forEach { it.onThemeChanged(value) }
        }

    var isVisibleRoute = true
        set(value) {
            field = value
            listeners.toList().forEach { it.onVisibleRouteChanged(value) }
        }

    var isVisibleRGArrow = true
        set(value) {
            field = value
            listeners.toList().forEach { it.onVisibleRGArrowChanged(value) }
        }

    var isPrepared = false
        set(value) {
            field = value
            listeners.toList().forEach { it.onPreparedChanged(value) }
        }

    fun addStateChangeListener(listener: PropertyChangeListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeStateChangeListener(listener: PropertyChangeListener) {
        listeners.remove(listener)
    }
}
