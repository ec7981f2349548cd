/*
 * Manages map objects and touch input for a GL map renderer. Markers, circles, polygons and
 * polylines are kept in id-keyed maps, and each removal asks for a new frame afterwards. Marker
 * removal changes two maps, markerSeals and markerSeals2, and always locks markerSeals first.
 * Route taps are resolved by projecting world points to the screen to size a hit box, testing
 * plain routes before routeController's arrow routes. screenToWorld unprojects through
 * inverseMvpAlt, and captureFrame copies the GL framebuffer into a bitmap for miniMapLoadListener.
 */
package com.brisavik.knsdk.maprender

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Paint
import android.graphics.RectF
import android.opengl.GLException
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.cache.TextureCache
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.core.CameraState
import com.brisavik.knsdk.GroundItem
import com.brisavik.knsdk.label.LabelPlacer
import com.brisavik.knsdk.label.RouteArrowLayer
import com.brisavik.knsdk.listeners.MapEventListener
import com.brisavik.knsdk.map.knmaprenderer.objects.KNCarCanvas
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.knmapview.idl.KNMiniMapImageLoadListener
import com.brisavik.knsdk.map.uicustomsupport.idl.KNMapMarkerSeal
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapCircle
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapCustomObject
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapMarker
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolygon
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolyline
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapSegmentPolyline
import com.brisavik.knsdk.map.uicustomsupport.renewal.constants.KNMapGroundObjectConstants
import com.brisavik.knsdk.overlays.MapText
import com.brisavik.knsdk.resource.ResourceLoader
import com.brisavik.knsdk.state.RenderState
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import java.nio.IntBuffer
import java.util.concurrent.atomic.AtomicBoolean
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import kotlinx.coroutines.runBlocking

abstract class MapRenderer : MapViewBase, GLSurfaceView.Renderer, MapEventListener, KNMapViewApi, MapOverlayApi {
    var miniMapLoadListener: KNMiniMapImageLoadListener? = null
    var carCanvas: KNCarCanvas? = null
    var paint: Paint? = null
    var surfaceWidth = 0
    var surfaceHeight = 0
    var isFlat = false
    var viewWidth = 0.0f
    var viewHeight = 0.0f
    var frameSkip = 0
    val viewId: Int
    var resourceLoader: ResourceLoader? = null
    val busy: AtomicBoolean
    var groundItems: ArrayList<GroundItem>? = null
    val circleList: ArrayList<MapText>
    val listeners: ArrayList<MapText>
    lateinit var iconCache: TextureCache<Int>
    lateinit var handleCache: TextureCache<Int>
    lateinit var textCache: TextureCache<Int>
    lateinit var projectionMatrix: FloatArray
    lateinit var viewMatrix: FloatArray
    lateinit var modelMatrix: FloatArray
    val mvpMatrix: FloatArray
    val viewProjectionMatrix: FloatArray
    val inverseMvpAlt: FloatArray
    val cameraState: CameraState
    var activeMarkerId = 0
    /**
     * Markers keyed by id; removal methods lock this map before markerSeals2, so the two locks are
     * always taken in the same order.
     */
    val markerSeals: LinkedHashMap<Int, KNMapMarkerSeal>
    /**
     * Second marker map read by markerSealValues; removeMarkersAll replaces it with a shallow copy
     * of markerSeals.
     */
    lateinit var markerSeals2: LinkedHashMap<Int, KNMapMarkerSeal>
    /**
     * Tracking map handed to the ground-object removal helpers for circles; polygons use
     * groupIndexMap, and both polyline kinds share groupCountMap.
     */
    val circleIds: LinkedHashMap<Int, Int>
    val groupIndexMap: LinkedHashMap<Int, Int>
    val groupCountMap: LinkedHashMap<Int, Int>
    val routeController: RouteArrowLayer
    val drawLock: AtomicBoolean
    var zoomScale = 0f
    var renderState: RenderState? = null
    var anchorX = 0f
    var displayType: KNDisplayType? = null
    var frameLimit = 0
    var context: Context? = null
    val labelPlacer: LabelPlacer
    val cameraLock: LabelPlacer

    class FrameRateCounter {
        var frameCount = 0
        var windowStart = 0L
        var totalTime = 0L
        var averageFrameTime = 0L
        var targetFps = 40.0f
        val windowMillis = 1000.0f

        init {
            System.nanoTime()
            System.nanoTime()
        }

