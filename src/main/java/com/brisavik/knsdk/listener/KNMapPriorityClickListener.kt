package com.brisavik.knsdk.listener

import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.map.knmapview.KNMapView
import com.brisavik.knsdk.map.knmapview.TouchType
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapMarker
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapUserLocation
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute

/**
 * Gathers the hits of one touch (a marker, the user location, a POI, a route line, the plain map)
 * so that only the first target in priority order gets the touch.
 */
interface KNMapPriorityClickListener {
    fun onMarkerClick(mapView: KNMapView?, marker: KNMapMarker?, callType: Int)

    fun onUserLocationClick(mapView: KNMapView?, location: KNMapUserLocation?)

    fun onPoiClick(poiId: Long, poiName: Array<String>?, coordinate: FloatPoint)

    fun onRouteClick(route: KNRoute, index: Int)

    fun onMapTouch(mapView: KNMapView?, screenPoint: IntPoint, coordinate: FloatPoint, touchType: TouchType)
}
