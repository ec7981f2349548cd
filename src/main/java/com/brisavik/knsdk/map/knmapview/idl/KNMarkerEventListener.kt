package com.brisavik.knsdk.map.knmapview.idl

import com.brisavik.knsdk.map.knmapview.KNMapView
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapMarker

/** Hears taps on markers and their callout bubbles, and the end of a marker's animation. */
interface KNMarkerEventListener {
    fun onSingleTapped(mapView: KNMapView?, marker: KNMapMarker)
    fun onDoubleTapped(mapView: KNMapView?, marker: KNMapMarker)
    fun onLongPressed(mapView: KNMapView?, marker: KNMapMarker)
    fun onCalloutBubbleSelected(mapView: KNMapView?, marker: KNMapMarker)
    fun onMarkerAnimateEnded(mapView: KNMapView?, marker: KNMapMarker)
}
