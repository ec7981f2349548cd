/*
 * Declares an abstract map renderer that is at once the GLSurfaceView renderer, a map event
 * listener and the map view and overlay API, so a subclass must supply the drawing and API bodies.
 * The class itself holds only state: camera listeners and flags, view size, GL matrices and
 * buffers, texture and buffer caches, and ordered lookup maps for markers, ground objects and
 * texts. The nested FrameRateCounter averages per-frame times over a window of about one second
 * and reports a scaled target frame rate.
 */
package com.brisavik.knsdk.maprender

import android.content.Context
import android.graphics.Paint
import android.opengl.GLSurfaceView
import android.util.SparseBooleanArray
import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.display.MapController
import com.brisavik.knsdk.gesture.RenderListener
import com.brisavik.knsdk.gl.BufferCache
import com.brisavik.knsdk.gl.FrameClock
import com.brisavik.knsdk.label.LabelPlacer
import com.brisavik.knsdk.label.PoiOverlapSolver
import com.brisavik.knsdk.label.RouteArrowLayer
import com.brisavik.knsdk.cache.TextureCache
import com.brisavik.knsdk.map.knmaprenderer.MoveAnimationPoint
import com.brisavik.knsdk.map.knmaprenderer.objects.KNCarCanvas
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCameraUpdate
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.knmapview.idl.KNMiniMapImageLoadListener
import com.brisavik.knsdk.map.knmapview.idl.OnKNMapOverlayObjectClickListener
import com.brisavik.knsdk.map.knmapview.idl.OnKNMoveCameraListener
import com.brisavik.knsdk.map.uicustomsupport.idl.KNMapMarkerSeal
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapSimpleText
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapUserLocation
import com.brisavik.knsdk.map.uicustomsupport.renewal.constants.KNMapGroundObjectConstants
import com.brisavik.knsdk.scene.CameraState
import com.brisavik.knsdk.scene.RenderState
import com.brisavik.knsdk.event.MapEventListener
import com.brisavik.knsdk.style.MapStyle
import com.brisavik.knsdk.layer.LayerData
import com.brisavik.knsdk.GroundItem
import com.brisavik.knsdk.ParkingLayerEntry
import com.brisavik.knsdk.RouteLayer
import com.brisavik.knsdk.maptext.MapText
import java.nio.FloatBuffer
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * As a GLSurfaceView.Renderer, its surface and draw callbacks run on the GL thread, while the API
 * interfaces are normally called from the UI thread, so the same fields are read from both
 * threads.
 */
abstract class MapRenderer : MapViewBase(), GLSurfaceView.Renderer, MapEventListener, KNMapViewApi, MapOverlayApi {

    @JvmField
    var cachedState1: Int = 0


    @JvmField
    var cameraMoveListener: OnKNMoveCameraListener? = null


    @JvmField
    var animating: Boolean = false


    @JvmField
    var cachedState2: Int = 0


    @JvmField
    var cameraMoveEndListener: OnKNMoveCameraListener? = null


    @JvmField
    var dirty: Boolean = false


    @JvmField
    var moveAnimationPoint: MoveAnimationPoint? = null


    @JvmField
    var miniMapLoadListener: KNMiniMapImageLoadListener? = null


    @JvmField
    var userLocation: KNMapUserLocation? = null


    /**
     * Nullable, so it is stored as a boxed Long and starts as null rather than 0.
     */
    @JvmField
    var lastFrameTimeNanos: Long? = null


    @JvmField
    var frameDeltaMillis: Float = 0f


    @JvmField
    var buildingLevelMax: Int = 0


    @JvmField
    var lockState: Int = 0


    @JvmField
    var carCanvas: KNCarCanvas? = null


    @JvmField
    var paint: Paint? = null


    @JvmField
    var animationStopListener: AnimationStopListener? = null


    @JvmField
    var renderUpdateCommand: RenderListener? = null


    @JvmField
    var cameraUpdate: KNMapCameraUpdate? = null


    @JvmField
    var pendingCameraUpdateFlag: Int = 0


    @JvmField
    var rowCount: Int = 0


    @JvmField
    var columnCount: Int = 0


    @JvmField
    var layerCount: Int = 0


    @JvmField
    var cameraDistance: Float = 0f


    @JvmField
    var markerCount: Int = 0


