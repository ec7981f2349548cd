/*
 * Works as the map renderer's helper layer for labels, visibility tests, ground objects, screen
 * coordinates and user location. Screen coordinates reach map space through unprojectPoint, and
 * the results feed the label outlines, the route and region visibility tests and the bounding-box
 * checks. A user location update goes to routeController, which either takes the new polyline
 * index at once or gets it later through its handler. Ground objects live in two maps that are
 * always locked in the same order. Each removal ends with requestRender so the next frame reflects
 * it.
 */
package com.brisavik.knsdk.maprender

import android.graphics.RectF
import android.opengl.GLSurfaceView
import android.os.Handler
import android.util.SparseBooleanArray
import com.brisavik.knsdk.KNBaseSDK
import com.brisavik.knsdk.KNLocationType
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.analytics.RouteDisplayFailEvent
import com.brisavik.knsdk.cache.TextureCache
import com.brisavik.knsdk.camera.GeometryUtil
import com.brisavik.knsdk.common.knconnection.KNConnection
import com.brisavik.knsdk.common.network.analytixlog.KNRouteDisplayFailType
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.core.CameraState
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.label.RouteArrowLayer
import com.brisavik.knsdk.label.ScreenConfig
import com.brisavik.knsdk.layer.LayerData
import com.brisavik.knsdk.listeners.MapEventListener
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCoordinateRegion
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.knmapview.idl.OnKNMoveCameraListener
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapUserLocation
import com.brisavik.knsdk.map.uicustomsupport.renewal.constants.KNMapGroundObjectConstants
import com.brisavik.knsdk.overlays.MapText
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteSource

// Turns map text labels into outline polygons, checks whether routes and regions are
// visible on screen, removes ground objects, converts screen points to normalized
// coordinates and passes user location updates to the route arrow layer.
abstract class MapRenderer : MapViewBase(), GLSurfaceView.Renderer, MapEventListener, KNMapViewApi, MapOverlayApi {
    @JvmField var userLocation: KNMapUserLocation? = null
    @JvmField var drawMode = 0
    @JvmField var labelScale: Float = 0f
    @JvmField var indoorMode: Int = 0
    @JvmField var mapLayers: List<LayerData>? = null
    @JvmField var polygonList: List<LayerData>? = null
    /**
     * Zero means the view size is not known yet; screenToNdc then falls back to ScreenConfig
     * dimensions.
     */
    @JvmField var viewWidth = 0f
    @JvmField var viewHeight = 0f
    @JvmField var frameSkip: Int = 0
    @JvmField var animationState2 = 0
    @JvmField var cameraMoveListener2: OnKNMoveCameraListener? = null
    @JvmField var stringCacheB: TextureCache<String>? = null
    @JvmField var circleIds2: TextureCache<Int>? = null
    @JvmField var endHandle: TextureCache<Int>? = null
    @JvmField var handleCache: TextureCache<Int>? = null
    /**
     * Each matrix array holds 16 floats, the size of a 4x4 matrix.
     */
    @JvmField var projectionMatrix = FloatArray(16)
    @JvmField var viewMatrix2 = FloatArray(16)
    @JvmField val mvpMatrix2 = FloatArray(16)
    @JvmField var inverseMatrix = FloatArray(16)
    @JvmField val identityMatrix = FloatArray(16)
    @JvmField var visibleFlags = SparseBooleanArray()
    @JvmField var selectedFlags = SparseBooleanArray()
    /**
     * removeGroundObjects never removes the ground object stored under this key.
     */
    @JvmField var activeRouteId = 0
    /**
     * Guarded by its own monitor. When both ground object maps are locked, this one is always
     * taken first in both removal methods, so the two methods cannot deadlock against each other.
     */
    @JvmField val groundObjectMap = LinkedHashMap<Int, KNMapGroundObjectConstants>()
    @JvmField var groundObjectMapAlt = LinkedHashMap<Int, KNMapGroundObjectConstants>()
    /**
     * Receives every location from updateUserLocation, along with the indices and handler messages
     * that drive the arrow position.
     */
    @JvmField val routeController = RouteArrowLayer()
    @JvmField val glIndices = IntArray(1)

