/*
 * The map view's POI settings: whether POIs show and answer taps, which taps are reported and to
 * which listener, and whether POI labels turn with the map. The map view hands them to its control
 * manager, which follows changes through a PropertyChangeListener.
 */
package com.brisavik.knsdk.map.knmapview.idl

import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.map.knmapview.KNMapView

class KNMapPOIProperties {

    interface PropertyChangeListener {
        fun onRotateEnabledChanged(useRotateEnabled: Boolean)
    }

    /** Hears taps on a POI: its id, its names and its coordinate. */
    interface EventListener {
        fun onSingleTapped(mapView: KNMapView?, poiId: Long, poiName: Array<String>?, coordinate: FloatPoint)
        fun onDoubleTapped(mapView: KNMapView?, poiId: Long, poiName: Array<String>?, coordinate: FloatPoint)
        fun onLongPressed(mapView: KNMapView?, poiId: Long, poiName: Array<String>?, coordinate: FloatPoint)
    }

    private val listeners = ArrayList<PropertyChangeListener>()

    var isVisible = true
    var useSingleTapped = true
    var useDoubleTapped = true
    var useLongPressed = true
    var eventListener: EventListener? = null

    var useRotateEnabled = true
        set(value) {
            if (field == value) return
            field = value
            listeners.toList().forEach { it.onRotateEnabledChanged(value) }
        }

    fun addStateChangeListener(listener: PropertyChangeListener) {
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeStateChangeListener(listener: PropertyChangeListener) {
        listeners.remove(listener)
    }
}