    @JvmField
    var markerScale: Float = 0f


    @JvmField
    var drawMode: Int = 0


    @JvmField
    var labelScale: Float = 0f


    @JvmField
    var displayMode: Int = 0


    @JvmField
    var indoorMode: Int = 0


    @JvmField
    var cameraMoving: Boolean = false


    @JvmField
    var isFlat: Boolean = false


    /**
     * The star projection means elements come back as Any? and nothing but null can be added
     * through this reference.
     */
    @JvmField
    var layerEntries: ArrayList<*>? = null


    @JvmField
    var groundObjects: List<LayerData>? = null


    @JvmField
    var mapLayers: List<LayerData>? = null


    @JvmField
    var hasOverlay: Boolean = false


    @JvmField
    var polygonList: List<LayerData>? = null


    @JvmField
    var markerObjects: List<LayerData>? = null


    @JvmField
    var cameraList: List<LayerData>? = null


    @JvmField
    var viewWidth: Float = 0f


    @JvmField
    var viewHeight: Float = 0f


    @JvmField
    var stableFrameCount: Int = 0


    @JvmField
    var endIndex: Int = 0


    @JvmField
    var forceRedraw: Boolean = false


    @JvmField
    var layerIndex: Int = 0


    @JvmField
    var frameSkip: Int = 0


    @JvmField
    var animationState2: Int = 0


    @JvmField
    var cameraMoveListener2: OnKNMoveCameraListener? = null


    @JvmField
    var minZoom: Int = 0


    @JvmField
    var overlayClickListener: OnKNMapOverlayObjectClickListener? = null


    @JvmField
    val viewId: Int = 0


    @JvmField
    val minTilt: Float = 0f


    @JvmField
    var cameraState2: MapController? = null


    @JvmField
    var mapStyle: MapStyle? = null


    @JvmField
    var programB: MapStyle? = null


    @JvmField
    var buildingLevelMin: Int = 0


    @JvmField
    var minTileY: Int = 0


    @JvmField
    val drawLock: AtomicBoolean? = null


    @JvmField
    var primaryCamera: PoiOverlapSolver? = null


    @JvmField
    var secondaryCamera: PoiOverlapSolver? = null


    @JvmField
    var markerList: ArrayList<GroundItem>? = null


    @JvmField
    val layerObjects: ArrayList<MapText>? = null


    @JvmField
    val markerItemsB: ArrayList<MapText>? = null


    @JvmField
    var markerRenderList: ArrayList<ParkingLayerEntry>? = null


    @JvmField
    var markerRemoveList: ArrayList<ParkingLayerEntry>? = null


    @JvmField
    var groundSymbolItems: ArrayList<GroundItem>? = null


    @JvmField
    var groundTiles: ArrayList<RouteLayer>? = null


    @JvmField
    var groundTilesBuffer: ArrayList<RouteLayer>? = null


    /**
     * Both the array and each slot are nullable, so readers must check every element as well as
     * the array.
     */
    @JvmField
    var tileArray: Array<RouteLayer?>? = null


    @JvmField
    val tileCache: ArrayList<RouteLayer>? = null


    @JvmField
    var cachedTiles: ArrayList<RouteLayer>? = null


    @JvmField
    var groundObjectRemoveList: ArrayList<RouteLayer>? = null


    @JvmField
    val circleList: ArrayList<MapText>? = null


    @JvmField
    val listeners: ArrayList<MapText>? = null


    @JvmField
    var stringCacheA: TextureCache<String>? = null


    @JvmField
    var stringCacheB: TextureCache<String>? = null


    @JvmField
    var circleIds2: TextureCache<Int>? = null


    @JvmField
    var endHandle: TextureCache<Int>? = null


    @JvmField
    var handleCache: TextureCache<Int>? = null


    @JvmField
    val glReady: AtomicBoolean? = null


    @JvmField
    var projectionMatrix: FloatArray? = null


    @JvmField
    var viewMatrix: FloatArray? = null


    @JvmField
    var modelMatrix: FloatArray? = null


    @JvmField
    val mvpMatrix: FloatArray? = null


    @JvmField
    var viewMatrix2: FloatArray? = null


    @JvmField
    val mvpMatrix2: FloatArray? = null


    @JvmField
    var inverseMatrix: FloatArray? = null