    /**
     * Averages the values passed to recordFrame over windows of about one second, and reports a
     * fixed fraction of a target rate.
     */
    class FrameRateCounter {
        @JvmField var totalTime = 0L
        @JvmField var frameCount = 0
        @JvmField var windowStart = 0L
        @JvmField var averageFrameTime = 0L
        @JvmField var targetFps: Float
        @JvmField val windowMillis: Float

        init {
            System.nanoTime()
            System.nanoTime()
            // With targetFps at 40, getFps returns 0.815 * 40 = 32.6.
            targetFps = 40.0f
            windowMillis = 1000.0f
        }

        // The first call, or any call more than 1000 ms after the window start, starts a new
        // window with the sum and count reset. The argument is then added and averaged. For
        // example, calls with 10, 20 and 30 in one window give totalTime 60, frameCount 3 and
        // averageFrameTime 20. frameCount is incremented before the division, so it is never zero
        // there.
        fun recordFrame(nanoTime: Long) {
            if (this.frameCount == 0) {
                windowStart = System.currentTimeMillis()
            }

            if (System.currentTimeMillis() - windowStart > 1000L) {
                windowStart = System.currentTimeMillis()
                frameCount = 0
                totalTime = 0L
            }

            frameCount++
            totalTime += nanoTime
            averageFrameTime = totalTime / frameCount
        }

        fun getWindowMillis(): Float = windowMillis

        // A target of zero or less yields 0 instead of a scaled value.
        fun getFps(): Float = if (targetFps <= 0f) 0f else 0.815f * targetFps
    }

    /**
     * Returns three levels, taken in order from the MapSession.levelA, levelB and levelC range
     * tables. Each level is the level of the first range whose lower and upper bounds both include
     * the zoom, or 0 when the table is missing or nothing matches. For example, zoom 12 against
     * ranges [10..13 → 3, 12..15 → 4] gives 3, because the first match wins.
     */
    fun resolveLevels(camera: CameraState): IntArray {
        val zoom = camera.zoom
        val isScaled = ScreenConfig.isScaled
        val levels: IntArray
        val minMax = MapSession.levelA
        // An unavailable levelA table zeroes all three results, including the B and C levels that
        // would otherwise match.
        if (minMax != null && !minMax.isAvailable()) {
            levels = intArrayOf(0, 0, 0)
        } else {
            val minMax2 = MapSession.levelA
            var i1 = 0
            if (minMax2 != null && minMax2.hasRanges()) {
                for (range in minMax2.ranges) {
                    if (zoom <= range.upper && range.lower <= zoom) {
                        i1 = range.level
                        break
                    }
                }
            }
            val minMax3 = MapSession.levelB
            var i2 = 0
            if (minMax3 != null && minMax3.hasRanges()) {
                val minMax4 = MapSession.levelB
                // Level B is matched only when its table is available. Level C below is matched
                // without any availability check.
                if (minMax4 != null && minMax4.isAvailable()) {
                    val minMax5 = MapSession.levelB
                    if (!(minMax5 != null && !minMax5.hasRanges())) {
                        // The second level set is matched against a scaled zoom when ScreenConfig.isScaled is set.
                        val adjustedZoom = if (isScaled) 1.8f * zoom else zoom
                        for (range in minMax4.ranges) {
                            if (adjustedZoom <= range.upper && range.lower <= adjustedZoom) {
                                i2 = range.level
                                break
                            }
                        }
                    }
                }
            }
            val minMax6 = MapSession.levelC
            var i3 = 0
            if (minMax6 != null && minMax6.hasRanges()) {
                val minMax7 = MapSession.levelC
                if (minMax7 != null && minMax7.hasRanges()) {
                    for (range in minMax7.ranges) {
                        if (zoom <= range.upper && range.lower <= zoom) {
                            i3 = range.level
                            break
                        }
                    }
                }
            }
            levels = intArrayOf(i1, i2, i3)
        }
        return levels
    }

