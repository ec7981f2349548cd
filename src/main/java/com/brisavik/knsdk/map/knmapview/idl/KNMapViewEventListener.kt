package com.brisavik.knsdk.map.knmapview.idl

import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.map.knmapview.KNMapView
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCameraUpdate

/**
 * Hears touches on the plain map (screen point and map coordinate), the start and course of tilt
 * and bearing gestures, the end of panning, and camera animations.
 */
interface KNMapViewEventListener {
    fun onSingleTapped(mapView: KNMapView?, screenPoint: IntPoint, coordinate: FloatPoint)
    fun onDoubleTapped(mapView: KNMapView?, screenPoint: IntPoint, coordinate: FloatPoint)
    fun onLongPressed(mapView: KNMapView?, screenPoint: IntPoint, coordinate: FloatPoint)
    fun onPanningEnded(mapView: KNMapView?, screenPoint: IntPoint, coordinate: FloatPoint)
    fun onTiltStarted(mapView: KNMapView, screenPoint: IntPoint, tilt: Float)
    fun onTiltChanging(mapView: KNMapView, screenPoint: IntPoint, tilt: Float)
    fun onBearingStarted(mapView: KNMapView, screenPoint: IntPoint, bearing: Float)
    fun onBearingChanging(mapView: KNMapView, screenPoint: IntPoint, bearing: Float)
    fun onCameraAnimationChanging(mapView: KNMapView?, cameraUpdate: KNMapCameraUpdate?)
    fun onCameraAnimationEnded(mapView: KNMapView?, cameraUpdate: KNMapCameraUpdate?)
    fun onCameraAnimationCanceled(mapView: KNMapView?, cameraUpdate: KNMapCameraUpdate?)
}
