/*
 * A part of the map to show or to test against the screen: KATEC coordinates, markers and routes.
 * Its bounds are one MBR per part (the coordinates together, each marker, each route's polyline);
 * the camera fitter fits them into the view, the renderer tests them against a screen rect.
 */
package com.brisavik.knsdk.map.knmaprenderer.objects

import android.graphics.Rect
import android.graphics.RectF
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.map.knmaprenderer.renderer.idl.KNMapControlManager
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapMarker
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.projection.Projection
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import kotlin.math.max
import kotlin.math.min

class KNMapCoordinateRegion(
    val coordinates: List<FloatPoint> = emptyList(),
    val markers: List<KNMapMarker> = emptyList(),
    val routes: List<KNRoute>? = null
) {

    /** A region's bound in map units, as a float rect or as the integer rect that holds it. */
    class Bound(val left: Float, val top: Float, val right: Float, val bottom: Float) {
        fun rect() = RectF(left, top, right, bottom)
        fun toRect() = Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
    }

    /**
     * The bounds of the parts that use chooses (coordinates, markers, routes). Each marker's bound
     * is its coordinate widened by pad map units each side, pad being half a marker's screen size
     * (markerSize pixels) at zoom map units per pixel.
     */
    private fun mergeBounds(zoom: Float, use: BooleanArray): List<MBR> {
        val bounds = ArrayList<MBR>()
        if (use[0] && coordinates.isNotEmpty()) {
            bounds.add(boundOf(coordinates.map { IntPoint(it.x.toInt(), it.y.toInt()) }, 0))
        }
        if (use[1]) {
            val pad = (markerSize / 2f * zoom).toInt()
            markers.forEach { bounds.add(boundOf(listOf(IntPoint(it.coordinate.x.toInt(), it.coordinate.y.toInt())), pad)) }
        }
        if (use[2]) {
            routes?.forEach { route ->
                route.routeGeometry?.polyline?.points?.takeIf { it.isNotEmpty() }?.let { bounds.add(boundOf(it, 0)) }
            }
        }
        return bounds
    }

    private fun boundOf(points: List<IntPoint>, pad: Int): MBR {
        val mbr = MBR(IntPoint(points[0].x, points[0].y), IntPoint(points[0].x, points[0].y))
        points.forEach {
            mbr.min.x = min(mbr.min.x, it.x); mbr.min.y = min(mbr.min.y, it.y)
            mbr.max.x = max(mbr.max.x, it.x); mbr.max.y = max(mbr.max.y, it.y)
        }
        mbr.inset(pad, pad)
        return mbr
    }

    /** The renderer's test: the parts that use chooses, markers sized at the renderer's zoom. */
    fun getMergeMBR(renderer: MapRenderer, use: BooleanArray): List<MBR> = mergeBounds(renderer.getZoom(), use)

    /**
     * Every part's bound with markers sized at zoom, for fitting into screenRect; null when the
     * region is empty or screenRect has no area.
     */
    fun getMergeImageMapMBR(screenRect: RectF, zoom: Float = 1f): List<MBR>? {
        if (screenRect.isEmpty) return null
        return mergeBounds(zoom, booleanArrayOf(true, true, true)).takeIf { it.isNotEmpty() }
    }

    /**
     * The one bound around all parts at zoom, in map units (the fitter projects its corners with
     * its own projection; the manager reads it at its current zoom), or null when there is none.
     */
    fun getScreenBound2(screenRect: RectF, zoom: Float, manager: KNMapControlManager, projection: Projection? = null): Bound? {
        val bounds = getMergeImageMapMBR(screenRect, zoom) ?: return null
        return Bound(
            bounds.minOf { it.min.x }.toFloat(), bounds.minOf { it.min.y }.toFloat(),
            bounds.maxOf { it.max.x }.toFloat(), bounds.maxOf { it.max.y }.toFloat())
    }

    companion object {
        /** A marker's image size in pixels taken for its bound. */
        private const val markerSize = 64f
    }
}