    /**
     * Negative polyIdx values are clamped to 0. Indoor locations update the sub fields, and all
     * others update the main fields. pIdx2 keeps the pending index from before this call, so a
     * message that gets superseded can still be committed.
     */
    fun updateUserLocation(aLocation: KNLocation, animate: Boolean) {
        val arrowLayer = routeController
        val pIdx = if (aLocation.polyIdx < 0) 0 else aLocation.polyIdx
        // Message code for the arrow layer handler: 1 for indoor locations, 0 otherwise.
        val what = if (aLocation.locationType == KNLocationType.KNLocationType_Indoor) 1 else 0
        val z = what != 0
        val pIdx2 = if (z) arrowLayer.mainStartIdx else arrowLayer.unusedIdx
        if (z) {
            arrowLayer.mainStartIdx = pIdx
            arrowLayer.subLocation = aLocation
        } else {
            arrowLayer.unusedIdx = pIdx
            arrowLayer.mainLocation = aLocation
        }
        val currentLocation = arrowLayer.currentLocation
        // The fail event is logged only when the route objects differ and their drkeys differ too.
        // The logged drkey is the previous route's, or an empty string when there was none, and
        // transId is empty when there is no shared connection.
        if (currentLocation?.route != aLocation.route) {
            val currentDrkey = arrowLayer.currentLocation?.route?.drkey
            if (currentDrkey != aLocation.route?.drkey) {
                val kNRouteDisplayFailType_CarPoint = KNRouteDisplayFailType.KNRouteDisplayFailType_CarPoint
                val drkey = arrowLayer.currentLocation?.route?.drkey ?: ""
                val sdk: KNBaseSDK = KNSDK
                val sharedConnection: KNConnection? = sdk.sharedConnection()
                val transId = sharedConnection?.transId ?: ""
                val browserParam = RouteDisplayFailEvent(kNRouteDisplayFailType_CarPoint, drkey, transId)
                val logManager = sdk.sharedAnalytixLogManager()
                if (logManager != null) {
                    logManager.sendLog(browserParam)
                }
            }
        }
        arrowLayer.currentLocation = aLocation
        // The animation duration comes from the first source that applies: the fixed duration when
        // enabled, then userLocation.animationDuring when its animation flag is set, then 500 ms.
        if (animate) {
            val absRenderer = arrowLayer.absRenderer
            val fixedDuration: Long = if (absRenderer.isFixedDurationEnabled) {
                absRenderer.fixedDuration
            } else {
                val userLocation = absRenderer.userLocation
                if (userLocation != null && userLocation.isAnimate) {
                    arrowLayer.absRenderer.userLocation?.animationDuring ?: 0L
                } else {
                    500L
                }
            }
            val handler: Handler?
            if (fixedDuration <= 0L) {
                handler = arrowLayer.routeIdxHandler
                handler?.removeMessages(what)
                if (z) {
                    arrowLayer.subIdx = pIdx
                } else {
                    arrowLayer.mainIdx = pIdx
                }
            } else {
                handler = arrowLayer.routeIdxHandler
                if (handler != null) {
                    // When a message is still pending, it is cancelled and the index it carried
                    // (pIdx2) is committed right away. For example, with 5 pending and 8 arriving,
                    // subIdx or mainIdx becomes 5 and a message carrying 8 is posted to fire after
                    // the delay.
                    if (handler.hasMessages(what)) {
                        handler.removeMessages(what)
                        if (z) {
                            arrowLayer.subIdx = pIdx2
                        } else {
                            arrowLayer.mainIdx = pIdx2
                        }
                    }
                    // This index was set to pIdx just above, so the message carries the clamped
                    // new index. If there is no handler, nothing is posted and the committed index
                    // stays as it was.
                    val pendingIdx = if (z) arrowLayer.mainStartIdx else arrowLayer.unusedIdx
                    handler.sendMessageDelayed(handler.obtainMessage(what, Integer.valueOf(pendingIdx)), fixedDuration)
                }
            }
        } else if (z) {
            arrowLayer.subIdx = pIdx
        } else {
            arrowLayer.mainIdx = pIdx
        }
    }

