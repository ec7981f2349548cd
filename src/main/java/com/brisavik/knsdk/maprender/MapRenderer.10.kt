/*
 * An abstract OpenGL map renderer that holds the state its draw pass reads: matrices, vertex
 * buffers, tile, marker and ground-object lists, and id-keyed marker lookups. rebuildLayerLists
 * turns layerEntries into four sorted item lists, filtered by level index when pendingFlag is set,
 * and swaps them into the renderer. handleMapTouch2 hit-tests a touch against the user location
 * marker and reports the result to clickListener, while unproject maps a point through
 * billboardMatrix. resetState clears everything under the renderer's lock and then posts release
 * on a Handler, so release runs after the lock is let go.
 */
package com.brisavik.knsdk.maprender

import android.graphics.RectF
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
import android.util.SparseBooleanArray
import com.brisavik.knsdk.cache.TextureCache
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.core.RenderState
import com.brisavik.knsdk.GroundItem
import com.brisavik.knsdk.ParkingLayerEntry
import com.brisavik.knsdk.RouteLayer
import com.brisavik.knsdk.gl.BufferCache
import com.brisavik.knsdk.gl.FrameClock
import com.brisavik.knsdk.label.RouteArrowLayer
import com.brisavik.knsdk.layer.LayerData
import com.brisavik.knsdk.layer.TileLayers
import com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.GeometryLayerType
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.uicustomsupport.idl.KNMapMarkerSeal
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapUserLocation
import com.brisavik.knsdk.map.uicustomsupport.renewal.constants.KNMapGroundObjectConstants
import com.brisavik.knsdk.mapevent.MapEventListener
import com.brisavik.knsdk.overlays.MapText
import java.nio.FloatBuffer
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.abs

/**
 * As a GLSurfaceView.Renderer its state is read during drawing, so resetState and
 * rebuildLayerLists take locks before they replace shared fields.
 */
abstract class MapRenderer : MapViewBase(), GLSurfaceView.Renderer, MapEventListener, KNMapViewApi, MapOverlayApi {
    var stateCode = 0
    /**
     * Input to rebuildLayerLists; when null or empty, that method clears the four derived lists
     * and returns.
     */
    var layerEntries: ArrayList<Pair<Any?, TileLayers.Entry>>? = null
    var groundObjects: List<LayerData>? = null
    var mapLayers: List<LayerData>? = null
    var polygonList: List<LayerData>? = null
    var markerObjects: List<LayerData>? = null
    var cameraList: List<LayerData>? = null
    var layerIndex = 0
    /**
     * These four lists are replaced wholesale by rebuildLayerLists rather than edited in place;
     * markerList keeps PARKING_AREA items at its end.
     */
    var markerList = arrayListOf<GroundItem>()
    var markerRenderList = arrayListOf<ParkingLayerEntry>()
    var markerRemoveList = arrayListOf<ParkingLayerEntry>()
    var groundSymbolItems = arrayListOf<GroundItem>()
    var groundTiles = arrayListOf<RouteLayer>()
    var groundTilesBuffer = arrayListOf<RouteLayer>()
    var tileArray: Array<RouteLayer?>? = null
    var cachedTiles: ArrayList<RouteLayer>? = null
    var groundObjectRemoveList: ArrayList<RouteLayer>? = null

    val circleList = arrayListOf<MapText>()
    val listeners = arrayListOf<MapText>()

    var circleIds2: TextureCache<Int>? = null
    var handleCache: TextureCache<Int>? = null
    /**
     * resetState replaces these matrices with one-element arrays rather than null, so a reader
     * must check the size before treating them as 4x4.
     */
    var projectionMatrix: FloatArray? = null
    var viewMatrix: FloatArray? = null
    var modelMatrix: FloatArray? = null
    /**
     * Sixteen floats form a 4x4 matrix in the column-major layout used by android.opengl.Matrix.
     */
    val mvpMatrix = FloatArray(16)
    var viewMatrix2: FloatArray? = null
    var inverseMatrix: FloatArray? = null
    val modelMatrix2 = FloatArray(16)
    /**
     * Read by unproject; unproject returns at once when this array has one element or fewer.
     */
    val billboardMatrix = FloatArray(16)
    var inverseMvp: FloatArray? = null
    var visibleFlags: SparseBooleanArray? = null
    var selectedFlags: SparseBooleanArray? = null

    /**
     * Starts at 0, and resetState sets it to -1.
     */
    var activeMarkerId = 0

    val renderState = RenderState()

    class FrameRateCounter {
        var totalTime = 0L
        var frameCount = 0
        var windowStart = 0L
        var averageFrameTime = 0L
        val windowMillis = 1000.0f