        /**
         * Keeps a running mean of frame times over windows of just over one second: frames of 10,
         * 20 and 30 in one window give averageFrameTime 20, and the first frame after the window
         * expires restarts the sum and count.
         */
        fun recordFrame(frameTime: Long) {
            if (frameCount == 0) {
                windowStart = System.currentTimeMillis()
            }
            if (System.currentTimeMillis() - windowStart > 1000L) {
                windowStart = System.currentTimeMillis()
                frameCount = 0
                totalTime = 0L
            }
            frameCount++
            totalTime += frameTime
            averageFrameTime = totalTime / frameCount
        }

        fun getFps(): Float {
            return if (targetFps <= 0f) 0f else 0.815f * targetFps
        }
    }

    companion object {
        // Re-sorts the objects by priority when any of them has a non-zero priority
        fun sortByPriority(groundObjects: LinkedHashMap<Int, KNMapGroundObjectConstants>) {
            // Rebuilds the map only when at least one object has a non-zero innerPriority;
            // otherwise insertion order stays untouched.
            if (groundObjects.isNotEmpty()) {
                val filtered = groundObjects.values.filter { it.innerPriority != 0 }
                if (filtered.size + 0 > 0) {
                    // Sorting uses the objects' natural ordering, and because LinkedHashMap keeps
                    // insertion order, reinserting in sorted order makes later iteration follow
                    // that order; entries are re-keyed by innerId.
                    val sorted = groundObjects.values.toList().toMutableList()
                    sorted.sort()
                    groundObjects.clear()
                    sorted.forEach { groundObjects[it.innerId] = it }
                }
            }
        }

        // Returns the last item in [startInclusive, endExclusive) whose path matches the given one
        fun findMatchingPair(mapRenderer: MapRenderer, path: List<*>, startInclusive: Int, endExclusive: Int, objects: List<Pair<*, *>>): Pair<*, *>? {
            // No break in the loop, so a later match overwrites an earlier one; returns null when
            // nothing in the range matches.
            val candidates = objects
                .filterIndexed { index, _ -> index in startInclusive until endExclusive }
            var matching: Pair<*, *>? = null
            for (pair in candidates) {
                // Each pair must nest as Pair(second = Pair(second = Pair(second = List))), or the
                // casts throw ClassCastException.
                val second = ((pair.second as Pair<*, *>).second as Pair<*, *>).second as List<*>
                if (mapRenderer.geometryUtil.isSamePath(second, path)) {
                    matching = pair
                }
            }
            return matching
        }

        fun groundItemsOf(mapRenderer: MapRenderer): ArrayList<GroundItem>? {
            return mapRenderer.groundItems
        }
    }

    fun getResourceString(id: Int): String? {
        return resourceLoader?.loadString(id)
    }

    override fun removeCircle(circle: KNMapCircle) {
        removeGroundObject(circle, circleIds)
    }

    override fun removeCirclesAll() {
        removeGroundObjects<KNMapCircle>(circleIds)
    }

    override fun removeIndoorRoutesAll() {
        requestRedraw()
    }

    override fun removeMarker(marker: KNMapMarker) {
        // Clearing the observers first keeps the removed marker from calling back into this
        // renderer; it is then dropped from both maps under their locks.
        synchronized(markerSeals) {
            marker.markerActionObserver = null
            marker.renderUpdateCommand = null
            marker.markerPriorityUpdateListener = null
            markerSeals.remove(marker.id)
            synchronized(markerSeals2) {
                markerSeals2.remove(marker.id)
            }
        }
        requestRender()
    }