    @JvmField
    val modelMatrix2: FloatArray? = null


    @JvmField
    val modelMatrix3: FloatArray? = null


    @JvmField
    val billboardMatrix: FloatArray? = null


    @JvmField
    var inverseMvp: FloatArray? = null


    @JvmField
    val identityMatrix: FloatArray? = null


    @JvmField
    val inverseMvpAlt: FloatArray? = null


    @JvmField
    val inverseMvpAlt2: FloatArray? = null


    @JvmField
    var matrixHash: Int = 0


    /**
     * SparseBooleanArray maps int keys to booleans without boxing and finds keys by binary search,
     * so lookups cost log n rather than hashing.
     */
    @JvmField
    var visibleFlags: SparseBooleanArray? = null


    @JvmField
    var selectedFlags: SparseBooleanArray? = null


    @JvmField
    val backgroundColor2: FloatArray? = null


    @JvmField
    val cameraState: CameraState? = null


    @JvmField
    val bufferB: CameraState? = null


    @JvmField
    val bufferC: CameraState? = null


    @JvmField
    var activeMarkerId: Int = 0


    @JvmField
    var activeRouteId: Int = 0


    @JvmField
    var lineWidth: Float = 0f


    @JvmField
    val renderState: RenderState? = null


    /**
     * These maps are LinkedHashMaps, so iterating them visits entries in the order they were first
     * inserted; putting an existing key again keeps its original position.
     */
    @JvmField
    val carCanvasMap: LinkedHashMap<Int, KNCarCanvas>? = null


    @JvmField
    val markerSeals: LinkedHashMap<Int, KNMapMarkerSeal>? = null


    @JvmField
    var markerSeals2: LinkedHashMap<Int, KNMapMarkerSeal>? = null


    @JvmField
    val circleIds: LinkedHashMap<Int, Int>? = null


    @JvmField
    val groupIndexMap: LinkedHashMap<Int, Int>? = null


    @JvmField
    val groupCountMap: LinkedHashMap<Int, Int>? = null


    @JvmField
    val groundObjectMap: LinkedHashMap<Int, KNMapGroundObjectConstants>? = null


    @JvmField
    var groundObjectMapAlt: LinkedHashMap<Int, KNMapGroundObjectConstants>? = null


    @JvmField
    val groundObjectConstants: LinkedHashMap<Int, KNMapGroundObjectConstants>? = null


    @JvmField
    val simpleTextMap: LinkedHashMap<String, KNMapSimpleText>? = null


    @JvmField
    val routeController: RouteArrowLayer? = null


    @JvmField
    val viewBounds: MBR? = null


    @JvmField
    val cameraBounds: MBR? = null


    @JvmField
    val anchorPoint: FloatPoint? = null


    /**
     * As with tileArray, the array and each point may be null.
     */
    @JvmField
    val cornerPoints: Array<FloatPoint?>? = null


    @JvmField
    val busy: AtomicBoolean? = null


    @JvmField
    var anchorX2: Float = 0f


    @JvmField
    var anchorY2: Float = 0f


    @JvmField
    var anchorOffsetX: Float = 0f


    @JvmField
    var anchorOffsetY: Float = 0f


    @JvmField
    var alphaFactor: Float = 0f


    @JvmField
    var halfFrustumHeight: Float = 0f


    @JvmField
    val glIndices: IntArray? = null


    @JvmField
    var anchorX: Float = 0f


    @JvmField
    var anchorY: Float = 0f


    /**
     * Reads from a java.nio FloatBuffer start at its current position, so whatever fills these
     * buffers decides where a later reader begins.
     */
    @JvmField
    var vertexBuffer: FloatBuffer? = null


    @JvmField
    val bufferRows: Int = 0


    @JvmField
    var normalBuffer: FloatBuffer? = null


    @JvmField
    val normalBufferId: Int = 0


    @JvmField
    var colorBuffer: FloatBuffer? = null


    @JvmField
    var colorBuffer2: FloatBuffer? = null


    @JvmField
    val frameClock: FrameClock? = null


    @JvmField
    var trafficLayer: BufferCache? = null


    @JvmField
    var labelTexture: BufferCache? = null


    @JvmField
    var carLayer: BufferCache? = null


    @JvmField
    var carShadowTexture: BufferCache? = null