        // With the default of 40, fps gives 40 * 0.815 = 32.6.
        var targetFps = 40.0f

        // Returns 0 for a zero or negative target so callers never get a negative rate.
        val fps: Float get() = if (targetFps <= 0.0f) 0.0f else targetFps * 0.815f

        init {
            System.nanoTime()
            System.nanoTime()
        }

        // Keeps a running average of frame times over windows of about one second.
        fun recordFrame(frameTime: Long) {
            if (frameCount == 0) {
                windowStart = System.currentTimeMillis()
            }
            // When more than 1000 ms have passed since the window began, the count and total
            // restart, so the average only covers recent frames.
            if (System.currentTimeMillis() - windowStart > 1000L) {
                windowStart = System.currentTimeMillis()
                frameCount = 0
                totalTime = 0L
            }
            frameCount++
            val accumulated = totalTime + frameTime
            // Example: after frames of 10 and 20 in one window, totalTime is 30, frameCount is 2
            // and averageFrameTime is 15, using integer division.
            averageFrameTime = accumulated / frameCount
            totalTime = accumulated
        }
    }

    /**
     * LinkedHashMap keeps insertion order, so iteration visits markers in the order they were
     * added.
     */
    val markerSeals = LinkedHashMap<Int, KNMapMarkerSeal>()
    var markerSeals2 = LinkedHashMap<Int, KNMapMarkerSeal>()

    val circleIds = LinkedHashMap<Int, Int>()
    val groupIndexMap = LinkedHashMap<Int, Int>()

    val groupCountMap = LinkedHashMap<Int, Int>()

    var userLocation: KNMapUserLocation? = null

    val groundObjectMap = LinkedHashMap<Int, KNMapGroundObjectConstants>()
    var groundObjectMapAlt = LinkedHashMap<Int, KNMapGroundObjectConstants>()

    val routeController = RouteArrowLayer()

    val busy = AtomicBoolean(false)

    var vertexBuffer: FloatBuffer? = null
    var normalBuffer: FloatBuffer? = null
    var colorBuffer: FloatBuffer? = null
    var colorBuffer2: FloatBuffer? = null

    val frameClock = FrameClock()
    /**
     * unproject overwrites this array as a scratch 4-vector, so its contents do not survive a
     * call.
     */
    val ambientColor = FloatArray(4)

    /** Reports a click on the user location marker, or a miss, for a touch at [touchPoint]. */
    fun handleMapTouch2(touchPoint: FloatPoint) {
        // With no user location or no landing rect, the method returns without calling either
        // listener method.
        val location = userLocation ?: return
        val rect = location.getLandingRect(mapScale, this) ?: return
        val screenPoint = FloatPoint(0.0f, 0.0f)
        unprojectPoint(touchPoint.x, touchPoint.y, screenPoint)
        // When the rect has more than three points, a bounding box around the marker image is
        // checked first, and a touch outside it ends as a miss.
        if (rect.size > 3) {
            val unprojected = FloatPoint(0.0f, 0.0f)
            unproject2(
                userLocation?.coordinate?.x ?: 0.0f,
                userLocation?.coordinate?.y ?: 0.0f,
                unprojected,
            )
            val imageInfoSize = userLocation?.markerObject?.imageInfoSize ?: Pair(0.0f, 0.0f)
            val halfWidth = Math.abs(imageInfoSize.first.toFloat() / 2.0f)
            val halfHeight = Math.abs(imageInfoSize.second.toFloat() / 2.0f)
            // The margin grows with mapScale but is capped at 20. Example: a 40x20 image at
            // mapScale 2 gives a margin of min(20, 15) = 15, so the box spans 35 to each side
            // horizontally and 25 vertically from the marker's projected point.
            val margin = minOf(20.0f, mapScale * 7.5f)
            val left = unprojected.x - halfWidth - margin
            val top = unprojected.y - halfHeight - margin
            val right = unprojected.x + halfWidth + margin
            val bottom = unprojected.y + halfHeight + margin
            // A miss here returns early and skips the polygon test below.
            if (!RectF(left, top, right, bottom).contains(touchPoint.x, touchPoint.y)) {
                clickListener?.onMissClick()
                return
            }
        }
        // The touch becomes a 2x2 square starting at the converted touch point, giving the
        // intersection test an area rather than a single point.
        val markerPolygon = listOf(
            screenPoint,
            screenPoint + FloatPoint(2.0f, 0.0f),
            screenPoint + FloatPoint(2.0f, 2.0f),
            screenPoint + FloatPoint(0.0f, 2.0f),
        )
        val hit = geometryUtil.intersects(markerPolygon, rect)
        // userLocation is read again; if it has become null by now, neither listener method is
        // called.
        val currentLocation = userLocation
        if (currentLocation != null) {
            if (hit) {
                clickListener?.onClick(currentLocation)
            } else {
                clickListener?.onMissClick()
            }
        }
    }

