/*
 * Holds the render state of an abstract map renderer: camera parameters, two style objects, marker
 * and ground-object lists, texture and buffer caches, and atomic flags. Most members are accessors
 * whose names differ from the fields they return, so callers should go by the field each one
 * reads. Only a few methods compute anything. A companion helper re-sorts a marker map, one method
 * widens level ranges from the secondary style, one quantizes the zoom into steps, and one derives
 * the projection scale from tilt. Ground objects are copied out while holding a lock on their map.
 */
package com.brisavik.knsdk.maprender

import android.opengl.GLSurfaceView
import com.brisavik.knsdk.cache.TextureCache
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.core.CameraState
import com.brisavik.knsdk.display.MapController
import com.brisavik.knsdk.gl.BufferCache
import com.brisavik.knsdk.gl.FrameClock
import com.brisavik.knsdk.label.FetchFlaggedListRequest
import com.brisavik.knsdk.label.PoiOverlapSolver
import com.brisavik.knsdk.label.RouteArrowLayer
import com.brisavik.knsdk.listeners.MapEventListener
import com.brisavik.knsdk.map.knmaprenderer.MoveAnimationPoint
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.knmapview.idl.KNMiniMapImageLoadListener
import com.brisavik.knsdk.map.uicustomsupport.idl.KNMapMarkerSeal
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapMarker
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapUserLocation
import com.brisavik.knsdk.map.uicustomsupport.renewal.constants.KNMapGroundObjectConstants
import com.brisavik.knsdk.GroundItem
import com.brisavik.knsdk.ParkingLayerEntry
import com.brisavik.knsdk.RouteLayer
import com.brisavik.knsdk.overlays.MapText
import com.brisavik.knsdk.style.MapStyle
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

/**
 * Members used below but not declared here, such as mapBounds, zoomValue, fovScale,
 * projectionScale, layoutReady and the readiness flags, are inherited.
 */