    override fun removeMarkersAll() {
        synchronized(markerSeals) {
            synchronized(markerSeals2) {
                // Iterates markerSeals2's keys while removing from markerSeals, so the key set
                // being walked is never modified during the loop.
                for (key in markerSeals2.keys) {
                    // The active marker survives a remove-all; every other marker is detached and
                    // removed.
                    if (key != activeMarkerId) {
                        try {
                            (markerSeals.remove(key) as? KNMapMarker)?.apply {
                                renderUpdateCommand = null
                                markerActionObserver = null
                                markerPriorityUpdateListener = null
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
                // After removal markerSeals holds at most the active marker, and markerSeals2 is
                // rebuilt to match it.
                markerSeals2 = markerSeals.clone() as LinkedHashMap<Int, KNMapMarkerSeal>
            }
        }
        requestRender()
    }

    override fun removePolygon(polygon: KNMapPolygon) {
        removeGroundObject(polygon, groupIndexMap)
    }

    override fun removePolygonsAll() {
        removeGroundObjects<KNMapPolygon>(groupIndexMap)
    }

    override fun removePolyline(polyline: KNMapPolyline) {
        removeGroundObject(polyline, groupCountMap)
    }

    override fun removePolylinesAll() {
        removeGroundObjects<KNMapPolyline>(groupCountMap)
    }

    override fun removeRoutesAll() {
        // Blocks the calling thread until all routes are removed, so the redraw that follows never
        // shows stale routes.
        runBlocking { routeController.removeAllRoutes() }
        requestRedraw()
    }

    override fun removeSegmentPolyline(segmentPolyline: KNMapSegmentPolyline) {
        removeGroundObject(segmentPolyline, groupCountMap)
    }

    override fun removeSegmentPolylinesAll() {
        removeGroundObjects<KNMapSegmentPolyline>(groupCountMap)
    }

    override fun screenToKatec(screen: FloatPoint): FloatPoint {
        return FloatPoint(0f, 0f)
    }

    override fun setRoute(route: KNRoute) {
        setRoutes(listOf(route))
    }

    override fun setRoutes(routes: List<KNRoute>) {
        displayRoutes(routes, {}, false)
    }

    fun markerSealValues(): ArrayList<KNMapMarkerSeal> {
        // Copies the values under the lock so callers can iterate the result while markers are
        // added or removed concurrently.
        return synchronized(markerSeals2) {
            ArrayList<KNMapMarkerSeal>().apply {
                for (value in markerSeals2.values) {
                    add(value)
                }
            }
        }
    }

    /**
     * Restarts frame counting with frameLimit 2 and clears every label and text list, each under
     * its own monitor so a concurrent draw never sees a half-cleared list.
     */
    fun resetState(styleName: String) {
        frameSkip = 0
        frameLimit = 2
        this.styleName = styleName
        synchronized(circleList) { circleList.clear() }
        synchronized(listeners) { listeners.clear() }
        synchronized(labelPlacer) { labelPlacer.clear() }
        synchronized(cameraLock) { cameraLock.clear() }
    }

    // Unprojects a screen point onto the ground plane
    fun screenToWorld(screenX: Float, screenY: Float, out: FloatPoint) {
        // Needs a 4x4 inverse matrix; skips the work while the matrix is not populated.
        if (inverseMvpAlt.size < 2) return
        val start = FloatArray(4)
        val end = FloatArray(4)
        // Converts the screen point to normalized device coordinates and stores them in out, which
        // then serves as both input and result.
        screenToNdc(screenX, screenY, out)
        start[0] = out.x
        start[1] = out.y
        start[2] = -depthBias
        start[3] = 1.0f
        end[0] = out.x
        end[1] = out.y
        end[2] = (2.0f - depthBias)
        end[3] = 1.0f
        Matrix.multiplyMV(start, 0, inverseMvpAlt, 0, start, 0)
        Matrix.multiplyMV(end, 0, inverseMvpAlt, 0, end, 0)
        // Perspective divide: turns both homogeneous points back into 3D coordinates.
        for (i in 0..2) {
            start[i] = start[i] / start[3]
            end[i] = end[i] / end[3]
        }
        // Fraction of the ray at which z reaches zero; for example start z 2 and end z -2 give
        // ratio 0.5, the midpoint, before the depthBias factor is applied.
        val ratio = start[2] / (start[2] - end[2])
        out.x = start[0] + ratio * depthBias * (end[0] - start[0])
        out.y = start[1] + ratio * depthBias * (end[1] - start[1])
        // World coordinates are clamped to be non-negative.
        if (out.x < 0.0f) {
            out.x = 0.0f
        }
        if (out.y < 0.0f) {
            out.y = 0.0f
        }
    }

    fun handleRouteTouch(touchPoint: FloatPoint) {
        val routes = getRoutes()
        var hit = false

        if (routes.isNotEmpty() && routeClickListener != null) {
            val point = FloatPoint()
            val x = cameraState.position.x
            // Offsets the camera position by one scaled line width on both axes so that projecting
            // both points gives the width's size in pixels.
            val offsetX = routeLineWidths.first().first.toFloat() * lineWidthScale + x
            val y = cameraState.position.y
            worldToScreen(this, offsetX, routeLineWidths.first().first.toFloat() * lineWidthScale + y, point)
            val (startX, startY) = point.x to point.y
            worldToScreen(this, cameraState.position.x, cameraState.position.y, point)
            val dx = abs(point.x - startX)
            // Touch tolerance: a third of the on-screen size of the route line width
            val tolerance = (abs(point.y - startY) + dx) / 3.0f
            val rect = RectF(touchPoint.x - tolerance, touchPoint.y - tolerance, touchPoint.x + tolerance,
                touchPoint.y + tolerance)
            // The first route whose geometry meets the box wins; the reported index is its
            // position in this list.
            for ((index, route) in routes.withIndex()) {
                if (isRouteVisible(rect, route)) {
                    routeClickListener?.onRouteClick(route, index)
                    hit = true
                    break
                }
            }
        }

        // Arrow routes are tried only when no plain route was hit, using the flagged line widths
        // for their tolerance.
        if (!hit) {
            val arrowRoutes = routeController.fetchRoutes(true)
            if (arrowRoutes.isNotEmpty() && routeClickListener != null) {
                val point = FloatPoint()
                val x = cameraState.position.x
                val offsetX = flaggedRouteLineWidths.first().first.toFloat() * lineWidthScale + x
                val y = cameraState.position.y
                worldToScreen(this, offsetX, flaggedRouteLineWidths.first().first.toFloat() * lineWidthScale + y, point)
                val (startX, startY) = point.x to point.y
                worldToScreen(this, cameraState.position.x, cameraState.position.y, point)
                val dx = abs(point.x - startX)
                val tolerance = (abs(point.y - startY) + dx) / 3.0f
                val rect = RectF(touchPoint.x - tolerance, touchPoint.y - tolerance, touchPoint.x + tolerance,
                    touchPoint.y + tolerance)
                for ((index, route) in arrowRoutes.withIndex()) {
                    if (isRouteVisible(rect, route)) {
                        routeClickListener?.onRouteClick(route, index)
                        hit = true
                        break
                    }
                }
            }

            // onMissClick fires only when neither route list produced a hit.
            if (!hit) {
                routeClickListener?.onMissClick()
            }
        }
    }

    fun readRawText(resId: Int): String {
        // Yields an empty string when there is no context; use closes the reader even if reading
        // throws.
        return context?.resources?.openRawResource(resId)?.bufferedReader()?.use { it.readText() } ?: ""
    }

    override fun onLoadStart(index: Int) {
        // Load state is recorded only while tracking is on; calls arriving at other times are
        // ignored.
        if (loadTrackingEnabled.get()) {
            loading[index].set(true)
        }
    }

    override fun onLoadResult(index: Int, error: KNError?) {
        if (loadTrackingEnabled.get()) {
            // A failure flag stays set once raised, while the loading flag is cleared whether the
            // load succeeded or not.
            if (error != null) {
                loadFailed[index].set(true)
            }
            loading[index].set(false)
        }
    }

    fun captureFrame(gl: GL10) {
        try {
            // Cleared first, so a capture that throws still consumes its request instead of being
            // retried every frame.
            captureRequested.set(false)
            val width = viewWidth.toInt()
            val height = viewHeight.toInt()
            val pixelCount = width * height
            val pixels = IntArray(pixelCount)
            val buffer = IntArray(pixelCount)
            val intBuffer = IntBuffer.wrap(pixels).apply { position(0) }
            gl.glReadPixels(0, 0, width, height, 6408, 5121, intBuffer)
            // Flip rows vertically and swap the red and blue channels
            for (row in 0 until height) {
                val srcOffset = row * width
                val dstOffset = (height - row - 1) * width
                for (col in 0 until width) {
                    val pixel = pixels[srcOffset + col]
                    // The mask keeps the alpha and green bytes in place, while the two shifts move
                    // the low byte up to the red position and the red byte down to the low byte.
                    buffer[dstOffset + col] = (pixel and -0xff0100) or ((pixel shl 16) and 0xFF0000) or ((pixel shr 16) and 0xFF)
                }
            }
            miniMapLoadListener?.loadSuccess(Bitmap.createBitmap(buffer, width, height, Bitmap.Config.RGB_565))
        } catch (e: GLException) {
            e.printStackTrace()
            miniMapLoadListener?.loadFailed()
        } catch (e: Error) {
            e.printStackTrace()
            miniMapLoadListener?.loadFailed()
        }
    }

    fun applyScaleToObject(stickScale: Boolean, obj: KNMapCustomObject) {
        // Uses the current screenScale and zoomLevel, so the object's size must be reapplied when
        // either changes.
        obj.setScreenToScale(stickScale, screenScale * 1.0f, zoomLevel)
    }
}