    /**
     * Checks links from..to inclusive. Each link's bounding box is offset on every side by the
     * route line width, which is the first routeSizeFor entry for indoor or outdoor routes scaled
     * by widthScale. The result is true at the first box that intersects the given polygon. For
     * example, from 2 to 4 tests links 2, 3 and 4. from > to, missing links or null entries give
     * false.
     */
    fun intersectsRoute(from: Int, to: Int, route: KNRoute, list: List<FloatPoint>): Boolean {
        val routeSource = route.routeSource
        var z2 = false
        val width = routeSizeFor(routeSource == KNRouteSource.KNRouteSource_Indoor).first().first.toFloat() * widthScale
        var index = from
        if (from <= to) {
            while (true) {
                val links = route.links
                if (links != null) {
                    val link = links.get(index)
                    if (link != null) {
                        val mbr: MBR = route.getBoundingBox(link.startIdx, link.endIdx)
                        val polygon = listOf(
                            FloatPoint(mbr.min.x - width, mbr.min.y + width),
                            FloatPoint(mbr.max.x + width, mbr.min.y + width),
                            FloatPoint(mbr.max.x + width, mbr.max.y - width),
                            FloatPoint(mbr.min.x - width, mbr.max.y - width)
                        )
                        if (GeometryUtil.intersects(list, polygon) && !z2) {
                            z2 = true
                        }
                    }
                }
                // Stops at the first intersecting link, so the later links are never tested.
                if (z2 || index == to) {
                    return z2
                }
                index++
            }
        }
        return z2
    }

