/*
 * Declares the calls only, with no state of its own. Each overlay kind has a read-only list, an
 * add call and a remove call, plus a remove-all. Routes are the exception: they are replaced with
 * setRoute or setRoutes rather than added.
 */
package com.brisavik.knsdk.map.knmapview.idl

import android.graphics.RectF
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCameraUpdate
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCoordinateRegion
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapCircle
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapMarker
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolygon
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolyline
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapSegmentPolyline
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute

/**
 * The map operations that a map view, its control manager and its renderer all serve: camera
 * moves, coordinate conversion, overlay objects and routes.
 */
interface KNMapViewApi {
    val circles: List<KNMapCircle>
    val markers: List<KNMapMarker>
    val polygons: List<KNMapPolygon>
    val polylines: List<KNMapPolyline>
    val routes: List<KNRoute>
    val segmentPolylines: List<KNMapSegmentPolyline>

    fun addCircle(circle: KNMapCircle)
    fun addMarker(marker: KNMapMarker)
    fun addMarkers(markers: List<KNMapMarker>)
    fun addPolygon(polygon: KNMapPolygon)
    fun addPolyline(polyLine: KNMapPolyline)
    fun addSegmentPolyline(segmentPolyline: KNMapSegmentPolyline)
    /**
     * Takes the same KNMapCameraUpdate as moveCamera, but spreads the change over duration instead
     * of applying it at once. A field the update leaves unset, such as a bearing of -999, keeps
     * the current camera's value.
     */
    fun animateCamera(cameraUpdate: KNMapCameraUpdate, duration: Long, withUserLocation: Boolean, useNorthHeadingMode: Boolean)
    fun moveCamera(cameraUpdate: KNMapCameraUpdate, withUserLocation: Boolean, useNorthHeadingMode: Boolean)
    fun cullPassedRoute(guideLocation: KNLocation, isAnimate: Boolean)
    /**
     * Gives the screen rect covering the bounds that KNMapCoordinateRegion builds for each of its
     * parts (coordinates, markers and routes).
     */
    fun getScreenRect(region: KNMapCoordinateRegion): RectF
    fun isOverlappedWithScreenPoint(screenPoint: FloatPoint, region: KNMapCoordinateRegion): Boolean
    fun isOverlappedWithScreenRect(screenRect: RectF, region: KNMapCoordinateRegion): Boolean
    /**
     * katecToScreen and screenToKatec convert in opposite directions. Map-side points are KATEC
     * coordinates, the same units KNMapCoordinateRegion and KNMapCameraUpdate targets use.
     */
    fun katecToScreen(katec: FloatPoint): FloatPoint
    fun screenToKatec(screen: FloatPoint): FloatPoint
    fun removeCircle(circle: KNMapCircle)
    fun removeCirclesAll()
    fun removeIndoorRoutesAll()
    fun removeMarker(marker: KNMapMarker)
    fun removeMarkersAll()
    fun removePolygon(polygon: KNMapPolygon)
    fun removePolygonsAll()
    fun removePolyline(polyline: KNMapPolyline)
    fun removePolylinesAll()
    fun removeRoutesAll()
    fun removeSegmentPolyline(segmentPolyline: KNMapSegmentPolyline)
    fun removeSegmentPolylinesAll()
    fun setRoute(route: KNRoute)
    fun setRoutes(routes: List<KNRoute>)
    /**
     * Takes the lower zoom limit first and the upper second.
     */
    fun setZoomRange(min: Float, max: Float)
}