    @JvmField
    var iconShader: BufferCache? = null


    @JvmField
    var carShader: BufferCache? = null


    @JvmField
    var arrowLayer: BufferCache? = null


    @JvmField
    var groundTexture: BufferCache? = null


    @JvmField
    var arrowTexture: BufferCache? = null


    @JvmField
    var dotTexture: BufferCache? = null


    @JvmField
    var labelLayer: BufferCache? = null


    @JvmField
    var fogShader: BufferCache? = null


    @JvmField
    var camera: BufferCache? = null


    @JvmField
    val cameraController: BufferCache? = null


    @JvmField
    var cameraLayer: BufferCache? = null


    @JvmField
    var hudLayer: BufferCache? = null


    @JvmField
    val animationState: FrameRateCounter? = null


    @JvmField
    var zoomScale: Float = 0f


    @JvmField
    var displayType: KNDisplayType? = null


    @JvmField
    var displayType2: KNDisplayType? = null


    @JvmField
    val backgroundColor: FloatArray? = null


    @JvmField
    val fogColor: FloatArray? = null


    @JvmField
    val ambientColor: FloatArray? = null


    @JvmField
    var isTiltEnabled: Boolean = false


    @JvmField
    var isRotateEnabled: Boolean = false


    @JvmField
    var buildingsEnabled: Boolean = false


    @JvmField
    var frameStartTime: Long = 0L


    @JvmField
    var frameLimit: Int = 0


    @JvmField
    var context: Context? = null


    @JvmField
    val isCameraDirty: AtomicBoolean? = null


    @JvmField
    val labelPlacer: LabelPlacer? = null


    @JvmField
    val cameraLock: LabelPlacer? = null


    @JvmField
    var appliedPoiRatio: Float = 0f


    @JvmField
    var endAngle: Float = 0f


    @JvmField
    val isMultiView: Boolean = false


    @JvmField
    var pendingKey: String? = null


    /**
     * Nested rather than inner, so it holds no reference to the renderer and may be created and
     * used on its own.
     */
    class FrameRateCounter {
        /**
         * Sum of the frameTime values passed since the window began, in whatever unit the caller
         * uses.
         */
        var totalTime: Long = 0
        var frameCount: Int = 0
        /**
         * Wall-clock milliseconds from System.currentTimeMillis when the current window began.
         */
        var windowStart: Long = 0
        /**
         * Whole-number mean of the window's frame times; the remainder is dropped, so times of 16,
         * 17 and 17 give 50 / 3 = 16.
         */
        var averageFrameTime: Long = 0
        /**
         * With the default of 40 the fps getter returns 32.6.
         */
        var targetFps: Float = 40f
        val windowMillis: Float = 1000f

        init {
            System.nanoTime()
            System.nanoTime()
        }

        /** Adds a frame time and updates the average; the sums restart once more than a second has passed. */
        fun recordFrame(frameTime: Long) {
            // A zero count means no frame is in the window yet, so the window starts now; on that
            // path the elapsed-time check below is then false.
            if (frameCount == 0) {
                windowStart = System.currentTimeMillis()
            }
            // Only strictly more than 1000 ms restarts the window, so a gap of exactly 1000 ms
            // keeps adding to it. After a restart the average covers only the new frame: an
            // average of 16 over 60 frames followed, 1001 ms after the window start, by a frame
            // time of 30 gives a count of 1, a total of 30 and an average of 30.
            if (System.currentTimeMillis() - windowStart > 1000) {
                windowStart = System.currentTimeMillis()
                frameCount = 0
                totalTime = 0
            }
            // The count is raised before the division, so the divisor is at least 1 and the
            // division below can never divide by zero.
            frameCount++
            val count = frameCount
            totalTime += frameTime
            // Long divided by Int gives a Long, which truncates toward zero.
            averageFrameTime = totalTime / count
        }

        /** Scaled target rate, or 0 when no positive target is set. */
        val fps: Float
            get() {
                // Reads the target once, so the check and the multiply see the same value.
                val target = targetFps
                // Zero or a negative target yields 0; any positive target is scaled by 0.815, so
                // 40 gives 32.6 and 60 gives 48.9.
                return if (target <= 0.0f) 0.0f else 0.815f * target
            }
    }

}