    /** Transforms ([x], [y]) by [billboardMatrix] with a perspective divide and maps the result into [result]. */
    fun unproject(x: Float, y: Float, result: FloatPoint) {
        val matrix = billboardMatrix
        if (matrix.size <= 1) return
        val vector = ambientColor
        // Homogeneous input with z = 0 and w = 1, so the matrix applies both its linear part and
        // its translation.
        vector[0] = x; vector[1] = y; vector[2] = 0.0f; vector[3] = 1.0f
        Matrix.multiplyMV(vector, 0, matrix, 0, vector, 0)
        // Perspective divide: x, y and z are divided by w before mapping to the screen.
        for (i in 0..2) vector[i] /= vector[3]
        mapToScreenPoint(vector[0], vector[1], result)
    }

    /**
     * The callback is handed to release, which runs later on a Handler after all state has been
     * cleared.
     */
    fun resetState(function: (Boolean) -> Unit) {
        synchronized(this) {
            // The three load flags are set under the same lock as the clearing, so no reader sees
            // the flags without the cleared state.
            loadFlagA.set(true)
            loadFlagB.set(true)
            loadFlagC.set(true)
            renderState.current = null
            projectionMatrix = FloatArray(1)
            viewMatrix = FloatArray(1)
            modelMatrix = FloatArray(1)
            viewMatrix2 = FloatArray(1)
            inverseMatrix = FloatArray(1)
            inverseMvp = FloatArray(1)
            groundTiles = ArrayList(1)
            groundTilesBuffer = ArrayList(1)
            groundTilesBuffer = ArrayList(1)
            visibleFlags?.clear()
            visibleFlags = null
            selectedFlags?.clear()
            selectedFlags = null
            layerIndex = 0
            tileArray = arrayOfNulls(1)
            groundTiles.clear()
            groundTilesBuffer.clear()
            groundObjectRemoveList?.clear()
            cachedTiles?.clear()
            markerList.clear()
            markerRenderList.clear()
            markerRemoveList.clear()
            groundObjectRemoveList = null
            cachedTiles = null
            listeners.clear()
            circleList.clear()
            vertexBuffer?.clear()
            vertexBuffer = null
            normalBuffer?.clear()
            normalBuffer = null
            colorBuffer?.clear()
            colorBuffer = null
            colorBuffer2?.clear()
            colorBuffer2 = null
            routeController.mainArrowVerts = FloatArray(1)
            routeController.mainVertices = FloatArray(1)
            routeController.subArrowVerts = FloatArray(1)
            routeController.subVertices = FloatArray(1)
            groundObjects = null
            mapLayers = null
            cameraList = null
            polygonList = null
            markerObjects = null
            markerSeals.clear()
            markerSeals2.clear()
            userLocation = null
            activeMarkerId = -1
            circleIds.clear()
            groupCountMap.clear()
            groupIndexMap.clear()
            groundObjectMap.clear()
            groundObjectMapAlt.clear()
            frameClock.let {
                // prepareRoute is called before frameClock is disposed.
                prepareRoute()
                it.dispose()
            }
        }
        // Posts to the calling thread's looper, or to the main looper when the thread has none;
        // release therefore runs on a later message-loop pass, outside the synchronized block.
        Handler(Looper.myLooper() ?: Looper.getMainLooper()).post {
            release(this, function)
        }
    }