abstract class MapRenderer : MapViewBase(),
    GLSurfaceView.Renderer,
    MapEventListener,
    KNMapViewApi,
    MapRendererCallback {

    @JvmField
    var userLocation: KNMapUserLocation? = null

    @JvmField
    var moveAnimationPoint: MoveAnimationPoint? = null

    @JvmField
    var miniMapLoadListener: KNMiniMapImageLoadListener? = null

    @JvmField
    var dirty = false

    @JvmField
    var active = false

    /**
     * Raised by updateTileBounds to the largest text-style maxLevel it has seen.
     */
    @JvmField
    var lockState = 0x0
    @JvmField
    var columnCount = 0
    @JvmField
    var layerCount = 0

    @JvmField
    var activeMarkerId = 0
    @JvmField
    var drawMode = 0

    @JvmField
    var minTileY = 0
    @JvmField
    var markerCount = 0
    @JvmField
    var viewWidth = 0f

    @JvmField
    var _zoom = 0f
    private var layerEntries = ArrayList<Any>()

    @JvmField
    var cameraMoving = false
    @JvmField
    val cameraDistance: Float = 0f

    @JvmField
    val viewId = 0

    /**
     * Starts at Int.MAX_VALUE, and buildingLevelMax starts at Int.MIN_VALUE, so the first
     * background poly style sets both. With no such styles they keep these sentinels.
     */
    @JvmField
    var buildingLevelMin = Int.MAX_VALUE
    @JvmField
    var buildingLevelMax = Int.MIN_VALUE

    @JvmField
    val renderLock = AtomicBoolean()

    @JvmField
    var cameraState2: MapController? = null

    @JvmField
    var mapStyle: MapStyle? = null
    @JvmField
    var programB: MapStyle? = null

    @JvmField
    var primaryCamera: PoiOverlapSolver? = null
    @JvmField
    var secondaryCamera: PoiOverlapSolver? = null

    @JvmField
    var markerList: ArrayList<GroundItem>? = null
    @JvmField
    val layerObjects: ArrayList<MapText> = ArrayList()
    @JvmField
    val markerItemsB: ArrayList<MapText> = ArrayList()

    @JvmField
    var markerRenderList: ArrayList<ParkingLayerEntry>? = null
    @JvmField
    var markerRemoveList: ArrayList<ParkingLayerEntry>? = null

    @JvmField
    var groundSymbolItems: ArrayList<GroundItem>? = null
    @JvmField
    var groundTiles: ArrayList<RouteLayer>? = null

    @JvmField
    val tileCache = ArrayList<RouteLayer>()

    @JvmField
    var cachedTiles: ArrayList<RouteLayer>? = null
    @JvmField
    var groundObjectRemoveList: ArrayList<RouteLayer>? = null
    @JvmField
    val circleList: ArrayList<MapText> = ArrayList()

    @JvmField
    var stringCacheA: TextureCache<String>? = null
    @JvmField
    var circleIds2: TextureCache<Int>? = null
    @JvmField
    var endHandle: TextureCache<Int>? = null
    @JvmField
    var handleCache: TextureCache<Int>? = null

    @JvmField
    val glReady = AtomicBoolean()
    @JvmField
    val modelMatrix2 = FloatArray(0)

    @JvmField
    var matrixHash = 0

    @JvmField
    val cameraState = CameraState()

    @JvmField
    var _fov = 0f

    /**
     * Insertion-ordered, and read only under its own lock in getGroundObjects.
     */
    @JvmField
    var groundObjectMapAlt: LinkedHashMap<Int, KNMapGroundObjectConstants> = LinkedHashMap()

    /**
     * Both clearTileRenderer methods reset one half of this layer's state in place.
     */
    @JvmField
    val routeController: RouteArrowLayer = RouteArrowLayer()
    @JvmField
    val cornerPoints: Array<FloatPoint> = emptyArray()
    @JvmField
    val busy = AtomicBoolean()

    @JvmField
    val frameClock: FrameClock = FrameClock()

    @JvmField
    var trafficLayer: BufferCache? = null
    @JvmField
    var dotTexture: BufferCache? = null
    @JvmField
    var labelLayer: BufferCache? = null
    @JvmField
    var fogShader: BufferCache? = null
    @JvmField
    var camera: BufferCache? = null
    @JvmField
    var cameraLayer: BufferCache? = null
    @JvmField
    var hudLayer: BufferCache? = null

    companion object {
        @JvmStatic
        fun emptyGroundObjects(): List<KNMapGroundObjectConstants> = emptyList()

        // Re-inserts all markers in their natural order once any of them has a non-zero priority.
        @JvmStatic
        fun retainPriorityMarkers(map: LinkedHashMap<Int, KNMapMarkerSeal>) {
            // An empty map is left untouched.
            if (map.isEmpty()) return
            val markerList = ArrayList<KNMapMarkerSeal>()

            // The collected markers are used only to tell whether any marker has a non-zero
            // priority. The reordering below covers every entry.
            for (seal in map.values) {
                val isImportant = when (seal) {
                    is KNMapMarker -> seal.priority != 0
                    is KNMapUserLocation -> seal.priority != 0
                    else -> false
                }
                if (isImportant) {
                    markerList.add(seal)
                }
            }
            if (markerList.size > 0) {
                // sort() uses the seals' natural ordering, so the final map order comes from
                // compareTo and not from the old keys.
                val values = map.values.toMutableList()
                values.sort()
                // The map is cleared and refilled so that LinkedHashMap iteration follows the
                // sorted order.
                map.clear()
                for (seal in values) {
                    val id: Int
                    if (seal is KNMapMarker) {
                        id = seal.id
                    } else if (seal is KNMapUserLocation) {
                        id = seal.id
                    } else {
                        // Seals that are neither markers nor user locations all get key -1, so
                        // only the last of them in sorted order remains.
                        id = -1
                    }
                    map[id] = seal
                }
            }
        }
    }

    fun getZoomOption(): TextureCache<Int>? {
        return circleIds2
    }

    /**
     * Returns true only when readyFlag is set and stateB is not -1. If stateA is -1, nameA must
     * also match the literal.
     */
    fun isCameraReady(): Boolean {
        if (!readyFlag.get()) return false
        // a missing state A is only accepted for the "nothings" name
        if (stateA == -1 && nameA != "nothings") return false
        if (stateB == -1) return false
        return true
    }

    fun getMoveAnimationPoint(): MoveAnimationPoint? {
        return moveAnimationPoint
    }

    fun resetCameraParams() {
        // Zeroes both corners of the shared bounds object in place, so every holder of mapBounds
        // sees the reset.
        val bounds = mapBounds
        bounds.min.x = 0
        bounds.min.y = 0
        bounds.max.x = 0
        bounds.max.y = 0
        val state = CameraState()
        state.scale = cameraState.scale
    }

    fun getTrafficLayer(): BufferCache? {
        return trafficLayer
    }

    fun getRenderConfig(): FrameClock {
        return frameClock
    }

    /**
     * Returns a snapshot copied under the lock, so callers can iterate it while others change the
     * map. When the map is empty, it returns the immutable shared empty list instead.
     */
    fun getGroundObjects(): List<KNMapGroundObjectConstants> {
        val markers = ArrayList<KNMapGroundObjectConstants>()
        synchronized(groundObjectMapAlt) {
            if (!groundObjectMapAlt.isEmpty()) {
                for (obj in groundObjectMapAlt.values) {
                    markers.add(obj)
                }
            } else {
                return emptyList()
            }
        }
        return markers
    }

    /**
     * Only widens the ranges and never resets them, so repeated calls keep the extremes of every
     * style seen. For example, poly levels 3..12 and 5..18 give buildingLevelMin 3 and
     * buildingLevelMax 18.
     */
    fun updateTileBounds() {
        val style = programB
        if (style != null) {
            val bg = style.backgroundStyle
            if (bg != null) {
                for (entry in bg.polyStyleMap.entries) {
                    val value = entry.value
                    buildingLevelMin = min(buildingLevelMin, value.minLevel)
                    buildingLevelMax = max(buildingLevelMax, value.maxLevel)
                }
            }
        }
        val style2 = programB
        if (style2 != null) {
            val ts = style2.textStyleSet
            if (ts != null) {
                for (entry in ts.textStyleMap.entries) {
                    val value = entry.value
                    minTileY = min(minTileY, value.minLevel)
                    lockState = max(lockState, value.maxLevel)
                }
            }
        }
    }

    /**
     * Returns columnCount. viewWidth is read by getCameraTilt instead.
     */
    fun getViewWidth(): Int {
        return columnCount
    }

    /**
     * Grows the step from 0.16 by factors of 1.5 until zoomValue falls below 1.5 times the step.
     * It then returns the largest multiple of that step not above zoomValue, and never less than
     * 0.16. For example, zoomValue 1.0 passes steps 0.24, 0.36, 0.54 and 0.81, stops because 1.0 <
     * 1.215, and returns 1.0 − 0.19 = 0.81.
     */
    fun calculateZoomStep(): Float {
        val v = zoomValue
        // Without this guard, an infinite or NaN zoom would never compare below the next step, and
        // the loop would not end.
        if (v.isInfinite() || v.isNaN()) return 1.0f
        var step = 0.16f
        while (true) {
            val next = 1.5f * step
            val cur = zoomValue
            if (cur < next) {
                var remainder = cur % step
                if (remainder == 0f || sign(remainder).toDouble() == sign(step).toDouble()) {
                    // remainder already has the divisor's sign
                } else {
                    // Kotlin's % keeps the dividend's sign, so a negative remainder is shifted up
                    // by one step. For example, −1.0 % 0.16 ≈ −0.04 becomes 0.12. That gives
                    // −1.12, which the clamp raises to 0.16.
                    remainder += step
                }
                step = max(cur - remainder, 0.16f)
                return step
            }
            step = next
        }
    }

    fun getZoom(): Float {
        return _zoom
    }

    /**
     * Clears the sub-side location, entries and indices, then requests a redraw so the next frame
     * is drawn without them.
     */
    fun clearTileRenderer() {
        val renderer = routeController
        renderer.subLocation = null
        renderer.styleLoader.subEntries.clear()
        renderer.mainStartIdx = 0
        renderer.subIdx = 0
        renderer.styleLoader.requestRedraw()
    }

    /**
     * Does the same for the main side: location, entries and indices are cleared before the redraw
     * request.
     */
    fun clearTileRendererNext() {
        val renderer = routeController
        renderer.mainLocation = null
        renderer.styleLoader.mainEntries.clear()
        renderer.unusedIdx = 0
        renderer.mainIdx = 0
        renderer.styleLoader.requestRedraw()
    }

    fun getRoadLayer(): BufferCache? {
        return dotTexture
    }

    fun getCameraLayer(): BufferCache? {
        return cameraLayer
    }

    fun getTileRenderer(): RouteArrowLayer {
        return routeController
    }

    fun getLabelLayer(): BufferCache? {
        return labelLayer
    }

    fun getStyleName(): TextureCache<String>? {
        return stringCacheA
    }

    fun getPoiLayer(): BufferCache? {
        return camera
    }

    fun getUserLocation(): KNMapUserLocation? = userLocation

    /**
     * Returns _fov.
     */
    fun getMapScale(): Float {
        return _fov
    }

    /**
     * Returns viewWidth.
     */
    fun getCameraTilt(): Float {
        return viewWidth
    }

    fun getOverlayLayer(): BufferCache? {
        return hudLayer
    }

    /**
     * Returns the busy flag.
     */
    fun getRenderReady(): AtomicBoolean {
        return busy
    }

    fun getRotationOption(): TextureCache<Int>? {
        return handleCache
    }

    fun isCameraMoving(): Boolean {
        return cameraMoving
    }

    /**
     * Returns layerCount.
     */
    fun getViewHeight(): Int {
        return layerCount
    }

    fun updateCameraTilt() {
        // fovScale is set to 0.5 only when the global scale is 1.0, a mini-map listener is
        // attached and layout is ready. Otherwise it keeps whatever value it already had.
        if (FetchFlaggedListRequest.scale == 1.0f && miniMapLoadListener != null && layoutReady.get()) {
            fovScale = 0.5f
        }
        // Tilt is divided by 1.5 and then treated as degrees. The result is scale × fovScale ÷
        // cos(angle). For example, tilt 60 gives 40°, cos ≈ 0.766 and a factor ≈ 1.305, so scale 2
        // with fovScale 1 yields ≈ 2.61.
        val angle = cameraState.tilt.toDouble() / 1.5f
        val f = 1.0f / cos(Math.toRadians(angle)).toFloat()
        projectionScale = cameraState.scale * fovScale * f
    }

    fun getCameraLayerX(): BufferCache? {
        return fogShader
    }

    /**
     * Returns activeMarkerId.
     */
    fun getMapPadding(): Int {
        return activeMarkerId
    }

    /**
     * Returns matrixHash.
     */
    fun getTileCount(): Int {
        return matrixHash
    }

    /**
     * Returns viewId, which is always 0 because it is a val initialized to 0.
     */
    fun getTileSize(): Int {
        return viewId
    }

    /**
     * Returns markerCount.
     */
    fun getTileOffsetX(): Int {
        return markerCount
    }

    /**
     * Returns drawMode.
     */
    fun getTileOffsetY(): Int {
        return drawMode
    }

    fun getTiltOption(): TextureCache<Int>? {
        return endHandle
    }

}