    // Stores the label's outline, converted from screen offsets to map points, under the label id.
    fun addTextLabel(text: MapText) {
        // Labels with id -1 are ignored, and so is every label while readyFlag is unset or
        // labelMap is null.
        if (text.id != -1L && readyFlag.get()) {
            val map = labelMap
            if (map != null) {
                // The stored anchor is the label position shifted by 400000 on both axes.
                val plus = text.position.plus(FloatPoint(400000.0f, 400000.0f))
                val lines = text.lines
                if (lines != null) {
                    var str = ""
                    for (str1 in lines) {
                        if (str1 != null) {
                            str = str + str1 + "\n"
                        }
                    }
                }
                val linkedList = ArrayList<FloatPoint>()
                // Serves as the one output point that every unprojectPoint call writes into. Each
                // result is copied into a new FloatPoint, so no list entry shares this object.
                val additionalLines = FloatPoint()
                val id = text.id
                val labelLines = text.lines ?: arrayOfNulls<String>(0)
                // Wide labels produce an eight-corner outline built from offsets 0, 2, 5, 8, 9, 10
                // and 13, and the first corner is repeated at the end to close it. Other labels
                // produce a four-corner box from offsets 0, 1, 2 and 5. The x offset is always
                // subtracted from the origin and the y offset always added.
                val outline = if (text.isWide) {
                    unprojectPoint(text.origin.x - text.offsets[0], text.origin.y + text.offsets[5], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    unprojectPoint(text.origin.x - text.offsets[2], text.origin.y + text.offsets[5], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    unprojectPoint(text.origin.x - text.offsets[2], text.origin.y + text.offsets[13], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    unprojectPoint(text.origin.x - text.offsets[10], text.origin.y + text.offsets[13], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    unprojectPoint(text.origin.x - text.offsets[10], text.origin.y + text.offsets[9], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    unprojectPoint(text.origin.x - text.offsets[8], text.origin.y + text.offsets[9], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    unprojectPoint(text.origin.x - text.offsets[8], text.origin.y + text.offsets[13], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    unprojectPoint(text.origin.x - text.offsets[0], text.origin.y + text.offsets[13], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    unprojectPoint(text.origin.x - text.offsets[0], text.origin.y + text.offsets[5], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    plus to linkedList
                } else {
                    unprojectPoint(text.origin.x - text.offsets[0], text.origin.y + text.offsets[5], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    unprojectPoint(text.origin.x - text.offsets[2], text.origin.y + text.offsets[5], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    unprojectPoint(text.origin.x - text.offsets[2], text.origin.y + text.offsets[1], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    unprojectPoint(text.origin.x - text.offsets[0], text.origin.y + text.offsets[1], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    plus to linkedList
                }
                // A later label with the same id replaces the earlier entry. Null lines are stored
                // as an empty array.
                map.put(id, Pair(labelLines, outline))
            }
        }
    }

    /**
     * The flag selects the cache: circleIds2 when true and endHandle otherwise. The result is null
     * when that cache has not been set, and otherwise whatever its lookup returns for the value.
     */
    fun notifyIntCallback(value: Int, isCircle: Boolean): Boolean? {
        return if (isCircle) {
            val iterCache = circleIds2 ?: return null
            iterCache.lookup(value)
        } else {
            val iterCache = endHandle ?: return null
            iterCache.lookup(value)
        }
    }

    // Converts screen pixels to normalized device coordinates, using the screen size while the view size is unknown.
    fun screenToNdc(x: Float, y: Float, point: FloatPoint) {
        val screenWidth = if (viewWidth == 0.0f) ScreenConfig.width else viewWidth
        val screenHeight = if (viewHeight == 0.0f) dpScale * ScreenConfig.height else viewHeight
        // With a width of 1080, x = 0 maps to -1, x = 540 to 0 and x = 1080 to 1. Y is flipped, so
        // the top edge maps to 1 and the bottom edge to -1.
        point.x = x * 2.0f / screenWidth - 1.0f
        point.y = 1.0f - y * 2.0f / screenHeight
    }

    /**
     * The object is removed by innerId from both ground object maps and from the caller's map. Its
     * renderUpdateCommand is cleared. requestRender runs after both locks are released.
     */
    fun removeGroundObject(constants: KNMapGroundObjectConstants, map: LinkedHashMap<Int, Int>) {
        synchronized(this.groundObjectMap) {
            val objA = groundObjectMap.remove(constants.innerId)
            objA?.renderUpdateCommand = null
            synchronized(this.groundObjectMapAlt) {
                groundObjectMapAlt.remove(constants.innerId)
                map.remove(constants.innerId)
            }
        }
        requestRender()
    }

    /**
     * Collects the keys first and removes them from the caller's map only after the loop. Removing
     * entries while iterating map.keys would throw ConcurrentModificationException. For example,
     * with keys {1, 2, 3}, activeRouteId 2 and only 1 and 2 in groundObjectMap, only key 1 is
     * removed, and the caller's map keeps 2 and 3.
     */
    fun <T> removeGroundObjects(map: LinkedHashMap<Int, Int>) {
        val list = ArrayList<Int>()
        synchronized(this.groundObjectMap) {
            synchronized(this.groundObjectMapAlt) {
                for (key in map.keys) {
                    if (key != activeRouteId) {
                        val objA = groundObjectMap.get(key)
                        if (objA != null) {
                            list.add(key)
                            val objB = groundObjectMap.remove(key)
                            objB?.renderUpdateCommand = null
                            groundObjectMapAlt.remove(key)
                        }
                    }
                }
                val iter = list.iterator()
                while (iter.hasNext()) {
                    map.remove(iter.next())
                }
            }
        }
        requestRender()
    }

    /**
     * Any visible route in the region makes the result true right away. Otherwise the screen
     * rectangle's corners are unprojected into a map quadrilateral and tested against each merged
     * bounding box. No routes and no boxes give false.
     */
    fun isRegionVisible(screenRect: RectF, region: KNMapCoordinateRegion): Boolean {
        val routes = region.routes
        var routeVisible = false
        if (routes != null) {
            for (i in 0 until routes.size) {
                if (isRouteVisible(screenRect, routes.get(i))) {
                    routeVisible = true
                    break
                }
            }
        }
        if (routeVisible) {
            return true
        }
        val mergeMBR: List<MBR> = region.getMergeMBR(this, booleanArrayOf(true, false, true))
        val list0 = listOf(
                FloatPoint(0.0f, 0.0f),
                FloatPoint(0.0f, 0.0f),
                FloatPoint(0.0f, 0.0f),
                FloatPoint(0.0f, 0.0f)
        )
        // The corners are added in the order top-left, top-right, bottom-right, bottom-left, so
        // the quadrilateral keeps its winding for GeometryUtil.intersects.
        unprojectPoint(screenRect.left, screenRect.top, list0.get(0))
        unprojectPoint(screenRect.right, screenRect.top, list0.get(1))
        unprojectPoint(screenRect.right, screenRect.bottom, list0.get(2))
        unprojectPoint(screenRect.left, screenRect.bottom, list0.get(3))
        for (i2 in 0 until mergeMBR.size) {
            val mbr = mergeMBR.get(i2)
            val listParam = listOf(
                    FloatPoint(mbr.min.x, mbr.min.y),
                    FloatPoint(mbr.max.x, mbr.min.y),
                    FloatPoint(mbr.max.x, mbr.max.y),
                    FloatPoint(mbr.min.x, mbr.max.y)
            )
            if (GeometryUtil.intersects(listParam, list0)) {
                return true
            }
        }
        return false
    }

}