    companion object {
        /** Rebuilds the sorted layer item lists from [MapRenderer.layerEntries], keeping parking areas last. */
        @JvmStatic
        fun rebuildLayerLists(renderer: MapRenderer) {
            val entries = renderer.layerEntries
            if (entries.isNullOrEmpty()) {
                renderer.markerList.clear()
                renderer.markerRenderList.clear()
                renderer.markerRemoveList.clear()
                renderer.groundSymbolItems.clear()
                return
            }
            val groundItems = ArrayList<GroundItem>()
            val symbolItems = ArrayList<ParkingLayerEntry>()
            val removeItems = ArrayList<ParkingLayerEntry>()
            val groundSymbols = ArrayList<GroundItem>()
            // When this flag is set, every list keeps only items whose level range contains the
            // current level index; otherwise all items are kept.
            val isParking = renderer.pendingFlag.get()
            for (entry in entries) {
                if (isParking) {
                    // Only items whose level range contains the current level index
                    val gi = entry.second.groundItems?.filter { it.layerType != GeometryLayerType.GROUND_SYMBOL && (it.levelRange?.minLevel ?: -1) <= renderer.primaryLayerIndex && renderer.primaryLayerIndex <= (it.levelRange?.maxLevel ?: -1) }
                    gi?.let { groundItems.addAll(it) }
                    val gs = entry.second.groundItems?.filter { it.layerType == GeometryLayerType.GROUND_SYMBOL && (it.levelRange?.minLevel ?: -1) <= renderer.primaryLayerIndex && renderer.primaryLayerIndex <= (it.levelRange?.maxLevel ?: -1) }
                    gs?.let { groundSymbols.addAll(it) }
                    // Render and remove entries are checked against secondaryLayerIndex rather
                    // than primaryLayerIndex. A null levelRange becomes -1..-1, which matches only
                    // an index of -1.
                    entry.second.renderEntries?.filter { (it.levelRange?.minLevel ?: -1) <= renderer.secondaryLayerIndex && renderer.secondaryLayerIndex <= (it.levelRange?.maxLevel ?: -1) }?.let { symbolItems.addAll(it) }
                    entry.second.removeEntries?.filter { (it.levelRange?.minLevel ?: -1) <= renderer.secondaryLayerIndex && renderer.secondaryLayerIndex <= (it.levelRange?.maxLevel ?: -1) }?.let { removeItems.addAll(it) }
                } else {
                    entry.second.groundItems?.filter { it.layerType != GeometryLayerType.GROUND_SYMBOL }?.let { groundItems.addAll(it) }
                    entry.second.groundItems?.filter { it.layerType == GeometryLayerType.GROUND_SYMBOL }?.let { groundSymbols.addAll(it) }
                    entry.second.renderEntries?.let { symbolItems.addAll(it) }
                    entry.second.removeEntries?.let { removeItems.addAll(it) }
                }
            }
            // Items are sorted first, then PARKING_AREA items are moved to the end. Because the
            // filter walks the sorted list, they keep their sorted order among themselves.
            groundItems.sort()
            val parkingOnly = groundItems.filter { it.layerType == GeometryLayerType.PARKING_AREA }
            groundItems.removeAll(parkingOnly.toSet())
            groundItems.addAll(parkingOnly)
            symbolItems.sort(); removeItems.sort(); groundSymbols.sort()
            // Each field is pointed at a newly built list, so a reader still holding the old
            // reference keeps a complete list.
            synchronized(renderer.markerList) { renderer.markerList = groundItems }
            synchronized(renderer.markerRenderList) { renderer.markerRenderList = symbolItems }
            synchronized(renderer.markerRemoveList) { renderer.markerRemoveList = removeItems }
            synchronized(renderer.groundSymbolItems) { renderer.groundSymbolItems = groundSymbols }
        }

        /** Signed difference between two angles in degrees, taking the shorter way around the circle. */
        @JvmStatic
        fun angleDiff(a: Float, b: Float): Float {
            // Maps a negative b into 0..360; for example, -90 becomes 270.
            val norm2 = if (b < 0.0f) 360 - abs(b) else b
            // A zero a counts as 360. An a below 90 is lifted by 360 when b is above 270, so both
            // angles sit on the same side of the 0/360 seam.
            val norm1raw = if (a == 0.0f) 360.0f else if (a < 90.0f && norm2 > 270.0f) a + 360 else a
            // Angles that are equal under any of these normalizations differ by 0.
            if (norm2 == a || a == b || norm1raw == norm2 || norm1raw == b) return 0.0f
            // Example: a = 0 and b = 90 give norm1raw 360; rad1 = 360 - (360 + 90) = -90 and rad2
            // = 270, so the smaller-magnitude value -90 is returned. With a = 10 and b = 350, a is
            // lifted to 370 and both candidates are 20.
            val rad1 = norm1raw - ((if (norm2 >= 180.0f) 0.0f else 360.0f) + norm2)
            val rad2 = norm1raw - norm2
            // When both candidates have equal magnitude, rad2 is returned.
            return if (abs(rad1) >= abs(rad2)) rad2 else rad1
        }

        /**
         * These overloads differ only in the type of the value array and forward to the matching
         * update method, always passing -1L as the last argument.
         */
        @JvmStatic
        fun updateAttribute(renderer: MapRenderer, cache: BufferCache, name: String, indices: IntArray, values: FloatArray) { renderer.updateSpeedData(cache, name, indices, values, -1L) }

        @JvmStatic
        fun updateAttribute(renderer: MapRenderer, cache: BufferCache, name: String, indices: IntArray, values: ShortArray) { renderer.updateShortData(cache, name, indices, values, -1L) }

        @JvmStatic
        fun updateAttribute(renderer: MapRenderer, cache: BufferCache, name: String, indices: IntArray, values: IntArray) { renderer.updateTargetIdc(cache, name, indices, values, -1L) }
    }
}
