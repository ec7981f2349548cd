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
import com.brisavik.knsdk.lod.LodManager
import com.brisavik.knsdk.map.knmaploader.parking.idl.KNMapParkingLotReceiver
import com.brisavik.knsdk.map.knmaploader.parking.settings.deliver.KNMapParkingLot
import com.brisavik.knsdk.map.MapEntry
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
import com.brisavik.knsdk.core.CameraState
import com.brisavik.knsdk.core.RenderState
import com.brisavik.knsdk.listeners.MapEventListener
import com.brisavik.knsdk.style.MapStyle
import com.brisavik.knsdk.layer.LayerData
import com.brisavik.knsdk.GroundItem
import com.brisavik.knsdk.ParkingLayerEntry
import com.brisavik.knsdk.RouteLayer
import com.brisavik.knsdk.overlays.MapText
import java.nio.FloatBuffer
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import android.os.Bundle
import android.os.Handler
import android.os.Message
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.R
import com.brisavik.knsdk.actor.DipConverter
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.label.LabelFonts
import com.brisavik.knsdk.listener.ClickCallback
import com.brisavik.knsdk.render.ActiveRenderCounter
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.session.MapLevelData
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import com.brisavik.knsdk.label.FetchFlaggedListRequest
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapMarker
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import android.opengl.Matrix
import com.brisavik.knsdk.drawing.DrawItem
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapCircle
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolygon
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolyline
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapSegmentPolyline
import kotlinx.coroutines.delay
import android.graphics.RectF
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCoordinateRegion
import com.brisavik.knsdk.maplayer.LayerManager
import com.brisavik.knsdk.maplayer.MapLayer
import com.brisavik.knsdk.matrix.MatrixUtils
import com.brisavik.knsdk.recycle.RecycleQueue
import com.brisavik.knsdk.route.RouteStore
import com.brisavik.knsdk.task.RenderTask
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.zoom.ZoomLevelTable
import kotlin.jvm.internal.Ref
import kotlin.math.sin
import com.brisavik.knsdk.KNBaseSDK
import com.brisavik.knsdk.display.MapDataManager
import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.gl.FrameScheduler
import com.brisavik.knsdk.label.LabelResources
import com.brisavik.knsdk.layer.parking.ParkingArea
import com.brisavik.knsdk.render.RenderListenerHolder
import javax.microedition.khronos.opengles.GL10
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.graphics.Bitmap
import android.opengl.GLException
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapCustomObject
import com.brisavik.knsdk.resource.ResourceLoader
import java.nio.IntBuffer
import kotlin.math.abs
import com.brisavik.knsdk.KNLocationType
import com.brisavik.knsdk.analytics.RouteDisplayFailEvent
import com.brisavik.knsdk.camera.GeometryUtil
import com.brisavik.knsdk.common.knconnection.KNConnection
import com.brisavik.knsdk.common.network.analytixlog.KNRouteDisplayFailType
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.label.ScreenConfig
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteSource
import com.brisavik.knsdk.label.RouteDisplayJob
import com.brisavik.knsdk.surface.SurfaceRenderCallback
import kotlinx.coroutines.async
import android.os.Looper
import com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.GeometryLayerType
import com.brisavik.knsdk.display.MeshCacheStore
import com.brisavik.knsdk.display.MeshSource
import com.brisavik.knsdk.monitor.ThermalMonitor
import com.brisavik.knsdk.cache.Texture
import android.util.SparseArray
import com.brisavik.knsdk.drawable.ArrowDrawer
import com.brisavik.knsdk.drawable.ShapeDrawer
import com.brisavik.knsdk.holder.ValueHolder
import com.brisavik.knsdk.label.MapViewRenderer
import com.brisavik.knsdk.maprender.ScreenBounds.CoupleEncodeOrDecode
import android.graphics.Color
import android.graphics.Rect
import com.brisavik.knsdk.framebuffer.Framebuffer
import com.brisavik.knsdk.listener.AngleUtils
import com.brisavik.knsdk.listener.KNMapPoiClickListener
import com.brisavik.knsdk.listener.KNMapUserLocationClickListener
import com.brisavik.knsdk.map.knmaprenderer.renderer.idl.KNCameraUpdateAnimationObserver
import com.brisavik.knsdk.map.knmaprenderer.renderer.idl.KNMarkerActionObserver
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicInteger
import com.brisavik.knsdk.listener.ChannelRequest
import com.brisavik.knsdk.listener.createRouteActor
import kotlinx.coroutines.Job
import android.opengl.GLES20
import android.opengl.GLES30
import com.brisavik.knsdk.DbSyncCallback
import com.brisavik.knsdk.meshdata.TextMesh

/**
 * As a GLSurfaceView.Renderer, its surface and draw callbacks run on the GL thread, while the API
 * interfaces are normally called from the UI thread, so the same fields are read from both
 * threads.
 */
abstract class MapRenderer(
    mapStyler: MapStyle,
    styleB: MapStyle?,
    viewId: Int,
    ctx: Context,
    density: Float,
    dipUtils: DipConverter
) : MapViewBase(ctx, density, dipUtils), GLSurfaceView.Renderer, MapEventListener, KNMapViewApi, MapOverlayApi,
    RenderListenerHolder, SurfaceRenderCallback, ICameraContext {

    /**
     * Second value of computeArray, applied only when the result has exactly three entries; it is
     * the level passed to visible-layer selection and to the primary solver.
     */
    @JvmField
    var textLevel: Int = 0

    /**
     * Gets onMoveFinish when the move-finish counter reaches four, but only while isCameraDirty is
     * false; it is then set to null, so each listener fires at most once.
     */
    var cameraMoveListener: OnKNMoveCameraListener? = null

    @JvmField
    var animating: Boolean = false

    /**
     * Third value of computeArray; it is the level used for traffic layer selection.
     */
    @JvmField
    var trafficLevel: Int = 0

    /**
     * Gets onMoveFinish at the same point as cameraMoveListener whether or not isCameraDirty is
     * set, and is then set to null.
     */
    var cameraMoveEndListener: OnKNMoveCameraListener? = null

    /**
     * When false, rebuildMarkerLists sorts its first list and puts kind 1 entries first; when
     * true, it sorts only the second list.
     */
    @JvmField var dirty: Boolean = false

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

    /**
     * Raised by updateTileBounds to the largest text-style maxLevel it has seen.
     */
    @JvmField
    var lockState = 0x0

    @JvmField
    var carCanvas: KNCarCanvas? = null

    @JvmField
    var paint: Paint? = null

    @JvmField
    var animationStopListener: AnimationStopListener? = null

    /**
     * Listener handed to the render state when it is created.
     */
    var renderUpdateCommand: RenderListener? = null

    /**
     * Reported to cameraObserver together with pendingCameraUpdateFlag, then set to null so each
     * update is reported once.
     */
    var cameraUpdate: KNMapCameraUpdate? = null

    /**
     * A nonzero value makes cameraUpdate get reported even in frames where the view matrix was not
     * rebuilt; it goes back to 0 after the report.
     */
    @JvmField
    var pendingCameraUpdateFlag: Int = 0

    @JvmField
    var rowCount: Int = 0

    @JvmField
    var columnCount: Int = 0

    @JvmField
    var layerCount: Int = 0

    /**
     * Refreshed from cameraState.distance before markers are drawn and again at the end of the
     * frame.
     */
    @JvmField
    var cameraDistance: Float = 0f

    @JvmField
    var markerCount: Int = 0

    @JvmField
    var markerScale: Float = 0f

    @JvmField
    var drawMode: Int = 0

    // ═══════════════════════════════════════════════════════════════
    // 렌더링 설정
    // ═══════════════════════════════════════════════════════════════
    @JvmField
    var labelScale: Float = 0f

    @JvmField
    var displayMode: Int = 0

    @JvmField
    var indoorMode: Int = 0

    /**
     * Applied copy of isFlat. It picks the background colour and is passed to every selection and
     * solver call. Because it only changes at frame start, all passes in one frame see the same
     * value.
     */
    @JvmField
    var cameraMoving: Boolean = false

    /**
     * Passed to the style's getBackgroundColor during construction, while it still holds false.
     */
    var isFlat: Boolean = false

    /**
     * The star projection means elements come back as Any? and nothing but null can be added
     * through this reference.
     */
    @JvmField
    var layerEntries: ArrayList<Pair<*, ParkingArea>>? = null

    /**
     * Input for the first distributeLayers pass in rebuildMarkerLists; overlayGroundObjects feeds
     * the second pass, which runs with the flag set to true.
     */
    @JvmField
    var groundObjects: List<LayerData>? = null

    @JvmField
    var mapLayers: List<LayerData>? = null

    /**
     * When true, traffic layers are selected and drawn each frame; otherwise layer 2 is marked
     * ready straight away.
     */
    @JvmField
    var hasOverlay: Boolean = false

    @JvmField
    var polygonList: List<LayerData>? = null

    @JvmField
    var markerObjects: List<LayerData>? = null

    @JvmField
    var cameraList: List<LayerData>? = null

    /**
     * Zero means the view size is not known yet; screenToNdc then falls back to ScreenConfig
     * dimensions.
     */
    @JvmField
    var viewWidth: Float = 0f

    @JvmField
    var viewHeight: Float = 0f

    /**
     * Counts frames while pendingFlagA is set. Above 10 it enables the text readiness check, above
     * 40 and 80 it forces two of the readiness parts, and it returns to 0 when the text count
     * changes or the render completes.
     */
    @JvmField
    var stableFrameCount: Int = 0

    /**
     * Total text count seen at the last readiness check; a change restarts stableFrameCount.
     */
    @JvmField
    var endIndex: Int = 0

    /**
     * Set after a POI ratio reset. It forces both solver blocks to run regardless of throttling
     * and is cleared once the primary block has run.
     */
    @JvmField
    var forceRedraw: Boolean = false

    @JvmField
    var layerIndex: Int = 0

    /**
     * Counts passes through the primary solver block, up to 20. From 20 on, solver throttling uses
     * computeDelay instead of 100 ms, unless frameSkipInterval is 2.
     */
    @JvmField
    var frameSkip: Int = 0

    /**
     * Zoom level that distributeLayers compares against poly style ranges; it also prefixes label
     * texture keys.
     */
    @JvmField
    var geometryLevel: Int = 0

    @JvmField
    var cameraMoveListener2: OnKNMoveCameraListener? = null

    @JvmField
    var minZoom: Int = 0

    @JvmField
    var overlayClickListener: OnKNMapOverlayObjectClickListener? = null

    /**
     * Passed with every GPU error report so reports can be told apart per view.
     */
    val viewId: Int = viewId

    val minTilt: Float = 0.72f

    /**
     * Taken from the SDK map manager during construction. Both PoiOverlapSolver instances assert
     * it is non-null, so a null here fails construction.
     */
    var mapController: MapController? = KNSDK.mapManager!!.mapController

    /**
     * Supplies the background colour for the current cameraMoving value.
     */
    var mapStyle: MapStyle? = mapStyler

    var programB: MapStyle? = styleB

    /**
     * Starts at Int.MAX_VALUE, and buildingLevelMax starts at Int.MIN_VALUE, so the first
     * background poly style sets both. With no such styles they keep these sentinels.
     */
    @JvmField
    var buildingLevelMin = Int.MAX_VALUE

    @JvmField
    var minTileY: Int = 0

    @JvmField
    val drawLock: AtomicBoolean? = null

    /**
     * Runs solveLabels into circleList and listeners. It is reset under its own lock on a POI
     * ratio change, and its centre is moved to the focused region's centre before solving.
     */
    var primaryCamera: PoiOverlapSolver? = null

    /**
     * Runs solveParkingLabels into layerObjects and secondaryLayerObjects when parking markers are
     * pending.
     */
    var secondaryCamera: PoiOverlapSolver? = null

    /**
     * Parking polygons are drawn from a copy of this list. While it is empty, every kept parking
     * entry is released on the next mesh pass.
     */
    var markerList: ArrayList<GroundItem> = ArrayList()

    val layerObjects: ArrayList<MapText> = ArrayList()

    @JvmField
    val markerItemsB: ArrayList<MapText> = ArrayList()

    /**
     * The secondary solver and drawParkingText run only while this list or markerRemoveList is
     * non-empty.
     */
    var markerRenderList: ArrayList<ParkingLayerEntry> = ArrayList()

    var markerRemoveList: ArrayList<ParkingLayerEntry> = ArrayList()

    /**
     * Parking symbols are drawn from a copy of this list.
     */
    var groundSymbolItems: ArrayList<GroundItem> = ArrayList()

    /**
     * rebuildMarkerLists replaces this list with a new one under a lock on the current list rather
     * than changing it in place.
     */
    var groundTiles: ArrayList<RouteLayer> = ArrayList()

    /**
     * Must be non-empty, together with a set label flag 0, for the first readiness part, unless
     * more than 80 stable frames have passed.
     */
    var groundTilesBuffer: ArrayList<RouteLayer> = ArrayList()

    /**
     * Both the array and each slot are nullable, so readers must check every element as well as
     * the array.
     */
    var tileArray: Array<RouteLayer?> = arrayOfNulls(2)

    val tileCache: ArrayList<RouteLayer> = ArrayList()

    /**
     * This field and groundObjectRemoveList must both be non-null for the primary solver block to
     * select layers and solve.
     */
    var cachedTiles: ArrayList<RouteLayer>? = ArrayList()

    var groundObjectRemoveList: ArrayList<RouteLayer>? = ArrayList()

    /**
     * Filled by the primary solver. Its size plus that of listeners, minus the second value from
     * getZoomRange, gives the total text count used for readiness.
     */
    val circleList: ArrayList<MapText> = ArrayList()

    val listeners: ArrayList<MapText> = ArrayList()

    /**
     * Cleared every frame and committed with true after preparation.
     */
    var stringCacheA: TextureCache<String>? = TextureCache(400, true)

    /**
     * Cleared every frame before preparation and committed with false. It is invalidated when the
     * background mode changes, and isComplete on it gates readiness, with null counting as
     * complete.
     */
    var stringCacheB: TextureCache<String>? = TextureCache(400, true)

    var circleIds2: TextureCache<Int>? = TextureCache(150, false)

    var endHandle: TextureCache<Int>? = TextureCache(350, true)

    var handleCache: TextureCache<Int>? = TextureCache(512, true)

    /**
     * Set to true only at the end of a real camera move, after the target and pending states have
     * been filled.
     */
    val glReady: AtomicBoolean = AtomicBoolean(true)

    // ---- frame flags: set by the API calls and the loaders, read by onDrawFrame ----
    val busyFlag = AtomicBoolean(false)
    val captureRequested = AtomicBoolean(false)
    val clearFlagB = AtomicBoolean(false)
    val debugEnabled = AtomicBoolean(false)
    val fastLayerMode = AtomicBoolean(false)
    val frameLimitFlag = AtomicBoolean(false)
    val frameSkipFlag = AtomicBoolean(false)
    val initializedFlag = AtomicBoolean(false)
    val pendingFlagA = AtomicBoolean(false)
    val pendingFlagB = AtomicBoolean(false)
    val poiRatioChanged = AtomicBoolean(false)
    val renderPaused = AtomicBoolean(false)
    val surfaceReadyFlag = AtomicBoolean(false)
    val zoomUnbounded = AtomicBoolean(false)
    val meshOutlineFlag = AtomicBoolean(false)
    val readyFlag = AtomicBoolean(false)
    val isRenderPending = AtomicBoolean(false)
    val redrawPending = AtomicBoolean(false)

    /** Load state per kind of map data (MapEventListener index), kept while loadTrackingEnabled. */
    val loadTrackingEnabled = AtomicBoolean(false)
    val loading: Array<AtomicBoolean> = Array(8) { AtomicBoolean(false) }
    val loadFailed: Array<AtomicBoolean> = Array(8) { AtomicBoolean(false) }

    /** "code target" pairs of GL errors already logged by checkGlError. */
    val loggedGlErrors = HashSet<String>()

    /** Map area whose meshes were last selected; a zero corner asks for a new selection. */
    val loadedBounds = MBR(IntPoint(0, 0), IntPoint(0, 0))

    /** Slow mesh builds: milliseconds and count per level, reported and cleared by the render monitor. */
    val meshUploadWithBindingTime = HashMap<Int, Long>()
    val meshUploadWithBindingTimeCount = HashMap<Int, Int>()
    var meshTimingPending: Boolean = false
    var meshBuildTime: Long = 0L

    /**
     * Readiness of each drawn part of the frame (1 layers, 2 traffic, 6 texts, ...) and the second
     * set the label pass raises; the frame counts as complete when the needed ones are set.
     */
    val layerReadyFlags: Array<AtomicBoolean> = Array(7) { AtomicBoolean(false) }
    val layerDirtyFlags: Array<AtomicBoolean> = Array(7) { AtomicBoolean(false) }

    fun markLayerReady(index: Int) {
        layerReadyFlags[index].set(true)
    }

    /**
     * resetState replaces these matrices with one-element arrays rather than null, so a reader
     * must check the size before treating them as 4x4.
     */
    var projectionMatrix: FloatArray = FloatArray(16)

    /**
     * updateProjection writes the orthographic projection into this array, and it skips the array
     * when it has only one element.
     */
    var viewMatrix: FloatArray = FloatArray(16)

    /**
     * A 4x4 matrix in the layout android.opengl.Matrix uses. drawRouteSegments overwrites it for
     * every arrow it places.
     */
    var modelMatrix: FloatArray = FloatArray(16)

    /**
     * Sixteen floats form a 4x4 matrix in the column-major layout used by android.opengl.Matrix.
     */
    val mvpMatrix: FloatArray = FloatArray(16)

    var viewMatrix2: FloatArray = FloatArray(16)

    val mvpMatrix2: FloatArray = FloatArray(16)

    /**
     * Handed to both label solvers.
     */
    var inverseMatrix: FloatArray = FloatArray(16)

    val modelMatrix2: FloatArray = FloatArray(16)

    /**
     * unprojectPoint reads this matrix; a size of 0 or 1 turns unprojection into a no-op.
     */
    val modelMatrix3: FloatArray = FloatArray(16)

    /**
     * Read by unproject; unproject returns at once when this array has one element or fewer.
     */
    val billboardMatrix: FloatArray = FloatArray(16)

    /**
     * unprojectPoint and pixelToMapPoint multiply both depth points by this matrix; an array with
     * fewer than two elements makes them return without touching the result.
     */
    var inverseMvp: FloatArray = FloatArray(16)

    val identityMatrix: FloatArray = FloatArray(16)

    val inverseMvpAlt: FloatArray = FloatArray(16)

    val inverseMvpAlt2: FloatArray = FloatArray(16)

    /**
     * Content hash of the first combined matrix, recomputed on every updateMvpMatrices call.
     */
    @JvmField var matrixHash: Int = 0

    /**
     * SparseBooleanArray maps int keys to booleans without boxing and finds keys by binary search,
     * so lookups cost log n rather than hashing.
     */
    var visibleFlags: SparseBooleanArray? = SparseBooleanArray()

    var selectedFlags: SparseBooleanArray? = SparseBooleanArray()

    /**
     * Mid-gray opaque RGBA default, which the init block overwrites component by component from
     * the style's background color.
     */
    val backgroundColor2: FloatArray = floatArrayOf(0.5f, 0.5f, 0.5f, 1.0f)

    /**
     * Camera state used for the whole frame. When it differs from bufferB, it is overwritten from
     * bufferB.
     */
    val cameraState: CameraState = CameraState()

    /**
     * Source that cameraState is synced from, under bufferB's own lock, together with copying
     * targetTilt into pendingTilt.
     */
    val bufferB: CameraState = CameraState()

    val bufferC: CameraState = CameraState()

    /**
     * Starts at 0, and resetState sets it to -1.
     */
    @JvmField
    var activeMarkerId: Int = 0

    /**
     * removeGroundObjects never removes the ground object stored under this key.
     */
    @JvmField
    var activeRouteId: Int = 0

    var lineWidth: Float = 1.0f

    val renderState: RenderState = RenderState().apply { listener = renderUpdateCommand }

    /**
     * These maps are LinkedHashMaps, so iterating them visits entries in the order they were first
     * inserted; putting an existing key again keeps its original position.
     */
    val carCanvasMap: LinkedHashMap<Int, KNCarCanvas> = LinkedHashMap()

    /**
     * Markers keyed by id; removal methods lock this map before markerSealSnapshot, so the two locks are
     * always taken in the same order.
     */
    val markerSeals: LinkedHashMap<Int, KNMapMarkerSeal> = LinkedHashMap()

    /**
     * Replaced as a whole by a clone of markerSeals after every marker add, so it is never edited
     * in place.
     */
    var markerSealSnapshot: LinkedHashMap<Int, KNMapMarkerSeal> = LinkedHashMap()

    /**
     * Tracking map handed to the ground-object removal helpers for circles; polygons use
     * groupIndexMap, and both polyline kinds share groupCountMap.
     */
    val circleIds: LinkedHashMap<Int, Int> = LinkedHashMap()

    val groupIndexMap: LinkedHashMap<Int, Int> = LinkedHashMap()

    val groupCountMap: LinkedHashMap<Int, Int> = LinkedHashMap()

    /**
     * Guarded by its own monitor. When both ground object maps are locked, this one is always
     * taken first in both removal methods, so the two methods cannot deadlock against each other.
     */
    val groundObjectMap: LinkedHashMap<Int, KNMapGroundObjectConstants> = LinkedHashMap()

    /**
     * Insertion-ordered, and read only under its own lock in getGroundObjects.
     */
    @JvmField
    var groundObjectMapAlt: LinkedHashMap<Int, KNMapGroundObjectConstants> = LinkedHashMap()

    /**
     * Used as the lock around resetMoveState when the debug view is on.
     */
    val groundObjectConstants: LinkedHashMap<Int, KNMapGroundObjectConstants> = LinkedHashMap()

    val simpleTextMap: LinkedHashMap<String, KNMapSimpleText> = LinkedHashMap()

    /**
     * Receives this before construction has finished. Its setup() is called only near the end of
     * the last init block, after the buffers are filled.
     */
    val routeController: RouteArrowLayer = RouteArrowLayer(this)

    /**
     * View rectangle passed to selection, both solvers and the parking intersection test.
     */
    val viewBounds: MBR = MBR(IntPoint(0, 0), IntPoint(0, 0))

    /**
     * Rectangle used only for mesh layer selection.
     */
    val cameraBounds: MBR = MBR(IntPoint(0, 0), IntPoint(0, 0))

    val anchorPoint: FloatPoint = FloatPoint(-1.0f, -1.0f)

    /**
     * As with tileArray, the array and each point may be null.
     */
    val cornerPoints: Array<FloatPoint> = arrayOf(
        FloatPoint(0.0f, 0.0f),
        FloatPoint(0.0f, 0.0f),
        FloatPoint(0.0f, 0.0f),
        FloatPoint(0.0f, 0.0f)
    )

    /**
     * Passed to findParkingAreas.
     */
    val busy: AtomicBoolean = AtomicBoolean(false)

    /**
     * Screen anchor as fractions of the view. A value of 0.5 gives a zero anchor offset in
     * updateViewMatrices.
     */
    var anchorX2: Float = 0.5f

    var anchorY2: Float = 0.5f

    var anchorOffsetX: Float = 0.5f

    var anchorOffsetY: Float = 0.5f

    /**
     * Aspect ratio scaledWidth / scaledHeight, set in updatePerspective.
     */
    var alphaFactor: Float = 1.0f

    var halfFrustumHeight: Float = -1.0f

    /**
     * Holds the three level values that moveCamera resolves from levelInfo, in the same order.
     */
    val glIndices: IntArray = intArrayOf(-1, -1, -1)

    var anchorX: Float = 1.0f

    var anchorY: Float = 1.0f

    /**
     * 6400 bytes hold 1600 floats, which is 200 quads of 8 floats. The init loop writes exactly
     * 200 quads, so this buffer is filled to capacity.
     */
    var vertexBuffer: FloatBuffer? = ByteBuffer.allocateDirect(6400).order(ByteOrder.nativeOrder()).asFloatBuffer()

    /**
     * Sets how many quads normalBuffer receives: 200 + (20 - 1) * 200 = 4000 quads, which is 32000
     * floats or 128000 bytes and matches its allocation.
     */
    val bufferRows: Int = 20

    /**
     * Sized for exactly 4000 quads; see bufferRows.
     */
    var normalBuffer: FloatBuffer? = ByteBuffer.allocateDirect(128000).order(ByteOrder.nativeOrder()).asFloatBuffer()

    /**
     * Sets how many quads colorBuffer2 receives: 200 + (5 - 1) * 200 = 1000 quads, which is 8000
     * floats or 32000 bytes and matches its allocation.
     */
    val normalBufferId: Int = 5

    /**
     * Same size as vertexBuffer and filled with the same 200 quads.
     */
    var colorBuffer: FloatBuffer? = ByteBuffer.allocateDirect(6400).order(ByteOrder.nativeOrder()).asFloatBuffer()

    /**
     * Sized for exactly 1000 quads; see normalBufferId.
     */
    var colorBuffer2: FloatBuffer? = ByteBuffer.allocateDirect(32000).order(ByteOrder.nativeOrder()).asFloatBuffer()

    /**
     * Restarted at each frame start, so elapsedMillis during pacing measures time since the
     * previous frame began.
     */
    val frameClock: FrameClock = FrameClock()

    @JvmField
    var trafficLayer: BufferCache? = BufferCache(dipUtils, 256, 256, 1)

    var labelTexture: BufferCache? = BufferCache(dipUtils, 1028, 0, 12, 0)

    var carLayer: BufferCache? = BufferCache(dipUtils, 1028, 2056, 8, 0)

    var carShadowTexture: BufferCache? = BufferCache(dipUtils, 1028, 2056, 8, 0)

    var iconShader: BufferCache = BufferCache(dipUtils, 1028, 0, 12, 0)

    var carShader: BufferCache = BufferCache(dipUtils, 1028, 4112, 8, 0)

    var arrowLayer: BufferCache? = BufferCache(dipUtils, 256, 256, 1)

    var groundTexture: BufferCache? = BufferCache(dipUtils, 512, 2048, 8, 0)

    var arrowTexture: BufferCache? = BufferCache(dipUtils, 64, 0, 12, 0)

    var dotTexture: BufferCache? = BufferCache(dipUtils, 8, 0, 12, 0)

    @JvmField
    var labelLayer: BufferCache? = BufferCache(dipUtils, 4, 0, 12, 0)

    var fogShader: BufferCache? = BufferCache(dipUtils, 512, 0, 12, 0)

    var camera: BufferCache? = BufferCache(dipUtils, 256, 256, 8, 0)

    val cameraController: BufferCache = BufferCache(dipUtils, 256, 256, 8, 0)

    @JvmField
    var cameraLayer: BufferCache? = null

    @JvmField
    var hudLayer: BufferCache? = null

    /**
     * The monitor handler reads its frameCount and averageFrameTime once a second.
     */
    val animationState: FrameRateCounter = FrameRateCounter()

    var zoomScale: Float = 1.0f

    /**
     * Copied into frameDisplayType at frame start, so every pass in one frame uses the same display
     * type.
     */
    var displayType: KNDisplayType = KNDisplayType.KNDisplayType_DRIVE

    @JvmField
    var frameDisplayType: KNDisplayType = KNDisplayType.KNDisplayType_DRIVE

    /**
     * worldToScreenPoint uses this array as its four-element scratch vector, so its contents are
     * overwritten by every call.
     */
    @JvmField
    var backgroundColor: FloatArray = FloatArray(4)

    /**
     * Doubles as unprojectPoint's scratch vector, so its values change whenever a point is
     * unprojected.
     */
    @JvmField
    var fogColor: FloatArray = FloatArray(4)

    /**
     * unproject overwrites this array as a scratch 4-vector, so its contents do not survive a
     * call.
     */
    var ambientColor = FloatArray(4)

    /**
     * Gates the label solvers and the drawing of user polygons, text, markers and canvas items.
     */
    @JvmField
    var isTiltEnabled: Boolean = false

    @JvmField
    var isRotateEnabled: Boolean = false

    @JvmField
    var buildingsEnabled: Boolean = false

    @JvmField
    var frameStartTime: Long = 0L

    /**
     * moveCamera sets this to 0 and then 1, and resetMoveState sets it to 2.
     */
    var frameLimit: Int = 0

    @JvmField
    var context: Context? = null

    /**
     * While true, cameraMoveListener is kept and not finished even when the end listener fires.
     */
    var isCameraDirty = AtomicBoolean(false)

    @JvmField
    var labelPlacer: LabelPlacer = LabelPlacer()

    @JvmField
    var cameraLock: LabelPlacer = LabelPlacer()

    /**
     * POI ratio the current label state was built for. A mismatch with KNSDK.getPOIRatio()
     * triggers a full reset, and label drawing is skipped while they differ.
     */
    @JvmField
    var appliedPoiRatio: Float = 0f

    /**
     * Recomputed by computeEndAngle on every frame that has a controller.
     */
    @JvmField
    var endAngle: Float = 0f

    /**
     * Chooses between the plain look-at and perspective path and the path that uses an offset
     * perspective and moves the eye according to tilt.
     */
    @JvmField
    var isMultiView: Boolean = false

    /**
     * Grows by one "id," entry per positive mesh id in distributeLayers, and nothing in this class
     * resets it.
     */
    @JvmField
    var pendingKey: String? = null

    /**
     * Averages frame durations over windows of roughly one second, recomputing the average from
     * the running totals on every frame.
     */
    class FrameRateCounter {
        @JvmField
        var totalTime: Long = 0
        @JvmField
        var frameCount: Int = 0
        @JvmField
        var windowStart = 0L
        @JvmField
        var averageFrameTime = 0L
        // Frames that took longer than one frame of targetFps.
        @JvmField
        var badFrameCount: Int = 0
        @JvmField
        var targetFps: Float
        @JvmField
        val windowMillis: Float

        init {
            System.nanoTime()
            System.nanoTime()
            this.targetFps = 40.0f
            this.windowMillis = 1000.0f
        }

        fun recordFrame(deltaTime: Long) {
            // The first frame of a window stamps its start time.
            if (this.frameCount == 0) {
                this.windowStart = System.currentTimeMillis()
            }

            // Once more than 1000 ms have passed, the totals reset before this frame is added, so
            // the average covers only the new window.
            if (System.currentTimeMillis() - this.windowStart > 1000L) {
                this.windowStart = System.currentTimeMillis()
                this.frameCount = 0
                this.totalTime = 0L
            }

            this.frameCount = this.frameCount + 1
            this.totalTime = this.totalTime + deltaTime
            if (this.targetFps > 0.0f && deltaTime > this.windowMillis / this.targetFps) this.badFrameCount++

            // frameCount is at least 1 here. Integer division truncates, so frames of 20 and 25
            // give 22.
            this.averageFrameTime = this.totalTime / this.frameCount
        }

        fun getWindowMillis(): Float = this.windowMillis

        /**
         * Returns 81.5% of targetFps, which is 32.6 for the default of 40, and 0 when the target
         * is zero or negative.
         */
        fun getFps(): Float {
            val fps = this.targetFps
            return if (!(fps <= 0.0f)) 0.815f * fps else 0.0f
        }
    }

    /*
     * Base map renderer that sets up the shared GL-side state every map view needs, then starts
     * background monitoring and touch handling. Construction runs in a fixed order: property
     * initializers allocate matrices, caches and direct buffers, and the init blocks fill in inherited
     * display fields and prefill the quad buffers. Only after that is the route arrow layer set up. A
     * monitor handler on its own looper then reports frame and mesh-upload timings once a second. A
     * click callback resolves a touch into a POI click or a miss.
     */
    /**
     * Abstract renderer that is both the GLSurfaceView renderer and the map's event and overlay API,
     * built on MapViewBase. The init blocks below assign many of MapViewBase's properties, such as
     * displayType, cameraLayer and labelPlacer.
     */

    var zoomIdx: Int = 100

    var zoomIdy: Int = 100

    val cameraUpdatePending: AtomicBoolean = AtomicBoolean(false)

    init {
        // The level bounds' center is used only when level data is loaded and not empty
        primaryCamera = PoiOverlapSolver(
            viewId, dipUtils,
            if (MapSession.levelData?.isEmpty() != false) 400000
            else MapSession.levelData?.bounds?.centerX() ?: 400000,
            if (MapSession.levelData?.isEmpty() != false) 400000
            else MapSession.levelData?.bounds?.centerY() ?: 400000,
            mapController!!
        )
        // Built with the same arguments as primaryCamera, so both solvers start from the same
        // center and share mapController.
        secondaryCamera = PoiOverlapSolver(
            viewId, dipUtils,
            if (MapSession.levelData?.isEmpty() != false) 400000
            else MapSession.levelData?.bounds?.centerX() ?: 400000,
            if (MapSession.levelData?.isEmpty() != false) 400000
            else MapSession.levelData?.bounds?.centerY() ?: 400000,
            mapController!!
        )
    }

    val routeItemsRender: ArrayList<MapText> = ArrayList()

    /**
     * Assigns MapViewBase's cameraLayer and hudLayer once the property initializers above have
     * run.
     */
    init {
        cameraLayer = BufferCache(dipUtils, 4, 0, 12, 0)
        hudLayer = BufferCache(dipUtils, 512, 0, 12, 0)
    }

    /**
     * Assigns inherited display, color and gesture settings before prepareView runs, so
     * prepareView sees these values rather than defaults.
     */
    private val clickCallbacks = ArrayList<ClickCallback>()
    init {
        displayType = KNDisplayType.KNDisplayType_DRIVE
        frameDisplayType = displayType
        backgroundColor = FloatArray(4)
        fogColor = FloatArray(4)
        ambientColor = FloatArray(4)
        isTiltEnabled = true
        isRotateEnabled = true
        buildingsEnabled = true
        frameStartTime = System.currentTimeMillis() - getStartTime()
        frameLimit = 2
        context = ctx
        isCameraDirty = AtomicBoolean(false)
        labelPlacer = LabelPlacer()
        cameraLock = LabelPlacer()
        appliedPoiRatio = KNSDK.getPOIRatio()
        endAngle = 0.16f
        prepareView()

        val identifier = appContext().resources.getIdentifier("status_bar_height", "dimen", "android")
        if (identifier > 0) {
            appContext().resources.getDimensionPixelSize(identifier)
        }

        run {
            val levelIds1: ArrayList<Int> = ArrayList()
            val levelIds2: ArrayList<Int> = ArrayList()
            val levelIds3: ArrayList<Int> = ArrayList()
            val levelIds4: ArrayList<Int> = ArrayList()
            val levelIds5: ArrayList<Int> = ArrayList()
            val i = 1

            levelIds1.add(3)

            levelIds2.add(i)
            levelIds2.add(4)
            levelIds2.add(5)

            levelIds3.add(4)
            levelIds3.add(5)

            levelIds4.add(5)
            levelIds4.add(4)
            levelIds4.add(2)
            levelIds4.add(i)

            levelIds5.add(4)
        }

        // Copies four color components from the style into backgroundColor2. A null style or a
        // null component makes the !! throw a NullPointerException, which aborts construction.
        val styleColors = mapStyle?.getBackgroundColor(isFlat)
        for (i in 0 until 4) {
            if (styleColors?.get(i) == null) {
                mapStyle?.toString()
            }
            backgroundColor2[i] = styleColors?.get(i)!!
        }

        // Fill the buffers with repeated unit quad texture coordinates
        val texCoords = floatArrayOf(0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f)
        // Each pass appends one 8-float unit quad to all four buffers. After 200 passes,
        // vertexBuffer and colorBuffer are full. The buffers' positions are left at the end, so
        // any reader must rewind first.
        for (i in 0 until 200) {
            vertexBuffer?.put(texCoords)
            colorBuffer?.put(floatArrayOf(0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f))
            colorBuffer2?.put(floatArrayOf(0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f))
            normalBuffer?.put(texCoords)
        }
        // 3800 extra quads fill normalBuffer to its 4000, while colorBuffer2 takes only the first
        // 800 of them to reach 1000. If bufferRows or normalBufferId changes without resizing the
        // allocations, the puts throw BufferOverflowException.
        val extraQuads = (bufferRows - 1) * 200
        for (i in 0 until extraQuads) {
            normalBuffer?.put(floatArrayOf(0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f))
            if (i >= 0 && i < (normalBufferId - 1) * 200) {
                colorBuffer2?.put(floatArrayOf(0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f))
            }
        }

        // Runs only after every buffer has been prefilled.
        routeController.setup()
        // Replaces the initializer's corner points with fresh zeroed instances.
        for (i in 0 until 4) {
            cornerPoints[i] = FloatPoint(0.0f, 0.0f)
        }

        // With no monitor thread, no timing reports are sent. The thread is started before its
        // looper is read, because the handler is bound to that looper.
        val thread = monitorThread()
        if (thread != null) {
            thread.start()
            val looper = thread.looper
            // 1: reports the frame interval every second, 3: reports the average mesh upload time every second
            setMonitorHandler(object : Handler(looper) {
                // Messages 1 and 3 each reschedule themselves one second later, so each runs as a
                // loop once something sends it. Any other message stops both loops.
                override fun handleMessage(msg: Message) {
                    val what = msg.what
                    if (what == 1) {
                        // With no frames counted, a fixed 16 is reported in place of an average.
                        if (animationState.frameCount == 0) {
                            val message = Message()
                            val bundle = Bundle()
                            bundle.putLong("animation", 16L)
                            message.what = 7
                            // The message object combines viewId with the current active render
                            // count, both as Long.
                            message.obj = viewId.toLong() + ActiveRenderCounter.count.get()
                            message.data = bundle
                            ThermalMonitor.handler.sendMessage(message)
                        } else {
                            val frameTime = animationState.averageFrameTime
                            val message = Message()
                            val bundle = Bundle()
                            bundle.putLong("animation", frameTime)
                            message.what = 7
                            message.obj = viewId.toLong() + ActiveRenderCounter.count.get()
                            message.data = bundle
                            ThermalMonitor.handler.sendMessage(message)
                        }
                        if (!hasMessages(1)) sendEmptyMessageDelayed(1, 1000L)
                    } else if (what == 3) {
                        // Averages per key use integer division before conversion. For example,
                        // 250 over 3 uploads gives 83, not 83.33.
                        synchronized(meshUploadWithBindingTime) {
                            if (meshUploadWithBindingTime.isNotEmpty() && meshUploadWithBindingTimeCount.isNotEmpty()) {
                                val loadTime = HashMap<Int, Float>()
                                for (key in meshUploadWithBindingTime.keys) {
                                    val time: Long = meshUploadWithBindingTime[key] ?: 0L
                                    val count: Int = meshUploadWithBindingTimeCount[key] ?: 0
                                    loadTime[key] = (time / count.toLong()).toFloat()
                                }
                                val message = Message()
                                val bundle = Bundle()
                                bundle.putSerializable("loadTime", loadTime)
                                message.what = 9
                                message.obj = viewId.toLong() + ActiveRenderCounter.count.get()
                                message.data = bundle
                                ThermalMonitor.handler.sendMessage(message)
                                // Clears both maps and the upload window after sending, so each report
                                // covers only the previous second's uploads.
                                meshUploadWithBindingTimeCount.clear()
                                meshUploadWithBindingTime.clear()
                                uploadWindowStart = 0L
                                uploadWindowActive = false
                            }
                        }
                        // Rescheduled even when there is nothing to report, keeping the loop
                        // alive.
                        if (!hasMessages(3)) sendEmptyMessageDelayed(3, 1000L)
                    } else {
                        removeMessages(1)
                        removeMessages(3)
                    }
                }
            })
        }

        // Both fonts are registered globally with LabelFonts, so every label placer draws with
        // them.
        val fontMedium = ctx.resources.getFont(R.font.pretendard_medium)
        val fontSemibold = ctx.resources.getFont(R.font.pretendard_semibold)
        LabelFonts.setFonts(fontMedium, fontSemibold)

        addClickCallback(object : ClickCallback {
            override fun onTouch() {
                // Only raises the flag. The touch is resolved when finish() runs.
                synchronized(circleList) { pendingTouch.set(true) }
            }

            override fun finish() {
                // The flag is consumed exactly once, so a repeated finish() without a new touch
                // reports a miss.
                if (pendingTouch.get()) {
                    pendingTouch.set(false)
                    val point = lastTouchPoint
                    var candidates: Pair<Long, Pair<Array<String>, Pair<FloatPoint, Any?>>>? = null
                    try {
                        val size2 = touchCache?.size ?: 0
                        // Blocks the calling thread until searchRouteCandidate finishes on the app
                        // dispatcher. Any exception is printed and leaves candidates null, which
                        // becomes a miss click.
                        runBlocking(
                            CoroutineScope(AppDispatchers.getDispatcher()).coroutineContext
                        ) {
                            candidates = searchRouteCandidate(point, size2)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // The POI click receives the Long id, the string array and the FloatPoint. The
                    // candidate's final Any? element is not passed on.
                    val result = candidates
                    if (result != null) {
                        poiClickListener?.onPoiSelected(
                            result.first,
                            result.second.first,
                            result.second.second.first
                        )
                    } else {
                        poiClickListener?.onMissClick()
                    }
                } else {
                    // A finish() with no preceding onTouch always reports a miss.
                    poiClickListener?.onMissClick()
                }
            }
        })

        // Runs after all buffers, caches and callbacks exist. isMultiView and pendingKey are
        // assigned after it.
        updateTileBounds()
        isMultiView = true
        pendingKey = ""
    }

    /*
     * Holds the render state of an abstract map renderer: camera parameters, two style objects, marker
     * and ground-object lists, texture and buffer caches, and atomic flags. Most members are accessors
     * whose names differ from the fields they return, so callers should go by the field each one
     * reads. Only a few methods compute anything. A companion helper re-sorts a marker map, one method
     * widens level ranges from the secondary style, one quantizes the zoom into steps, and one derives
     * the projection scale from tilt. Ground objects are copied out while holding a lock on their map.
     */
    /**
     * Members used below but not declared here, such as mapBounds, zoomValue, fovScale,
     * projectionScale, layoutReady and the readiness flags, are inherited.
     */

    @JvmField
    var active = false

    @JvmField
    var _zoom = 0f

    @JvmField
    val renderLock = AtomicBoolean()

    @JvmField
    var _fov = 0f

    companion object {
        @JvmStatic
        fun emptyGroundObjects(): List<Bitmap> = emptyList()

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

        /**
         * Offsets the MBR's min and max by point, then orders each axis with minOf and maxOf, so
         * the RectF stays well-formed even when min exceeds max. Example: point (100, 200), min
         * (-10, -30) and max (10, 0) give left 90, top 170, right 110 and bottom 200.
         */
        @JvmStatic
        fun toScreenRect(point: FloatPoint, mbr: MBR): RectF {
            val minScreenPoint = mbr.min.toFloatPoint()
            val maxScreenPoint = mbr.max.toFloatPoint()

            return RectF(
                minOf(point.x + minScreenPoint.x, point.x + maxScreenPoint.x),
                minOf(point.y + minScreenPoint.y, point.y + maxScreenPoint.y),
                maxOf(point.x + minScreenPoint.x, point.x + maxScreenPoint.x),
                maxOf(point.y + minScreenPoint.y, point.y + maxScreenPoint.y)
            )
        }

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
        fun updateAttribute(renderer: MapRenderer, cache: BufferCache?, name: String, indices: IntArray, values: FloatArray) { renderer.updateSpeedData(cache, name, indices, values, -1L) }

        @JvmStatic
        fun updateAttribute(renderer: MapRenderer, cache: BufferCache?, name: String, indices: IntArray, values: ShortArray) { renderer.updateShortData(cache, name, indices, values, -1L) }

        @JvmStatic
        fun updateAttribute(renderer: MapRenderer, cache: BufferCache?, name: String, indices: IntArray, values: IntArray) { renderer.updateTargetIdc(cache, name, indices, values, -1L) }

        @JvmStatic
        fun compareByPriority(integer1: Int?, integer2: Int?): Int {
            return (integer1 ?: 0) - (integer2 ?: 0)
        }

        /**
         * Walks every layer data entry and routes each styled layer into the caller's lists;
         * layers with no style, or outside the level range or display type, are dropped. In dirty
         * mode, ground symbols that are not hidden go to groundPolys and all other layers go to
         * linesAndPolys. Otherwise ground symbols go to groundPolys, lines and polygons go to
         * symbols, and buildings that are not hidden and are in view fill layerArray starting at
         * index.
         */
        @JvmStatic
        fun distributeLayers(renderer: MapRenderer, polygonMap: LinkedHashMap<Int, KNMapGroundObjectConstants>, textMap: LinkedHashMap<String, KNMapSimpleText>, groundPolys: ArrayList<MapLayer>, linesAndPolys: ArrayList<MapLayer>, symbols: ArrayList<MapLayer>, layerArray: Array<MapLayer?>, index: Ref.IntRef, layerDataList: List<LayerData>?, skipBuildings: Boolean) {
            // A null list returns at once, before anything is mutated.
            for (layerData in layerDataList ?: return) {
                if (layerData.meshId > 0) {
                    // For example, mesh ids 12 and 30 append "12,30,".
                    renderer.pendingKey = renderer.pendingKey + layerData.meshId + ","
                }

                // With a single layer data entry the view test is skipped and the flag is true.
                // With more than one entry, the entry's points are tested against the camera with
                // 24, where the building test below passes 8.
                val cullFromZero = if ((layerDataList?.size ?: 0) > 1) {
                    GeometryUtil.isInView(renderer.mapCamera(), renderer, layerData.points, 24)
                } else true

                // Only on the main pass, with the outline flag on and a known mesh id, is an
                // outline polygon written; it is keyed by mesh id, so a repeated id replaces the
                // earlier outline.
                if (renderer.meshOutlineFlag.get() && layerData.meshId != -1 && !skipBuildings) {
                    // Red when the mesh version differs from the configured one
                    val color = if (layerData.meshVersion > -1L) {
                        // Without a configuration the expected version is -1, so any version of 0
                        // or more is drawn red.
                        if (layerData.meshVersion.toInt() != (KNSDK.configuration?.meshVersion ?: -1)) Color.RED else Color.BLACK
                    } else {
                        Color.BLACK
                    }
                    polygonMap[layerData.meshId] =
                        KNMapPolygon(layerData.points, 0, color)

                    if (layerData.meshVersion != -1L) {
                        // For example, version 3 and id 57 give "_3_57", and at level 15 the
                        // texture key becomes "15__3_57".
                        val key = "_${layerData.meshVersion}_${layerData.meshId}"
                        val simpleText = KNMapSimpleText().apply {
                            this.meshVersion = layerData.meshVersion
                            this.meshId = layerData.meshId
                            this.position = FloatPoint(
                                layerData.mbr?.centerX() ?: 0f,
                                layerData.mbr?.centerY() ?: 0f
                            )
                        }
                        val fullKey = "${renderer.geometryLevel}_$key"
                        // Vertices are built only when the label texture is already cached;
                        // otherwise the text is stored without them.
                        renderer.stringCacheA?.getTexture(fullKey)?.let { texture ->
                            val size = texture.size
                            simpleText.makeVtx(size.first, size.second)
                        }
                        textMap[key] = simpleText
                    }
                }

                // Iterates over a copy of geometryLayers, and null entries are skipped.
                layerData.geometryLayers.let { ArrayList(it) }.forEach { layer ->
                    layer?.apply {
                        visible = !cullFromZero
                        priority = layerData.layerPriority

                        // Pick the style: the first one for type 1, otherwise by type from the alternate or the main styler
                        bounds = when {
                            getType() == 1 -> renderer.mapStyle?.getFirstPolyStyle()
                            skipBuildings -> renderer.programB?.getPolyStyle(getType())
                            else -> renderer.mapStyle?.getPolyStyle(getType())
                        }

                        bounds?.let style@{ style ->
                            when {
                                // Type 1 bypasses the level and display checks.
                                getType() == 1 -> {}
                                // Other types are skipped when the level lies outside [minLevel,
                                // maxLevel]; for example, min 10 and max 16 at level 17 drop the
                                // layer.
                                style.minLevel > renderer.geometryLevel
                                        || renderer.geometryLevel > (style.maxLevel)
                                        || !style.displayType.isMatchedWith(renderer.frameDisplayType) -> return@style
                                else -> {}
                            }

                            if (renderer.dirty) {
                                if ((this as DbSyncCallback).getGeometryType() == GeometryLayerType.GROUND_SYMBOL) {
                                    // Hidden ground symbols are left out only in this mode; the
                                    // other branch still adds them.
                                    if (!hidden) {
                                        groundPolys.add(this)
                                    }
                                } else {
                                    linesAndPolys.add(this)
                                }
                            } else {
                                val geometryLayer = this as DbSyncCallback
                                when (geometryLayer.getGeometryType()) {
                                    GeometryLayerType.GROUND_SYMBOL -> groundPolys.add(this)
                                    GeometryLayerType.LINE,
                                    GeometryLayerType.POLYGON -> symbols.add(this)
                                    GeometryLayerType.BUILDING -> {
                                        // Each kept building takes the next slot and advances the
                                        // shared index, so successive calls append. If layerArray
                                        // is too small, an ArrayIndexOutOfBoundsException is
                                        // thrown.
                                        if (!hidden && GeometryUtil.isInView(renderer.mapCamera(), renderer, geometryLayer.getPoints(), 8)) {
                                            layerArray[index.element++] = this
                                        }
                                    }
                                    else -> {}
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Only TextMesh entries contribute. Text and symbol layers alike have flagged set to
         * skipBuildings and their style taken from mapStyle, or from programB on a skipBuildings
         * pass. A layer is kept when textLevel lies inclusively inside its style range and the
         * display type matches. This is a different level field from the one distributeLayers
         * uses.
         */
        @JvmStatic
        fun collectVisibleLayers(renderer: MapRenderer, textList: ArrayList<MapLayer>, symbolTextList: ArrayList<MapLayer>, layerDataList: List<LayerData>?, skipBuildings: Boolean) {
            for (layerData in layerDataList ?: return) {
                (layerData as? TextMesh)?.layers?.forEach { textLayer ->
                    textLayer.flagged = skipBuildings
                    textLayer.bounds = if (!skipBuildings) {
                        renderer.mapStyle?.getTextStyle(textLayer.styleKey)
                    } else {
                        renderer.programB?.getTextStyle(textLayer.styleKey)
                    }
                    // A null style drops the layer, although its flag and bounds have already been
                    // written.
                    textLayer.bounds?.let { style ->
                        if (style.minLevel <= renderer.textLevel
                            && style.maxLevel >= renderer.textLevel
                            && style.displayType.isMatchedWith(renderer.frameDisplayType)) {
                            textList.add(textLayer)
                        }
                    }
                }

                (layerData as? TextMesh)?.symbolLayers?.forEach { symbolLayer ->
                    symbolLayer.flagged = skipBuildings
                    symbolLayer.bounds = if (!skipBuildings) {
                        renderer.mapStyle?.getTextStyle(symbolLayer.styleKey)
                    } else {
                        renderer.programB?.getTextStyle(symbolLayer.styleKey)
                    }
                    symbolLayer.bounds?.let { style ->
                        if (style.minLevel <= renderer.textLevel
                            && style.maxLevel >= renderer.textLevel
                            && style.displayType.isMatchedWith(renderer.frameDisplayType)) {
                            symbolTextList.add(symbolLayer)
                        }
                    }
                }
            }
        }
    }

    val zoomOption: TextureCache<Int>?
        get() = circleIds2

    /**
     * Returns true only when readyFlag is set and stateB is not -1. If stateA is -1, nameA must
     * also match the literal.
     */
    fun isCameraReady(): Boolean {
        if (!readyFlag.get()) return false
        // a missing state A is only accepted for the "nothings" name
        if (stateA == -1 && selectedFloor != "nothings") return false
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
        state.zoom = cameraState.zoom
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
        renderer.subLabelMap.clear()
        renderer.subSegIdx = 0
        renderer.subIdx = 0
        requestRedraw()
    }

    /**
     * Does the same for the main side: location, entries and indices are cleared before the redraw
     * request.
     */
    fun clearTileRendererNext() {
        val renderer = routeController
        renderer.mainLocation = null
        renderer.mainLabelMap.clear()
        renderer.mainSegIdx = 0
        renderer.mainIdx = 0
        requestRedraw()
    }

    fun getRoadLayer(): BufferCache? {
        return dotTexture
    }

    fun getCameraLayer(): BufferCache? {
        return cameraLayer
    }

    val tileRenderer: RouteArrowLayer
        get() = routeController

    fun getLabelLayer(): BufferCache? {
        return labelLayer
    }

    fun getStyleName(): TextureCache<String>? {
        return stringCacheA
    }

    val poiLayer: BufferCache?
        get() = camera

    fun getUserLocation(): KNMapUserLocation? = userLocation

    /**
     * Returns _fov.
     */
    val mapScale: Float
        get() = _fov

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

    val rotationOption: TextureCache<Int>?
        get() = handleCache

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
        projectionScale = cameraState.zoom * fovScale * f
    }

    fun getCameraLayerX(): BufferCache? {
        return fogShader
    }

    /**
     * Returns activeMarkerId.
     */
    val mapPadding: Int
        get() = activeMarkerId

    /**
     * Returns matrixHash.
     */
    val tileCount: Int
        get() = matrixHash

    /**
     * Returns viewId, which is always 0 because it is a val initialized to 0.
     */
    val tileSize: Int
        get() = viewId

    /**
     * Returns markerCount.
     */
    val tileOffsetX: Int
        get() = markerCount

    /**
     * Returns drawMode.
     */
    val tileOffsetY: Int
        get() = drawMode

    fun getTiltOption(): TextureCache<Int>? {
        return endHandle
    }

    /*
     * Moves the map camera and holds the overlays drawn on an OpenGL map surface. moveCamera runs
     * under a lock on targetCameraState and takes one of two paths: when nothing would change it
     * reports the move as finished, otherwise it copies the requested camera into the target and
     * into bufferB (the frame's source) and raises glReady. The overlay add methods put objects into id-keyed maps and
     * then call the render listener with code 480. Markers live in two maps: markerSeals is edited
     * under its own lock, and markerSealSnapshot is swapped for a fresh clone after each edit.
     * updateProjection rebuilds the matrices and screen bounds only when both the surface size and the
     * view size are positive.
     */

    var isOverlayDirty: Boolean = false

    var cachedLevel: Int = 0

    val drawItems: ArrayList<DrawItem> = ArrayList()

    var textCache: TextureCache<String>? = null

    var polygonCache: TextureCache<Int>? = null

    var circleCache: TextureCache<Int>? = null

    var idCache: TextureCache<Int>? = null

    /**
     * Serves as the lock for all of moveCamera and holds the last camera that was asked for.
     */
    val targetCameraState: CameraState = CameraState()

    fun moveCamera(
        aCamera: CameraState,
        levelInfo: IntArray,
        keepLevel: Boolean,
        animate: Boolean,
        checkJob: Boolean,
        duration: Long,
        isCameState: BooleanArray,
        listener: OnKNMoveCameraListener?,
        endListener: OnKNMoveCameraListener?,
        isFinal: Boolean,
        anchor: FloatPoint,
        fixAngle: Boolean,
        update: KNMapCameraUpdate?,
        mode: Int
    ) {
        // A suspended view returns here before any state changes, so the listeners are not stored
        // either.
        if (isSuspended.get()) return
        this.isFinal = isFinal
        userLocation?.fixAngle = false
        durationMs.set(duration)

        synchronized(targetCameraState) {
            cameraMoveEndListener = endListener
            cameraMoveListener = listener

            // The view counts as moving if any of these holds; for example, duration 0 with
            // keepLevel and checkJob both false means not moving.
            val moving = duration > 0 || keepLevel || checkJob
            // needsRedraw is raised only when the state goes from not moving to moving, never the
            // other way.
            if (moving != isMoving.get() && !isMoving.get()) {
                needsRedraw.set(true)
            }
            isMoving.set(moving)
            cameraUpdate = update
            pendingCameraUpdateFlag = mode

            // The position counts as changed only when the request differs from both the current
            // and the target camera.
            val positionChanged = !cameraState.isSameAs(aCamera) && !targetCameraState.isSameAs(aCamera)
            val anchorChanged = !(anchorY2 == anchor.y && anchorX2 == anchor.x)
            // The no-op path also needs the target to match the current camera, the anchor to be
            // unchanged, and isCameState to have at most four entries or a false last entry.
            if (!positionChanged && targetCameraState.isSameAs(cameraState)
                && (isCameState.size <= 4 || !isCameState.last()) && !anchorChanged
            ) {
                // Nothing to move: report the move as finished after a short delay
                isRenderPending.set(true)
                if (!isDetached && !isPending.get()) {
                    // runBlocking holds the calling thread, still inside the lock, for 50 ms; then
                    // the end listener and the move listener get onMoveFinish in that order and
                    // are cleared, so each fires once.
                    runBlocking {
                        delay(50L)
                        cameraMoveEndListener?.onMoveFinish()
                        cameraMoveListener?.onMoveFinish()
                        cameraMoveEndListener = null
                        cameraMoveListener = null
                    }
                }
            } else {
                frameLimit = 0
                val newCamera = CameraState()
                newCamera.position = FloatPoint(aCamera.position.x, aCamera.position.y)
                newCamera.zoom = aCamera.zoom
                newCamera.rotation = aCamera.rotation
                newCamera.distance = aCamera.distance
                // The level index comes from the current zoom, not the requested one, so the
                // direction describes where the camera is now.
                val levelIndex = MapSession.levelOf(cameraState.zoom)

                anchorPoint.x = aCamera.anchor.x
                anchorPoint.y = aCamera.anchor.y
                val cameraLevel = cameraState.zoom
                // -1 at or above the level's range, 1 at or below it, 0 otherwise
                val loadedData = MapSession.levelData
                // The direction stays 0 while level data is not loaded or not ready, or when no
                // range exists for the index; for example, with a range of 10 to 15 and zoom 16
                // the result is -1.
                levelDirection = if (loadedData != null && !loadedData.isLoaded()) {
                    0
                } else {
                    val readyData = MapSession.levelData
                    if (readyData != null && !readyData.isReady()) {
                        0
                    } else {
                        val levelRange = MapSession.levelData?.levels?.getOrNull(levelIndex)
                        if (levelRange == null) 0
                        else if (levelRange.maxScale <= cameraLevel) -1
                        else if (levelRange.minScale >= cameraLevel) 1
                        else 0
                    }
                }

                // A negative entry keeps the stored value; for example, levelInfo {-1, 5, -1}
                // gives geometryLevel, 5 and trafficLevel, which are later written to glIndices.
                val packedLevel = if (levelInfo[0] < 0) geometryLevel.toFloat() else levelInfo[0].toFloat()
                val largeLevel = if (levelInfo[1] < 0) textLevel.toFloat() else levelInfo[1].toFloat()
                val cameraLevel2 = if (levelInfo[2] < 0) trafficLevel.toFloat() else levelInfo[2].toFloat()

                frameLimit = 1
                // When checkJob is set and the job is cancelled, the method returns here with
                // frameLimit at 1 and without copying the camera or raising glReady.
                if (checkJob) {
                    val currentJob = renderJob
                    if (currentJob != null && currentJob.isCancelled) return
                }

                // The stop listener fires only when animation switches off on a final move.
                val animationChanged = animating != animate
                animating = animate
                if (isFinal) redrawPending.set(true)
                if (animationChanged && !animate && isFinal) {
                    animationStopListener?.onAnimStop()
                }
                // isRenderPending always matches isFinal on this path.
                isRenderPending.set(isFinal)
                moveSteps = 0
                // A negative anchor coordinate keeps the earlier offset for that axis, so the x
                // and y axes can update separately.
                if (anchor.x >= 0.0f) anchorOffsetX = anchor.x
                if (anchor.y >= 0.0f) anchorOffsetY = anchor.y
                userLocation?.fixAngle = fixAngle

                val routeExists = groundObjectMap.containsKey(activeRouteId) && groundObjectMap.containsKey(activeRouteId)

                // With no animation and no fixed angle, the last point of the active route
                // polyline is applied again; any exception is swallowed, so the move continues.
                if (!animate && !fixAngle) {
                    if (routeExists) {
                        val routeObj = groundObjectMap[activeRouteId] as? KNMapPolyline
                        if (routeObj != null) {
                            try {
                                if (!routeObj.position.isEmpty()) {
                                    val lastPoint = routeObj.position.lastOrNull()
                                    if (lastPoint != null) {
                                        // toInt truncates, so a splitScaleBase of 0.4 gives 0 and
                                        // max lifts the result to 1.
                                        userLocation?.guideLine?.splitScale = max(1, splitScaleBase.toInt())
                                        routeObj.lastPositionWithBackUpUpdate(lastPoint, true)
                                    }
                                }
                            } catch (ignored: Exception) {
                            }
                        }
                    }
                } else {
                    // When animating or keeping a fixed angle, the user marker stops its own
                    // animation and takes the camera tilt, the camera position and either
                    // fixedAngle or rotation.
                    cameraTilt = aCamera.tilt
                    userLocation?.stopMarkerAnimation()
                    val location = userLocation
                    if (fixAngle) {
                        location?.angle = aCamera.fixedAngle
                    } else {
                        location?.angle = aCamera.rotation
                    }
                    userLocation?.guideLine?.splitScale = max(1, splitScaleBase.toInt())
                    userLocation?.coordinate = FloatPoint(aCamera.position.x, aCamera.position.y)
                }

                // One animating flag is copied to all three camera states before resetCameraParams
                // runs.
                val currentAnimating = animating
                cameraState.animating = currentAnimating
                targetCameraState.animating = currentAnimating
                bufferB.animating = currentAnimating
                resetCameraParams()
                val iArr = glIndices
                iArr[0] = packedLevel.toInt()
                iArr[1] = largeLevel.toInt()
                iArr[2] = cameraLevel2.toInt()
                // The frame's source (bufferB, under its lock) and the target both copy the request;
                // glReady is set only after these copies and after isCameraDirty is cleared.
                synchronized(bufferB) { bufferB.copyFrom(aCamera) }
                targetCameraState.copyFrom(aCamera)
                isCameraDirty.set(false)
                glReady.set(true)
            }

            // After the move path the target already equals aCamera, so there only isFinal or an
            // anchor different from anchorX2 and anchorY2 asks for a redraw.
            val anchorMoved = anchorX2 != anchor.x || anchorY2 != anchor.y
            if (!targetCameraState.isSameAs(aCamera) || isFinal || anchorMoved) {
                renderUpdateCommand?.onUpdateRenderer(480)
            }
        }
    }

    /**
     * Returns the BufferCache that is stored in cameraController.
     */
    fun getBufferCache(): BufferCache {
        return cameraController
    }

    /**
     * Circles are registered in circleIds through the shared ground-object path.
     */
    final override fun addCircle(circle: KNMapCircle) {
        addGroundObject(circle, circleIds)
    }

    /**
     * Each marker is wired to the observer, the render command and this renderer before storage;
     * the lock order is always markerSeals first and then markerSealSnapshot.
     */
    final override fun addMarker(marker: KNMapMarker) {
        synchronized(markerSeals) {
            val id = marker.id
            marker.markerActionObserver = markerActionListener
            marker.renderUpdateCommand = renderUpdateCommand
            marker.markerPriorityUpdateListener = this
            markerSeals[id] = marker
            // retainPriorityMarkers runs on the full map before the snapshot, so markerSealSnapshot
            // reflects its result.
            retainPriorityMarkers(markerSeals)
            synchronized(markerSealSnapshot) {
                @Suppress("UNCHECKED_CAST")
                markerSealSnapshot = markerSeals.clone() as LinkedHashMap<Int, KNMapMarkerSeal>
            }
        }
        requestRender()
    }

    /**
     * A repeated id overwrites the earlier entry, so the later marker wins; the whole list gets
     * one retain pass and one clone, and an empty list still clones and requests a render.
     */
    final override fun addMarkers(markers: List<KNMapMarker>) {
        synchronized(markerSeals) {
            for (m in markers) {
                val id = m.id
                m.markerActionObserver = markerActionListener
                m.renderUpdateCommand = renderUpdateCommand
                m.markerPriorityUpdateListener = this
                markerSeals[id] = m
            }
            retainPriorityMarkers(markerSeals)
            synchronized(markerSealSnapshot) {
                @Suppress("UNCHECKED_CAST")
                markerSealSnapshot = markerSeals.clone() as LinkedHashMap<Int, KNMapMarkerSeal>
            }
        }
        requestRender()
    }

    final override fun addPolygon(polygon: KNMapPolygon) {
        // Polygons go into groupIndexMap, while polylines and segment polylines share
        // groupCountMap.
        addGroundObject(polygon, groupIndexMap)
    }

    final override fun addPolyline(polyLine: KNMapPolyline) {
        addGroundObject(polyLine, groupCountMap)
    }

    final override fun addSegmentPolyline(segmentPolyline: KNMapSegmentPolyline) {
        addGroundObject(segmentPolyline, groupCountMap)
    }

    fun getSimpleTexts(): LinkedHashMap<String, KNMapSimpleText> {
        return simpleTextMap
    }

    /**
     * Tablets divide by 3 and ignore scale; otherwise the value is halved and multiplied by scale,
     * so 12 with scale 3 gives 18, and 12 on a tablet gives 4.
     */
    fun scaleForScreen(value: Float): Float {
        if (dipConverter.isTablet) {
            return value / 3.0f
        }
        return value / 2.0f * dipConverter.scale
    }

    val groundObjectPendingMap: LinkedHashMap<Int, KNMapGroundObjectConstants>
        get() = groundObjectConstants

    /**
     * Resets the move state: the listener is notified before isMoving is cleared, so during the
     * callback the view still reads as moving.
     */
    fun resetMoveState() {
        frameSkip = 0
        frameLimit = 2
        redrawPending.set(false)
        cameraMoveListener2?.onMoveFinish()
        isMoving.set(false)
    }

    val cameraCurrent: CameraState get() = cameraState

    fun requestRender() {
        renderUpdateCommand?.onUpdateRenderer(480)
    }

    /**
     * Returns early when any size is not positive, so no matrix or bound changes before layout.
     */
    fun updateProjection(isTiltCalculation: Boolean) {
        val projMatrix = viewMatrix
        if (projMatrix.size == 1) return
        if (surfaceWidth <= 0.0f || surfaceHeight <= 0.0f) return
        if (viewWidth <= 0.0f || viewHeight <= 0.0f) return

        try {
            // With top at 0 and bottom at viewHeight, screen y grows downward from the top-left
            // corner.
            Matrix.orthoM(projMatrix, 0, 0.0f, viewWidth, viewHeight, 0.0f, -1.0f, 1.0f)
            // The steps run in this order, and an exception silently skips the steps that remain.
            updateProjection2(isTiltCalculation)
            updateMvpMatrices()
            updateViewBounds(viewBounds, viewWidth, viewHeight, cornerPoints)
        } catch (ignored: Exception) {
        }
    }

    fun getScreenBounds(): MBR {
        return viewBounds
    }

    fun requestRedraw() {
        renderUpdateCommand?.onUpdateRenderer(480)
    }

    /*
     * Drives the OpenGL map view by turning the camera state and surface size into projection and view
     * matrices, and by gathering ground objects, markers and overlays into sorted lists for drawing.
     * updatePerspective fills the projection arrays (modelMatrix, mvpMatrix) and updateViewMatrices
     * fills the view arrays (viewMatrix2, mvpMatrix2). updateMvpMatrices multiplies and inverts those
     * arrays, so it must run after both. onViewportChanged recomputes bounds and sizes when the
     * surface changes and sets glReady. The rebuild methods build new lists in local collections and
     * then swap them into the shared fields under locks, and readers such as getMarkers take the same
     * locks.
     */
    /**
     * Implements the GL renderer callbacks and the map view API in one abstract class. The matrix
     * fields are plain arrays written in place by the update methods, and the perspective and view
     * methods return early while their target array has a single element.
     */

    /**
     * When true, updatePerspective uses a 60-degree field of view; when false, it uses 50 degrees.
     */
    @JvmField var wideFov: Boolean = false

    /**
     * Set by onViewportChanged to a third of the view size converted with pxToDp.
     * updatePerspective returns early while either value is zero.
     */
    @JvmField var scaledWidth: Float = 0.0f

    @JvmField var renderCount: Int = 0

    @JvmField var scaledHeight: Float = 0.0f

    @JvmField var initialized: Boolean = false

    @JvmField var overlayGroundObjects: List<LayerData> = emptyList()

    /**
     * Sources for rebuildOverlayLists: undergroundEmpty is always read, groundTilesEmpty only when
     * the SDK configuration enables ground tiles.
     */
    @JvmField var undergroundEmpty: List<LayerData> = emptyList()

    @JvmField var groundTilesEmpty: List<LayerData> = emptyList()

    @JvmField var cachedState0: Int = 0

    @JvmField var stateCounter: Int = 0

    @JvmField val renderMode: Int = 0

    @JvmField var zoomLevelTable: ZoomLevelTable? = null

    @JvmField var overlayItems: ArrayList<RouteLayer>? = null

    @JvmField val renderTasks: ArrayList<RenderTask> = ArrayList()

    @JvmField var recycledNames: RecycleQueue<String>? = null

    @JvmField var recycledBuffers: RecycleQueue<Int>? = null

    @JvmField var recycledTextures: RecycleQueue<Int>? = null

    @JvmField var recycledFramebuffers: RecycleQueue<Int>? = null

    @JvmField var workMatrix: FloatArray = FloatArray(16)

    @JvmField var tempMatrix: FloatArray = FloatArray(16)

    @JvmField val routeStore: RouteStore = RouteStore(this)

    /**
     * Three pending state values. A -1 in every slot means nothing is pending, and
     * updateStateCache relies on that.
     */
    @JvmField val pendingStateValues: IntArray = intArrayOf(-1, -1, -1)

    @JvmField val layerManager: LayerManager = LayerManager()

    @JvmField var primaryLayer: MapLayer? = null

    @JvmField var secondaryLayer: MapLayer? = null

    @JvmField var tertiaryLayer: MapLayer? = null

    @JvmField var renderTimeScale: Float = 0.0f

    @JvmField var lastFrameId: String? = null

    fun isInitialized(): Boolean = initialized

    fun getPrimaryLayer(): MapLayer? = primaryLayer

    fun getLayerManager(): LayerManager = layerManager

    fun getSecondaryLayer(): MapLayer? = secondaryLayer

    fun getTertiaryLayer(): MapLayer? = tertiaryLayer

    fun getRecycledNames(): RecycleQueue<String>? = recycledNames

    fun setWideFov(wideFov: Boolean) { this.wideFov = wideFov }

    fun getRenderTimeScale(): Float = renderTimeScale

    fun getMarkerCount(): Int = markerCount

    fun getRenderCount(): Int = renderCount

    fun getSegmentList(): ArrayList<RouteLayer> = groundTilesBuffer

    fun getCachedState0(): Int = cachedState0

    /**
     * Builds both view matrices from the camera: viewMatrix2 carries tilt, rotation and the anchor
     * offset, while mvpMatrix2 carries only the anchor offset. Both end with the camera centre
     * moved to the origin. The method does nothing while viewMatrix2 has one element or the
     * surface lacks a positive size.
     */
    open fun updateViewMatrices() {
        if (viewMatrix2.size == 1 || surfaceHeight <= 0.0f || surfaceWidth <= 0.0f) return

        // n is the inverse of the scale, so dividing by n multiplies by cameraState.zoom; a scale
        // of 2 doubles the eye distance.
        val n = 1.0f / cameraState.zoom
        updateProjection(true)

        // The rotation angle in radians. Its sine and cosine rotate the anchor offset, and in
        // multi-view they also set the eye position and the up vector.
        val radHalf = Math.toRadians(cameraState.rotation.toDouble()).toFloat()
        val sinHalf = sin(radHalf)
        val cosHalf = cos(radHalf)

        val scale = 1000f
        // (sin, cos) of the rotation rounded to three decimals; the pair is not kept
        ((sinHalf * scale).toInt() / 1000.0f) to ((scale * cosHalf).toInt() / 1000.0f)

        Matrix.setIdentityM(viewMatrix2, 0)
        Matrix.setIdentityM(mvpMatrix2, 0)

        val isMulti = isMultiView

        if (!isMulti) {
            val m = anchorX2
            val k = anchorY2
            // These terms shift the map so the anchor point lands at the screen centre. With
            // anchorY2 at 0.5 the term is 0; with 0.3 it is 0.4 × viewExtent.y × scale.
            val anchorYTerm = (viewExtent.y * 2) / n * (0.5f - k)
            val anchorXTerm = (viewExtent.x * 2) / n * (0.5f - m)
            // The eye distance grows with scale and reads viewExtent, which updatePerspective
            // sets, so that method must have run first.
            val eyeZ = viewExtent.y / n

            Matrix.setLookAtM(
                viewMatrix2,
                0,
                0f, 0f, -eyeZ,
                0f, 0f, 0f,
                0f, 1f, 0f
            )
            Matrix.setLookAtM(
                mvpMatrix2,
                0,
                0f, 0f, -eyeZ,
                0f, 0f, 0f,
                0f, 1f, 0f
            )
            // In the vertex chain the rotation about Z applies before the tilt about X, so the map
            // turns in its own plane and then leans away from the eye.
            Matrix.rotateM(viewMatrix2, 0, -cameraState.tilt, 1f, 0f, 0f)
            Matrix.rotateM(viewMatrix2, 0, cameraState.rotation, 0f, 0f, 1f)
            // the anchor offset is rotated with the map
            Matrix.translateM(
                viewMatrix2, 0,
                anchorXTerm * cosHalf + anchorYTerm * sinHalf,
                sinHalf * anchorXTerm + cosHalf * anchorYTerm,
                0f
            )
            // mvpMatrix2 keeps a view with no rotation and no tilt, so it gets only the plain
            // anchor offset.
            Matrix.translateM(mvpMatrix2, 0, anchorXTerm, anchorYTerm, 0f)
        } else {
            val eyeDistance = viewExtent.y / n
            // In multi-view the eye moves off the axis by tilt/50 of a base distance. Tilt 0 keeps
            // the eye over the origin, and tilt 50 moves it the full base distance along the
            // rotation direction. With anchorY2 at 0.5 the base equals eyeDistance.
            val perspectiveBase = (1f - (0.5f - anchorY2)) * eyeDistance
            val tiltFactor = cameraState.tilt / 50f
            val tiltPosX = tiltFactor * (perspectiveBase * sinHalf)
            val tiltPosY = tiltFactor * (perspectiveBase * cosHalf)
            val eyeZ = -eyeDistance

            Matrix.setLookAtM(
                viewMatrix2,
                0,
                tiltPosX, tiltPosY, eyeZ,
                0f, 0f, 0f,
                sinHalf, cosHalf, 0f
            )
            Matrix.setLookAtM(
                mvpMatrix2,
                0,
                0f, 0f, eyeZ,
                0f, 0f, 0f,
                0f, 1f, 0f
            )
        }

        // Both views finish by moving the camera centre to the origin. As the last multiplication,
        // it applies to map coordinates before rotation and tilt.
        Matrix.translateM(viewMatrix2, 0, -cameraState.position.x, -cameraState.position.y, 0f)
        Matrix.translateM(mvpMatrix2, 0, -cameraState.position.x, -cameraState.position.y, 0f)

        val dip = dipConverter
        // The result is dip.scale / 2.5 with a floor of 0.5. A scale of 3 gives 1.2; a scale of 1
        // gives 0.4, which is raised to 0.5.
        lineScale = max(0.5f, dip.scale / 2.5f * dip.scale / dip.scale)
    }

    /**
     * Refreshes state that depends on size after a surface change. It frees recycled GL buffers
     * and textures, grows the extended bounds when needed, and recomputes the scaled sizes and
     * zoomScale. It then marks GL as ready and updates the projection.
     */
    open fun onViewportChanged() {
        onTouchReleased()
        recycledBuffers?.deleteRecycled()
        recycledTextures?.deleteRecycled()
        // A surface without a positive size gets one more onTouchReleased call. If the size is
        // still not positive, the method stops and leaves glReady unchanged.
        if (surfaceWidth <= 0f || surfaceHeight <= 0f) {
            onTouchReleased()
            if (surfaceWidth <= 0f || surfaceHeight <= 0f) return
        }
        if (dipConverter.useInflatedOverlap) {
            val halfViewW = viewWidth / 2f
            val halfViewH = viewHeight / 2f
            val surfaceHalfW = renderState.halfSize.x * 2f
            val surfaceHalfH = renderState.halfSize.y * 2f
            val state = renderState
            // Bounds are rebuilt the first time and whenever half the view exceeds twice the
            // stored half-size. For example, a halfSize.x of 400 is kept for any view up to 1600
            // wide.
            if (!state.initialized || halfViewW > surfaceHalfW || halfViewH > surfaceHalfH) {
                state.initialized = true
                // Floors of 400 and 200 apply: a 600 × 300 view gives 400 × 200, and a 1000 × 800
                // view gives 500 × 400.
                state.halfSize.x = max(400f, halfViewW)
                state.halfSize.y = max(200f, halfViewH)
                // corners of the bounds rectangle as x/y pairs
                val corners = state.corners
                val x = state.halfSize.x
                val y = state.halfSize.y
                // The corners go round the rectangle in the order (-x, y), (x, y), (x, -y), (-x,
                // -y).
                corners[0] = -x; corners[1] = y
                corners[2] = x;  corners[3] = y
                corners[4] = x;  corners[5] = -y
                corners[6] = -x; corners[7] = -y
                state.listener?.onUpdateRenderer(480)
            }
        }
        scaledWidth = dipConverter.pxToDp(viewWidth / 3f)
        scaledHeight = dipConverter.pxToDp(viewHeight / 3f)
        // On high-density displays zoomScale is density / 3, so density 3 gives 1.0 and density 2
        // gives about 0.67.
        zoomScale = if (dipConverter.isHighDensity) density / 3f else 1.0f
        glReady.set(true)
        updateProjection(false)
        anchorRatio = 0.5f
    }

    /**
     * Builds the two projection matrices and the near and view extents from the field of view, the
     * view height and the display scale. The refresh parameter is not read here.
     */
    open fun updatePerspective(refresh: Boolean) {
        if (modelMatrix.size == 1 || scaledWidth == 0f || scaledHeight == 0f) return
        alphaFactor = scaledWidth / scaledHeight
        fieldOfView = if (!wideFov) 50.0f else 60.0f
        // 0.008726646259971648 = PI / 360, half of the field of view in radians
        val tanHalfFov = Math.tan(fieldOfView * 0.008726646259971648).toFloat()
        val dip = dipConverter
        val enlargeFactor = if (dip.isLargeScreen) 1.3f else 1.0f
        val zoomFactor = 1.0f / tanHalfFov
        // Worked numbers: a 50-degree fov gives tan 25° ≈ 0.466 and zoomFactor ≈ 2.145. A
        // viewHeight of 1000 and a scale of 2 give a divisor of -0.004, so the result is about
        // -536 / 2 ≈ -268 without enlargement. The value is negative.
        halfFrustumHeight = zoomFactor / -(2.0f / viewHeight * dip.scale) / (enlargeFactor * 2.0f)
        // near is a tenth of halfFrustumHeight, so -near is positive (about 26.8 in the example
        // above), and that positive value is passed as the near plane.
        val near = halfFrustumHeight * 0.1f
        nearExtent.y = -near; nearExtent.x = nearExtent.y * alphaFactor
        viewExtent.y = halfFrustumHeight; viewExtent.x = viewExtent.y * alphaFactor
        // The single view uses a symmetric frustum. Multi-view shifts the frustum by the anchor
        // through offsetPerspectiveM, and only when both arrays have more than one element.
        if (!isMultiView) {
            Matrix.perspectiveM(modelMatrix, 0, fieldOfView, alphaFactor, -near, farPlane)
            Matrix.perspectiveM(mvpMatrix, 0, fieldOfView, alphaFactor, -near, farPlane)
        } else if (modelMatrix.size > 1 && mvpMatrix.size > 1) {
            MatrixUtils.offsetPerspectiveM(modelMatrix, fieldOfView, alphaFactor, -near, farPlane, FloatPoint(anchorX2, anchorY2))
            MatrixUtils.offsetPerspectiveM(mvpMatrix, fieldOfView, alphaFactor, -near, farPlane, FloatPoint(anchorX2, anchorY2))
        }
    }

    /**
     * Combines projection and view, then inverts each product. The first, third and fourth
     * products are the same modelMatrix × viewMatrix2, while the second pairs mvpMatrix with
     * mvpMatrix2. Call this after updatePerspective and updateViewMatrices so both inputs are
     * current.
     */
    fun updateMvpMatrices() {
        Matrix.multiplyMM(inverseMatrix, 0, modelMatrix, 0, viewMatrix2, 0)
        Matrix.multiplyMM(modelMatrix2, 0, mvpMatrix, 0, mvpMatrix2, 0)
        Matrix.multiplyMM(modelMatrix3, 0, modelMatrix, 0, viewMatrix2, 0)
        Matrix.multiplyMM(billboardMatrix, 0, modelMatrix, 0, viewMatrix2, 0)
        Matrix.invertM(inverseMvp, 0, inverseMatrix, 0)
        Matrix.invertM(identityMatrix, 0, modelMatrix2, 0)
        Matrix.invertM(inverseMvpAlt, 0, modelMatrix3, 0)
        Matrix.invertM(inverseMvpAlt2, 0, billboardMatrix, 0)
        matrixHash = inverseMatrix.contentHashCode()
    }

    /**
     * Each ground-object getter passes one id map to collectGroundObjects. Polylines and segment
     * polylines both read groupCountMap.
     */
    final override val circles: List<KNMapCircle>
        get() {
        return collectGroundObjects(circleIds)
    }

    final override val polylines: List<KNMapPolyline>
        get() {
        return collectGroundObjects(groupCountMap)
    }

    final override val polygons: List<KNMapPolygon>
        get() {
        return collectGroundObjects(groupIndexMap)
    }

    final override val segmentPolylines: List<KNMapSegmentPolyline>
        get() {
        return collectGroundObjects(groupCountMap)
    }

    /**
     * Copies under the markerSealSnapshot lock, so the caller gets a separate list; seals that are not
     * KNMapMarker are left out.
     */
    final override val markers: List<KNMapMarker>
        get() {
        val markers = ArrayList<KNMapMarker>()
        synchronized(markerSealSnapshot) {
            for (seal in markerSealSnapshot.values) {
                if (seal is KNMapMarker) {
                    markers.add(seal)
                }
            }
        }
        return markers
    }

    /**
     * runBlocking blocks the calling thread until fetchRoutes(false) returns.
     */
    final override val routes: List<KNRoute>
        get() = runBlocking {
        routeStore.fetchRoutes(false)
    }

    final override fun isOverlappedWithScreenPoint(
        screenPoint: FloatPoint,
        region: KNMapCoordinateRegion
    ): Boolean {
        // The point is tested as a zero-area rectangle, so both overlap queries go through
        // isRegionVisible.
        return isRegionVisible(
            RectF(screenPoint.x, screenPoint.y, screenPoint.x, screenPoint.y),
            region
        )
    }

    final override fun isOverlappedWithScreenRect(
        screenRect: RectF,
        region: KNMapCoordinateRegion
    ): Boolean {
        return isRegionVisible(screenRect, region)
    }

    final override fun getScreenRect(region: KNMapCoordinateRegion): RectF {
        return RectF()
    }

    final override fun katecToScreen(katec: FloatPoint): FloatPoint {
        return FloatPoint(0f, 0f)
    }

    /**
     * Adopts the pending state triple when it is set and differs from the cache, then derives the
     * zoom level from the camera scale.
     */
    fun updateStateCache() {
        val pending = pendingStateValues
        val n0 = pending[0]
        val n1 = pending[1]
        val n2 = pending[2]
        // take over a pending state that differs from the cached one, then clear it
        if (n0 + n1 + n2 != -3 &&
            (n0 != cachedState0 || n1 != textLevel || n2 != trafficLevel)) {
            cachedState0 = n0
            textLevel = n1
            trafficLevel = n2
            // Resetting every slot to -1 brings the sum back to -3, so the same values are not
            // adopted again; stateCounter restarts at 0.
            pending.fill(-1, 0, pending.size)
            stateCounter = 0
        }
        // Falls back to -2 when zoomLevelTable is null. The same level goes to both currentLevel
        // and renderLevel.
        val level = zoomLevelTable?.levelFor(cameraState.zoom) ?: -2
        currentLevel = level
        renderLevel = level
    }

    fun updateFrameTime() {
        val now = System.nanoTime()
        val last = lastFrameTimeNanos
        // Milliseconds since the previous call: 16,666,667 ns gives about 16.67 ms, and the first
        // call yields 0.
        frameDeltaMillis = if (last != null) (now - last) * 1e-6f else 0.0f
        lastFrameTimeNanos = now
    }

    /**
     * Rebuilds the ground-object draw lists with two distributeLayers passes into new collections,
     * plain first and then overlay. It sorts the results and swaps them into the shared fields
     * under locks.
     */
    fun rebuildMarkerLists() {
        val entries = ArrayList<RouteLayer>()
        val entries2 = ArrayList<RouteLayer>()
        val remove1 = ArrayList<RouteLayer>()
        val remove2 = arrayOfNulls<RouteLayer>(4000)
        val intRef = Ref.IntRef()
        val scratchGroups = lastFrameId
        // The old lastFrameId is saved and the field cleared before the passes, so the two can be
        // compared once the passes finish.
        lastFrameId = ""
        val listMgb = LinkedHashMap<Int, KNMapGroundObjectConstants>()
        val remove3 = LinkedHashMap<String, KNMapSimpleText>()
        distributeLayers(this, listMgb, remove3, remove1, entries2, entries, remove2, intRef, groundObjects, false)
        distributeLayers(this, listMgb, remove3, remove1, entries2, entries, remove2, intRef, overlayGroundObjects, true)
        val prev: Boolean = dirty
        if (!prev) {
            entries.sort()
            // entries of kind 1 are moved to the front
            val filteredNoLabel = entries.filter { it.kind == 1 }
            // filter keeps the sorted order, so kind 1 entries stay sorted at the front and the
            // rest keep their order after them. removeAll drops the kind 1 entries by equality
            // before they are inserted again at index 0.
            entries.removeAll(filteredNoLabel)
            entries.addAll(0, filteredNoLabel)
        } else {
            // When dirty is true only entries2 is sorted, and entries is handed on unsorted.
            entries2.sort()
        }
        // With ground objects hidden, the text and constants maps are emptied instead of refilled.
        if (groundObjectsVisible.get()) {
            synchronized(simpleTextMap) {
                simpleTextMap.clear()
                simpleTextMap.putAll(remove3)
            }
            synchronized(groundObjectConstants) {
                groundObjectConstants.clear()
                groundObjectConstants.putAll(listMgb)
            }
        } else {
            synchronized(simpleTextMap) { simpleTextMap.clear() }
            synchronized(groundObjectConstants) { groundObjectConstants.clear() }
        }
        synchronized(groundTiles) {
            // If lastFrameId equals the value saved before the passes and the current list is
            // longer than the new one, the current list stays. Otherwise the new entries replace
            // it.
            if (scratchGroups == lastFrameId) {
                if (groundTiles.size > entries.size) {
                    // keep existing
                } else {
                    groundTiles = entries
                }
            } else {
                groundTiles = entries
            }
        }
        synchronized(tileArray) {
            tileArray = remove2
            // layerIndex takes the counter the passes left in intRef, in the same locked step as
            // the array swap.
            layerIndex = intRef.element
        }
        synchronized(groundTilesBuffer) {
            groundTilesBuffer = remove1
        }
        synchronized(tileCache) {
            tileCache.clear()
            tileCache.addAll(entries2)
        }
    }

    /**
     * Clears both overlay lists and gathers entries from undergroundEmpty, and from
     * groundTilesEmpty when enabled. It then sorts each result and appends it.
     */
    fun rebuildOverlayLists() {
        cachedTiles?.clear()
        groundObjectRemoveList?.clear()
        val entries = ArrayList<RouteLayer>()
        val entries2 = ArrayList<RouteLayer>()
        collectVisibleLayers(this, entries, entries2, undergroundEmpty, false)
        // A null configuration counts as disabled, so only the first pass runs.
        if (KNSDK.configuration?.groundTilesEnabled == true) {
            collectVisibleLayers(this, entries, entries2, groundTilesEmpty, true)
        }
        try {
            // If a sort throws, the exception is printed and that list stays empty after the clear
            // above, while the other list is still filled.
            entries.sort()
            val list = cachedTiles
            // Nothing is added when a list field is null, and each list is filled under its own
            // lock.
            if (list != null) {
                synchronized(list) {
                    cachedTiles?.addAll(entries)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            entries2.sort()
            val list = groundObjectRemoveList
            if (list != null) {
                synchronized(list) {
                    groundObjectRemoveList?.addAll(entries2)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /*
     * Draws one map frame per GL callback and keeps the camera, layer and label state that carries
     * from one frame to the next. onDrawFrame first paces the frame. If the SDK's POI ratio has moved,
     * it wipes all label state and skips drawing. Otherwise it syncs cameraState from bufferB,
     * rebuilds the matrices, picks visible and mesh layers through layerController, runs the primary
     * and secondary PoiOverlapSolver, and draws layers, buildings, parking, text, markers and canvas
     * items in an order that depends on tilt. routeTableA and routeTableB double as locks for the
     * label collections that are cleared on reset and updated every frame; bufferB, carCanvasMap,
     * groundObjectConstants and the label flag array are also locked around their use. After drawing
     * it finishes camera moves, drains GL errors and, while pendingFlagA is set, decides from label
     * flags and frame counts when to call notifyRenderComplete.
     */
    /**
     * Renderer bound to one viewId. onDrawFrame calls many inherited or abstract helpers in a fixed
     * order, and the fields below carry their inputs and results between frames.
     */

    /**
     * Scale handed to routeTableA.update and routeTableB.update on every drawn frame.
     */
    var routeTableScale = 0.0f

    /**
     * With meshLevelMin, bounds the geometryLevel range inside which the configuration's level
     * filter stays on for mesh layer selection.
     */
    var meshLevelMax = 0

    /**
     * With visibleLevelMin, bounds the textLevel range inside which the level filter stays on
     * for visible-layer selection.
     */
    var visibleLevelMax = 0

    /**
     * First list from selectMeshLayers; its size becomes the single entry of meshCounts.
     */
    var layerDataA: List<LayerData>? = null

    var layerDataB: List<LayerData>? = null

    /**
     * Layers picked for the primary label solve, from either selectLayers or selectVisibleLayers.
     */
    var visibleLayersA: List<LayerData>? = null

    var visibleLayersB: List<LayerData>? = null

    /**
     * Result of selectTrafficLayers for the current frame.
     */
    var visibleLayersC: List<LayerData>? = null

    /**
     * Incremented only when getZoomRange returns without throwing.
     */
    var textCounter = 0

    /**
     * Must be non-null for anything after the matrix update to happen. When it is null, the frame
     * records its time and returns without drawing.
     */
    val layerController: MapController? get() = mapController

    var meshLevelMin = 0

    var visibleLevelMin = 0

    val secondaryLayerObjects = ArrayList<MapText>()

    /**
     * Last tilt for which the projection was rebuilt; the projection is rebuilt when currentTilt
     * differs.
     */
    var lastTilt = 0.0f

    /**
     * Takes the value of targetTilt whenever cameraState is synced from bufferB.
     */
    var pendingTilt = 0.0f

    var currentTilt = 0.0f

    var targetTilt = 0.0f

    var frameScheduler: FrameScheduler? = null

    /**
     * Collects frame times only when more than one mesh layer is loaded and the clock has passed
     * six frames.
     */
    val frameRateCounter = FrameRateCounter()

    /**
     * Time of the last primary solve. Both solvers are throttled against it, so a secondary-only
     * run does not move it.
     */
    var lastUpdateTime = 0L

    var frameSkipInterval = 0

    /**
     * Lock and table for primary label output; routeTableB plays the same role for the secondary
     * solver.
     */
    val routeTableA: LabelPlacer = LabelPlacer()

    val routeTableB: LabelPlacer = LabelPlacer()

    /**
     * Runs once per GL frame. Every path that renders or waits through the ready checks ends by
     * draining GL errors, except the POI reset path, which returns at once.
     */
    override fun onDrawFrame(gl: GL10?) {
        // A one-element projection matrix skips all rendering and goes straight to the error drain
        // at the end.
        if (projectionMatrix.size != 1) {
            // Render only while there is no current region or it is active and loaded
            val region = MapSession.levelData
            // A null current region counts as both active and loaded; otherwise it must be active
            // and then loaded before anything is paced or drawn.
            if (region == null || region.isLoaded()) {
                val loadedRegion = MapSession.levelData
                if (loadedRegion == null || loadedRegion.isReady()) {
                    // Time since frameClock.start() on the previous frame.
                    val elapsed = frameClock.elapsedMillis()
                    val frameDeltaMs: Long
                    val fps: Int
                    // Two pacing modes: normal mode uses frameBudget minus 2 ms at a nominal 25
                    // fps, and limited mode uses limitedFrameBudget minus 1 ms at 60 fps and
                    // counts its frames.
                    if (!frameLimitFlag.get()) {
                        frameDeltaMs = frameBudget().toLong() - 2L
                        fps = 25
                    } else {
                        frameCounter = frameCounter + 1
                        frameDeltaMs = limitedFrameBudget().toLong() - 1L
                        fps = 60
                    }

                    // For example, a 40 ms budget in normal mode with 30 ms elapsed gives 38 − 30
                    // = 8 ms to wait; a negative value means no wait.
                    val remaining = frameDeltaMs - elapsed
                    // The remainder is subtracted even when negative, so an overrun raises
                    // lastPartitionTime by the overrun.
                    lastPartitionTime = lastPartitionTime - remaining
                    if (remaining > 0L) {
                        // runBlocking holds the GL thread for the wait, delaying this frame's
                        // drawing.
                        runBlocking { delay(remaining) }
                    }
                    // After 59 limited frames the limit flag is cleared, so limited mode lasts
                    // that long unless it is set again.
                    if (frameCounter >= 59) {
                        frameLimitFlag.set(false)
                        // Reset counter for next limiting cycle
                        frameCounter = 0
                    }
                    // While frame skip is enabled, unflagged and the budget is not yet used up,
                    // the budget shrinks by this frame's wait plus elapsed time. Otherwise it is
                    // refilled.
                    if (!(frameDeltaMillis - frameClock.elapsedMillis() < 0.0f) && isFrameSkipEnabled() && !frameSkipFlag.get()) {
                        val delta = frameDeltaMillis
                        val clockElapsed = frameClock.elapsedMillis()
                        frameDeltaMillis = delta - (max(remaining, 0L) + clockElapsed)
                    } else {
                        frameSkipFlag.set(false)
                        // Refill is four frames' worth: 4 / 25 × 1000 = 160 ms in normal mode, 4 /
                        // 60 × 1000 ≈ 66.7 ms in limited mode.
                        frameDeltaMillis = 4.0f / fps * 1000.0f
                    }
                    val sdk: KNBaseSDK = KNSDK
                    // Floats are compared exactly, so any change in the SDK's ratio triggers the
                    // reset.
                    if (appliedPoiRatio != sdk.getPOIRatio()) {
                        // POI ratio changed: drop all label state and redraw from scratch
                        poiRatioChanged.set(true)
                        val solver = primaryCamera
                        if (solver != null) {
                            // Resets the primary solver under its own lock.
                            synchronized(solver) {
                                primaryCamera?.reset()
                            }
                        }
                        // Primary label outputs and caches are cleared under the routeTableA lock,
                        // the same lock held when that table is updated each frame.
                        synchronized(routeTableA) {
                            listeners.clear()
                            circleList.clear()
                            stringCacheB?.clearCache()
                            stringCacheA?.clearCache()
                            cachedTiles?.clear()
                            groundObjectRemoveList?.clear()
                            routeTableA.clear()
                        }
                        // Secondary label outputs are cleared under the routeTableB lock, matching
                        // the per-frame update of that table.
                        synchronized(routeTableB) {
                            layerObjects.clear()
                            secondaryLayerObjects.clear()
                            markerRemoveList.clear()
                            markerRenderList.clear()
                            routeTableB.clear()
                        }
                        clearRoutes()
                        LabelResources.release()
                        resetTracking()
                        // Zeroing loadedBounds makes the next frame run mesh selection and both
                        // solver blocks, since they check for a zero min corner.
                        loadedBounds.set(IntPoint(0, 0), IntPoint(0, 0))
                        // Asks for another render 3500 ms later.
                        renderUpdateCommand?.onDelayedRenderUpdate(3500L)
                        appliedPoiRatio = sdk.getPOIRatio()
                        poiRatioChanged.set(false)
                        // Makes the next frame solve labels regardless of throttling.
                        forceRedraw = true
                        // Returns without drawing, recording frame time or draining GL errors.
                        return
                    }
                    // Frame times feed the rate counter only with more than one mesh layer, after
                    // six clock frames, and when elapsed lies between 9 and 1500 ms, so stalls and
                    // near-instant frames are left out.
                    val clockFrames = frameClock.frameCount()
                    val meshCount = if (meshCounts().isNotEmpty()) meshCounts()[0] else 0
                    if (meshCount > 1 && clockFrames > 6) {
                        val ct = frameClock.elapsedMillis()
                        if (ct in 9L..1500L) {
                            animationState.recordFrame(frameClock.elapsedMillis())
                        }
                    }
                    // Restarts the clock now, so the next frame's pacing measures from here.
                    frameClock.start()
                    val clock = frameClock
                    // Wall-clock start for the duration recorded at the end of the frame.
                    val frameStart = System.currentTimeMillis()
                    val appliedMode = cameraMoving
                    val targetMode = isFlat
                    // Switching background mode copies the new colour and invalidates stringCacheB
                    // so cached text textures are rebuilt.
                    if (appliedMode != targetMode) {
                        cameraMoving = targetMode
                        val bg = mapStyle?.getBackgroundColor(targetMode)
                        if (bg != null) {
                            bg.copyInto(backgroundColor2, 0, 0, bg.size)
                        }
                        stringCacheB?.reset()
                    }
                    // Snapshots displayType for this frame.
                    frameDisplayType = displayType
                    // Both string caches are emptied every frame before preparation refills them.
                    stringCacheB?.clearCache()
                    stringCacheA?.clearCache()
                    // Drawing needs the POI reset to be finished, rendering to be unpaused, and
                    // the region to still be active and loaded; otherwise only the GL error drain
                    // below runs.
                    if (!poiRatioChanged.get() && !renderPaused.get()) {
                        val ctl = MapSession.levelData
                        if (ctl == null || ctl.isLoaded()) {
                            val ctl2 = MapSession.levelData
                            if (ctl2 == null || ctl2.isReady()) {
                                // Folds the slow mesh build recorded on an earlier frame into the
                                // per-level totals. For example, build 5 ms, bind 2 ms, upload 3
                                // ms and an existing 10 ms give 20 ms, and the level's count grows
                                // by one.
                                if (meshTimingPending) {
                                    val level = MapSession.levelOf(zoomLevel())
                                    synchronized(meshUploadWithBindingTime) {
                                        val timeOld = meshUploadWithBindingTime[level] ?: 0L
                                        val countOld = meshUploadWithBindingTimeCount[level] ?: 0
                                        val times = meshUploadWithBindingTime
                                        val uploadTime = meshUploadTime()
                                        val timeNew = meshBindTime() + uploadTime
                                        times[level] = meshBuildTime + timeNew + timeOld
                                        meshUploadWithBindingTimeCount[level] = countOld + 1
                                    }
                                    meshTimingPending = false
                                }

                                // With frame skip disabled, messages 1 and 3 are queued for one
                                // second later when they are not already queued.
                                if (!isFrameSkipEnabled()) {
                                    handler()?.let { h ->
                                        if (!h.hasMessages(1)) h.sendEmptyMessageDelayed(1, 1000L)
                                        if (!h.hasMessages(3)) h.sendEmptyMessageDelayed(3, 1000L)
                                    }
                                }

                                // Textures, symbols and overlays are prepared before the caches
                                // are committed; endHandle and handleCache are then cleared so the
                                // next frame starts empty.
                                prepareTextures()
                                prepareSymbols()
                                prepareOverlays()
                                stringCacheB?.let { primary ->
                                    TextureCache.flushPending(primary, false)
                                }
                                stringCacheA?.let { secondary ->
                                    TextureCache.flushPending(secondary, true)
                                }
                                circleIds2?.let { ids -> TextureCache.flushPending(ids, true) }
                                endHandle?.let { end -> TextureCache.flushPending(end, true) }
                                handleCache?.uploadPending(true)

                                endHandle?.clearCache()
                                handleCache?.clearCache()

                                var shouldRebuild = false
                                var updatedViewMatrix = false

                                synchronized(currentTilt as Any) {
                                    val tilt = currentTilt
                                    // A tilt change rebuilds the projection. lastTilt is updated
                                    // first, so a failed rebuild is not retried until the tilt
                                    // changes again.
                                    if (tilt != lastTilt) {
                                        lastTilt = tilt
                                        try {
                                            updateProjection(false)
                                            updatedViewMatrix = true
                                            shouldRebuild = true
                                        } catch (_: Exception) {
                                            updatedViewMatrix = false
                                            shouldRebuild = false
                                        }
                                    } else {
                                        updatedViewMatrix = false
                                        shouldRebuild = false
                                    }
                                }

                                // Evaluated before glReady is cleared, so a glReady request still
                                // counts toward the move-finish counter this frame.
                                val needsCallback = glReady.get() ||
                                        cameraMoveListener != null ||
                                        cameraMoveEndListener != null

                                // Syncs when a sync was requested or the buffered camera differs.
                                if (glReady.get() || !cameraState.isSameAs(bufferB)) {
                                    glReady.set(false)
                                    synchronized(bufferB) {
                                        pendingTilt = targetTilt
                                        cameraState.copyFrom(bufferB)
                                        // Reset so the result reflects only the view-matrix
                                        // update; a successful tilt rebuild is overridden if
                                        // updateViewMatrices throws.
                                        shouldRebuild = false
                                        try {
                                            updateViewMatrices()
                                            shouldRebuild = true
                                        } catch (_: Exception) {
                                        }
                                        updatedViewMatrix = shouldRebuild
                                    }
                                }

                                // After a matrix change, the MVP matrices are rebuilt and the
                                // camera is moved within viewBounds. A failure in moveCameraWith
                                // alone still lets the state cache and layer lists be rebuilt.
                                if (updatedViewMatrix) {
                                    try {
                                        updateMvpMatrices()
                                        try {
                                            updateViewBounds(
                                                viewBounds,
                                                viewWidth,
                                                viewHeight,
                                                cornerPoints
                                            )
                                            cameraBounds.set(viewBounds.min, viewBounds.max)
                                        } catch (_: Exception) {
                                        }
                                    } catch (_: Exception) {
                                    }

                                    updateStateCache()

                                    rebuildLayerLists(this)
                                    // Cleared so the label solve block below can run this frame.
                                    busyFlag.set(false)
                                } else if (pendingFlagA.get() || pendingFlagB.get()) {
                                    // Matrices unchanged: still rebuild layers and reset busy flag
                                    rebuildLayerLists(this)
                                    busyFlag.set(false)
                                }

                                val controller = layerController
                                if (controller != null) {
                                    var targetZoom: Float
                                    val ctl3 = MapSession.levelData
                                    if (ctl3 == null || ctl3.isLoaded()) {
                                        // The zoom cap is the first level's maxZoom of the current
                                        // active region, or 2000 when there is no region, no
                                        // level, or the region is inactive.
                                        val levelResult = MapSession.levelData?.levels?.firstOrNull()
                                        val regionResult = if (levelResult != null) {
                                            MapSession.levelData?.levels?.firstOrNull()
                                        } else null
                                        targetZoom = regionResult?.maxScale ?: 2000.0f
                                    } else {
                                        targetZoom = 2000.0f
                                    }

                                    // The camera zoom is kept when it is unbounded, within the
                                    // cap, or in high detail. For example, zoom 2500 with a 2000
                                    // cap gives 2000, and zoom 1800 gives 1800.
                                    setZoomLimit(
                                        if (zoomUnbounded.get() || !(cameraState.zoom > targetZoom) || dipConverter.isHighDensity)
                                            cameraState.zoom
                                        else
                                            targetZoom
                                    )

                                    endAngle = calculateZoomStep()

                                    val result = resolveLevels(cameraState)

                                    // The three levels are applied only when computeArray returns
                                    // exactly three values; any other size keeps the previous
                                    // levels.
                                    if (result.size == 3) {
                                        val newLevel = result[0]
                                        val recentLevel = result[1]
                                        val cachedLevel = result[2]

                                        if (newLevel != geometryLevel) {
                                            geometryLevel = newLevel
                                        }

                                        if (recentLevel != textLevel) {
                                            textLevel = recentLevel
                                        }

                                        if (cachedLevel != trafficLevel) {
                                            trafficLevel = cachedLevel
                                        }
                                    }

                                    // Reports a pending cameraUpdate when the view matrix was
                                    // rebuilt or the pending flag is set, then clears both.
                                    if ((shouldRebuild && cameraUpdate != null) || (cameraUpdate != null && pendingCameraUpdateFlag != 0)) {
                                        val observer = cameraObserver()
                                        if (observer != null) {
                                            val update = cameraUpdate
                                            observer.onMoveUpdate(
                                                update?.clone(),
                                                CameraState(cameraState),
                                                pendingCameraUpdateFlag
                                            )
                                        }
                                        cameraUpdate = null
                                        pendingCameraUpdateFlag = 0
                                    }

                                    // Labels are solved after a matrix change, when no solve is in
                                    // flight, or on a forced redraw. busyFlag is held true while
                                    // they are solved.
                                    if (isTiltEnabled &&
                                        (updatedViewMatrix || !busyFlag.get() || forceRedraw)
                                    ) {
                                        busyFlag.set(true)
                                        val now = System.currentTimeMillis()

                                        // The secondary (parking) solver is considered only when
                                        // loadedBounds has a zero min coordinate or a redraw is
                                        // forced.
                                        if (loadedBounds.min.x == 0 || loadedBounds.min.y == 0 || forceRedraw) {
                                            val secondary = secondaryCamera
                                            // Throttle: more than 100 ms since the last primary
                                            // solve for the first 20 passes, then more than
                                            // computeDelay() unless frameSkipInterval is 2.
                                            val shouldSecondaryRun =
                                                secondary != null && secondary.isReady() &&
                                                        now - lastUpdateTime >
                                                        (if (frameSkip >= 20 && frameSkipInterval != 2)
                                                            computeDelay().toLong()
                                                        else
                                                            100L)

                                            if (shouldSecondaryRun &&
                                                (markerRenderList.isNotEmpty() || markerRemoveList.isNotEmpty())
                                            ) {
                                                // When the focused region is loaded, the primary
                                                // solver's centre is moved to that region's centre;
                                                // 400_000 is used when the bounds are missing.
                                                val trafficState = MapSession.levelData
                                                if (trafficState != null && trafficState.isReady()) {
                                                    val renderCenterX = primaryCamera?.centerX()
                                                    val trafficCenterX = MapSession.levelData?.bounds?.centerX()
                                                    if (renderCenterX != trafficCenterX) {
                                                        primaryCamera?.setCenterX(
                                                            MapSession.levelData?.bounds?.centerX() ?: 400_000
                                                        )
                                                    }
                                                    val renderCenterY = primaryCamera?.centerY()
                                                    val trafficCenterY = MapSession.levelData?.bounds?.centerY()
                                                    if (renderCenterY != trafficCenterY) {
                                                        primaryCamera?.setCenterY(
                                                            MapSession.levelData?.bounds?.centerY() ?: 400_000
                                                        )
                                                    }
                                                }

                                                // Solves parking labels into layerObjects and
                                                // secondaryLayerObjects using routeTableB.
                                                secondaryCamera?.requestOverlapUpdate(
                                                    markerRenderList,
                                                    markerRemoveList,
                                                    inverseMatrix,
                                                    viewWidth,
                                                    viewHeight,
                                                    cameraMoving,
                                                    viewBounds,
                                                    layerObjects,
                                                    secondaryLayerObjects,
                                                    routeTableB,
                                                    frameDisplayType,
                                                    dipConverter.isHighDensity,
                                                    appliedPoiRatio
                                                )
                                            }
                                        }

                                        // The primary block is entered when the dirty flag, a zero
                                        // loadedBounds coordinate, pendingFlagA or forceRedraw
                                        // holds; frameSkip advances on each entry.
                                        if (isOverlayDirty ||
                                            loadedBounds.min.x == 0 ||
                                            loadedBounds.min.y == 0 ||
                                            pendingFlagA.get() ||
                                            forceRedraw
                                        ) {
                                            val primary = primaryCamera
                                            val shouldPrimaryRun =
                                                primary != null && primary.isReady() &&
                                                        now - lastUpdateTime >
                                                        (if (frameSkip >= 20 && frameSkipInterval != 2)
                                                            computeDelay().toLong()
                                                        else
                                                            100L)

                                            // Layers are selected and solved when pending,
                                            // throttled-ready, dirty or forced, and only when both
                                            // tile lists exist.
                                            if ((pendingFlagA.get() || shouldPrimaryRun || isOverlayDirty || forceRedraw) &&
                                                (cachedTiles != null && groundObjectRemoveList != null)
                                            ) {
                                                // A MapDataManager controller selects its own
                                                // layers. Outside a pending state, the first
                                                // argument asks for fast selection while the frame
                                                // limit and fastLayerMode are both on.
                                                if (controller is MapDataManager) {
                                                    visibleLayersA = if (pendingFlagA.get()) {
                                                        controller.selectLayers(
                                                            false, false,
                                                            dipConverter.isHighDensity,
                                                            frameDisplayType,
                                                            viewBounds,
                                                            textLevel,
                                                            getLayerSet(),
                                                            getLayerFlag()
                                                        )
                                                    } else {
                                                        controller.selectLayers(
                                                            frameLimitFlag.get() && fastLayerMode.get(), false,
                                                            dipConverter.isHighDensity,
                                                            frameDisplayType,
                                                            viewBounds,
                                                            textLevel,
                                                            getLayerSet(),
                                                            getLayerFlag()
                                                        )
                                                    }
                                                } else {
                                                    val config = KNSDK.configuration
                                                    var isValidLevel = config?.isLevelFilterEnabled() ?: false
                                                    // The level filter applies only if the configuration
                                                    // enables it and textLevel lies in
                                                    // [visibleLevelMin, visibleLevelMax]; for example,
                                                    // range 3..10 at level 12 turns it off.
                                                    if (isValidLevel) {
                                                        isValidLevel = visibleLevelMin <= textLevel && textLevel <= visibleLevelMax
                                                    }

                                                    val config2 =
                                                        MapController.selectVisibleLayers(
                                                            controller,
                                                            viewId,
                                                            isValidLevel,
                                                            dipConverter.isHighDensity,
                                                            cameraMoving,
                                                            viewBounds,
                                                            textLevel,
                                                            frameDisplayType,
                                                            getLayerSet(),
                                                            getLayerFlag()
                                                        )

                                                    visibleLayersA = config2?.first
                                                    visibleLayersB = config2?.second

                                                    // layerIds is filled from the first selection when
                                                    // empty, and refilled only when a layer id it lacks
                                                    // appears. clearFlagB is cleared in both cases; ids
                                                    // that drop out stay until then.
                                                    if (layerIds().isEmpty()) {
                                                        clearFlagB.set(false)
                                                        if (config2 != null) {
                                                            config2.first?.forEach { layer ->
                                                                layerIds().add(layer.layerId())
                                                            }
                                                        }
                                                    } else {
                                                        // Reload the id set when a layer not yet known shows up
                                                        val currentItems = config2?.first
                                                        val cacheChanged = currentItems != null &&
                                                                currentItems.any { layer ->
                                                                    !layerIds().contains(layer.layerId())
                                                                }

                                                        if (cacheChanged) {
                                                            clearFlagB.set(false)
                                                            layerIds().clear()
                                                            config2?.first?.forEach { layer ->
                                                                layerIds().add(layer.layerId())
                                                            }
                                                        }
                                                    }
                                                }
                                                // Flags and levels are refreshed before the primary
                                                // solver's centre is aligned and labels are solved.
                                                updateFlagsAndLevels()

                                                val trafficState = MapSession.levelData
                                                if (trafficState != null && trafficState.isReady()) {
                                                    val renderCenterX = primaryCamera?.centerX()
                                                    val trafficCenterX = MapSession.levelData?.bounds?.centerX()
                                                    if (renderCenterX != trafficCenterX) {
                                                        primaryCamera?.setCenterX(
                                                            MapSession.levelData?.bounds?.centerX() ?: 400_000
                                                        )
                                                    }
                                                    val renderCenterY = primaryCamera?.centerY()
                                                    val trafficCenterY = MapSession.levelData?.bounds?.centerY()
                                                    if (renderCenterY != trafficCenterY) {
                                                        primaryCamera?.setCenterY(
                                                            MapSession.levelData?.bounds?.centerY() ?: 400_000
                                                        )
                                                    }
                                                }

                                                // A solver exception is swallowed, and
                                                // lastUpdateTime and forceRedraw are still updated
                                                // below, so the next attempt waits for the throttle.
                                                try {
                                                    val renderA = primaryCamera
                                                    if (renderA != null) {
                                                        renderA.scheduleOverlapUpdate(
                                                            cachedTiles ?: ArrayList(),
                                                            groundObjectRemoveList ?: ArrayList(),
                                                            inverseMatrix,
                                                            viewWidth,
                                                            viewHeight,
                                                            cameraMoving,
                                                            viewBounds,
                                                            circleList,
                                                            listeners,
                                                            routeTableA,
                                                            frameDisplayType,
                                                            dipConverter.isHighDensity,
                                                            !dipConverter.isLargeScreen,
                                                            appliedPoiRatio,
                                                            !isOverlayDirty,
                                                            textLevel
                                                        )
                                                    }
                                                } catch (_: Exception) {
                                                }

                                                lastUpdateTime = now
                                                forceRedraw = false
                                            }
                                            // Capped at 20, at which point the throttle switches
                                            // to computeDelay.
                                            if (frameSkip < 20) {
                                                frameSkip++
                                            }
                                        }
                                        // Released even if no solver ran, so the next frame may
                                        // try again.
                                        busyFlag.set(false)
                                    }

                                    // Mesh layers and parking areas are reselected only while
                                    // loadedBounds has a zero min coordinate.
                                    if (loadedBounds.min.x == 0 || loadedBounds.min.y == 0) {
                                        val config = KNSDK.configuration
                                        // Mesh selection turns the level filter on only when the
                                        // configuration enables it and geometryLevel lies in
                                        // [meshLevelMin, meshLevelMax].
                                        var isValidLevel = config?.isLevelFilterEnabled() ?: false
                                        if (isValidLevel) {
                                            isValidLevel = meshLevelMin <= geometryLevel && geometryLevel <= meshLevelMax
                                        }

                                        val startTime = System.currentTimeMillis()

                                        val config2 =
                                            MapController.selectMeshLayers(
                                                controller,
                                                meshSource(),
                                                viewId,
                                                isValidLevel,
                                                dipConverter.isHighDensity,
                                                cameraMoving,
                                                cameraBounds,
                                                geometryLevel,
                                                frameDisplayType,
                                                getLayerSet(),
                                                getMeshFilter(),
                                                getLayerFlag()
                                            )

                                        layerDataA = config2?.first
                                        layerDataB = config2?.second

                                        // Record slow mesh builds for the timing statistics
                                        if (layerDataA != null && System.currentTimeMillis() - startTime >= 3L) {
                                            // The extra time adds up in meshBuildTime, for example
                                            // 4 ms already stored plus a 5 ms build gives 9 ms,
                                            // and is folded into the per-level totals at the start
                                            // of the next drawn frame.
                                            meshTimingPending = true
                                            val currentPoiTime = meshBuildTime
                                            meshBuildTime = System.currentTimeMillis() - startTime + currentPoiTime
                                        }

                                        // meshCounts always holds one entry, the mesh layer count,
                                        // which gates frame-rate sampling.
                                        meshCounts().clear()
                                        val flagsList = meshCounts()
                                        flagsList.add(layerDataA?.size ?: 0)

                                        rebuildParkingFlags()

                                        // Entries from the previous pass are checked before new
                                        // ones are fetched.
                                        val entries = layerEntries
                                        if (entries != null) {
                                            // Release parking areas that no longer match the floor or the view
                                            val filteredEntries = entries.filter { entry ->
                                                val keep =
                                                    markerList.isNotEmpty() &&
                                                            (
                                                                layerCountCheck() <= -1 ||
                                                                    entry.second.floor() == layerCountCheck()
                                                            ) &&
                                                            entry.second.bounds() != null &&
                                                            GeoUtils.intersects(
                                                                viewBounds,
                                                                entry.second.bounds() ?: MBR(
                                                                    IntPoint(),
                                                                    IntPoint()
                                                                )
                                                            )
                                                // The filter keeps entries to release. An entry
                                                // survives only if markerList is non-empty, its
                                                // floor matches (or the floor check is −1 or below),
                                                // and its bounds exist and intersect viewBounds.
                                                !keep
                                            }
                                            for (entry in filteredEntries) {
                                                layerController?.releaseParkingArea(entry.second, viewId)
                                            }
                                        }

                                        val entries2 =
                                            layerController?.findParkingAreas(
                                                viewId,
                                                dipConverter.isHighDensity,
                                                cameraMoving,
                                                frameDisplayType,
                                                getRegion(),
                                                viewBounds,
                                                cameraState.position,
                                                busy.get()
                                            )

                                        // New areas are kept unless a floor is selected and
                                        // differs. For example, a check value of −1 keeps every
                                        // area, and 2 keeps only floor 2.
                                        val list = if (entries2 != null) {
                                            val matching = ArrayList<Pair<*, ParkingArea>>()
                                            for (value in entries2) {
                                                if (!(layerCountCheck() > -1 && value.second.floor() != layerCountCheck())) {
                                                    matching.add(value)
                                                }
                                            }
                                            matching
                                        } else {
                                            null
                                        }
                                        layerEntries = list
                                        tellFocusedParkingLots(list)

                                        if (list != null) {
                                            // Parking areas are solved on a background dispatcher
                                            // in a scope created for this call, and the drawing
                                            // continues without waiting for it.
                                            CoroutineScope(AppDispatchers.getDispatcher()).launch(
                                                CoroutineName("render_in_parking_solver")
                                            ) {
                                                withContext(CoroutineScope(AppDispatchers.getDispatcher()).coroutineContext) {
                                                    solveParkingAreas()
                                                }
                                            }
                                        }
                                    }

                                    updateRouteSides()

                                    // Each route table is updated under its own lock, the same one
                                    // used when it is cleared on reset.
                                    synchronized(routeTableA) {
                                        routeTableA.fadeLabels(routeTableScale)
                                    }
                                    synchronized(routeTableB) {
                                        routeTableB.fadeLabels(routeTableScale)
                                    }
                                    onPreRender()
                                    // Drawing begins into the frame buffer returned by
                                    // frameBuffer(); a failure in the main or back layers is
                                    // printed and drawing continues.
                                    checkGlError(gl, "fbo before")
                                    bindFrameBuffer(frameBuffer())
                                    try {
                                        if (dirty) onResume() else resetTracking()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                    checkGlError(gl, "poly")
                                    try {
                                        releaseResources()
                                    } catch (_: Exception) {
                                    }

                                    checkGlError(gl, "symbol")
                                    // With overlays on, traffic layers are reselected and drawn
                                    // every frame; otherwise layer 2 is reported ready without
                                    // drawing.
                                    if (hasOverlay) {
                                        visibleLayersC = MapController.selectTrafficLayers(
                                            controller,
                                            viewId,
                                            cameraMoving,
                                            routeController.colorTheme.picker,
                                            routeController.routeTheme,
                                            viewBounds,
                                            trafficLevel,
                                            frameDisplayType,
                                            getLayerSet(),
                                            getLayerFlag()
                                        )
                                        try {
                                            applyZoomRange()
                                        } catch (_: Exception) {
                                        }
                                        checkGlError(gl, "traffic")
                                    } else {
                                        markLayerReady(2)
                                    }
                                    // Below 5 degrees of tilt, buildings are drawn before the
                                    // layer pair; at higher tilt, the layer pair is drawn first,
                                    // always with the last argument true.
                                    if (cameraState.tilt < 5.0f) {
                                        if (buildingsEnabled && !dirty) {
                                            try {
                                                onDraw()
                                            } catch (_: Exception) {
                                            }
                                            checkGlError(gl, "building type 1")
                                        }

                                        try {
                                            getRouteCount()
                                        } catch (_: Exception) {
                                        }

                                        // Parking polygons, symbols and the second layer pair are
                                        // drawn from copies of the lists; one exception skips
                                        // whatever is left of that group.
                                        if (hasParkingLayers()) {
                                            try {
                                                addRoutes(ArrayList(markerList))
                                                checkGlError(gl, "parking_polygon")
                                                setRouteList(ArrayList(groundSymbolItems))
                                                checkGlError(gl, "parking_symbol")
                                                getRouteCount()
                                            } catch (_: Exception) {
                                            }
                                        }
                                    } else {
                                        try {
                                            getRouteCount()
                                        } catch (_: Exception) {
                                        }

                                        if (buildingsEnabled && !dirty) {
                                            try {
                                                onDraw()
                                            } catch (_: Exception) {
                                            }
                                            checkGlError(gl, "building type 2")
                                        }

                                        if (hasParkingLayers()) {
                                            try {
                                                addRoutes(ArrayList(markerList))
                                                checkGlError(gl, "parking_polygon")
                                                setRouteList(ArrayList(groundSymbolItems))
                                                checkGlError(gl, "parking_symbol")
                                                getRouteCount()
                                            } catch (_: Exception) {
                                            }
                                        }
                                    }
                                    // Labels, markers and canvas items are drawn only with tilt
                                    // enabled and label state built for the current POI ratio;
                                    // otherwise layers 1 and 6 are reported ready.
                                    if (isTiltEnabled && appliedPoiRatio == KNSDK.getPOIRatio()) {
                                        try {
                                            stopAnimation()
                                        } catch (_: Exception) {
                                        }
                                        checkGlError(gl, "user_polygon")
                                        onPostRender()
                                        checkGlError(gl, "fbo after")

                                        // getZoomRange yields two counts; after a failure both are 0
                                        // and textCounter is not advanced.
                                        val textPair = try {
                                            val def = getZoomRange()
                                            textCounter++
                                            def
                                        } catch (_: Exception) {
                                            0 to 0
                                        }
                                        checkGlError(gl, "text")
                                        // Debug drawing holds the groundObjectConstants lock.
                                        if (debugEnabled.get()) {
                                            synchronized(groundObjectConstants) {
                                                resetMoveState()
                                                checkGlError(gl, "debug_view")
                                            }
                                        }
                                        // For example, 30 listeners and 20 circles with a second
                                        // count of 5 give a total of 45.
                                        val totalTextCount =
                                            listeners.size + circleList.size - textPair.second.toInt()
                                        if ((markerRenderList.isNotEmpty() || markerRemoveList.isNotEmpty()) && hasParkingLayers()) {
                                            try {
                                                updateCamera()
                                            } catch (_: Exception) {
                                            }
                                            checkGlError(gl, "parking_text")
                                        }
                                        val solver = primaryCamera
                                        // Text readiness is judged only once the solver is ready,
                                        // label flag 1 is set and more than 10 stable frames have
                                        // passed; a changed total restarts the stable count.
                                        if (solver != null && solver.isReady() && layerReadyFlags[1].get() && stableFrameCount > 10) {
                                            if (endIndex != totalTextCount) {
                                                endIndex = totalTextCount
                                                stableFrameCount = 0
                                            }
                                            // Layer 6 is ready when the total equals the first
                                            // count, or when the first count is at most 80% of the
                                            // total. With a total of 50, first counts of 50 or 40
                                            // mark it ready, and 45 does not.
                                            if (endIndex == totalTextCount && totalTextCount > 0 && totalTextCount == textPair.first.toInt()) {
                                                markLayerReady(6)
                                            } else if (totalTextCount > 0 && totalTextCount * 0.8 >= textPair.first.toInt()) {
                                                markLayerReady(6)
                                            } else {
                                                updateLayerState(6, null)
                                            }
                                        }
                                        cameraDistance = cameraState.distance
                                        try {
                                            refreshOverlays()
                                        } catch (_: Exception) {
                                        }
                                        checkGlError(gl, "marker")
                                        // Canvas items are drawn from a copy of the map's values
                                        // while its lock is held.
                                        if (carCanvasMap.isNotEmpty()) {
                                            synchronized(carCanvasMap) {
                                                try {
                                                    setCarCanvases(
                                                        carCanvasMap.values.toMutableList()
                                                    )
                                                } catch (_: Exception) {
                                                }
                                                checkGlError(gl, "canvas_item")
                                            }
                                        }
                                        try {
                                            startTracking()
                                        } catch (_: Exception) {
                                        }
                                        checkGlError(gl, "mask_filter")
                                    } else {
                                        // Reports layers 1 and 6 ready, since their content is not
                                        // drawn here.
                                        markLayerReady(1)
                                        markLayerReady(6)
                                        onPostRender()
                                        checkGlError(gl, "fbo after step 2")
                                    }
                                    // The counter advances on frames with a sync request or a
                                    // pending move listener.
                                    if (needsCallback ||
                                        (moveFinishFrameCount > 0 && cameraMoveListener != null) ||
                                        (moveFinishFrameCount > 0 && cameraMoveEndListener != null)
                                    ) {
                                        // Counting from 0, the counter reaches 4 on the fifth
                                        // qualifying frame, which fires the listeners and restarts
                                        // the count at 1.
                                        if (moveFinishFrameCount >= 4) {
                                            // The GL thread blocks until the listeners have been
                                            // called on the callback dispatcher.
                                            runBlocking(
                                                CoroutineScope(AppDispatchers.getDispatcher()).coroutineContext
                                            ) {
                                                delay(1L)
                                                cameraMoveEndListener?.onMoveFinish()
                                                cameraMoveEndListener = null
                                                if (!isCameraDirty.get()) {
                                                    cameraMoveListener?.onMoveFinish()
                                                    cameraMoveListener = null
                                                }
                                            }
                                            moveFinishFrameCount = 0
                                        }
                                        moveFinishFrameCount = moveFinishFrameCount + 1
                                    }
                                    cameraDistance = cameraState.distance
                                    // A frame capture runs only when requested and a GL handle
                                    // exists.
                                    if (captureRequested.get() && gl != null) {
                                        captureFrame(gl)
                                    }
                                    // Drain pending GL errors
                                    var errs = 100
                                    // Reads glGetError at least 101 times and stops on the first
                                    // read with no error after that, or when reading throws.
                                    while (true) {
                                        val isClean = if (gl != null) {
                                            try {
                                                gl.glGetError() == 0
                                            } catch (t: Exception) {
                                                t.printStackTrace()
                                                break
                                            }
                                        } else {
                                            false
                                        }
                                        if (isClean && errs <= 0) {
                                            break
                                        }
                                        errs--
                                    }
                                    finishFrame()
                                    updateAnimations()
                                    applyBuildingMode(KNSDK.buildingMode)
                                    // While a render-complete request is pending, each frame
                                    // counts toward stability and checks whether labels and routes
                                    // are settled.
                                    if (pendingFlagA.get()) {
                                        stableFrameCount++
                                        if (routes.isNotEmpty() && routeController.routeLoadFlag
                                                .get() && routeController.isReady
                                        ) {
                                            // The route refresh flag clears once routes exist and
                                            // the route controller has loaded.
                                            routeController.routeLoadFlag.set(false)
                                        }
                                        // The readiness parts and the flag reset are done under
                                        // the label flag array's lock.
                                        synchronized(layerReadyFlags) {
                                            // First part: ground tiles buffered and flag 0 set in
                                            // either flag array, or more than 80 stable frames.
                                            val p1 =
                                                if (groundTilesBuffer.isNotEmpty() && (layerReadyFlags[0].get() || layerDirtyFlags[0].get()) || stableFrameCount > 80) {
                                                    1
                                                } else {
                                                    0
                                                }
                                            val p5 =
                                                if (layerReadyFlags[1].get() || layerDirtyFlags[1].get()) {
                                                    1
                                                } else {
                                                    0
                                                }
                                            val p2 =
                                                if (layerReadyFlags[2].get() || layerDirtyFlags[2].get()) {
                                                    1
                                                } else {
                                                    0
                                                }
                                            // Fourth part: flag 6 or the second array's flag 5, or
                                            // more than 40 stable frames.
                                            val p3 =
                                                if (layerReadyFlags[6].get() || layerDirtyFlags[5].get() || stableFrameCount > 40) {
                                                    1
                                                } else {
                                                    0
                                                }
                                            if (gl != null) {
                                                // A missing stringCacheB counts as complete.
                                                val cacheReady = stringCacheB?.isReady ?: true
                                                // Ready needs all four parts, a complete string
                                                // cache and no pending route refresh.
                                                readyFlag.set(
                                                    p1 != 0 && p5 != 0 && cacheReady && p2 != 0 &&
                                                            !routeController.routeLoadFlag.get() && p3 != 0
                                                )
                                                // pendingFlagB forces completion even when not
                                                // ready; either way the stable count and every label
                                                // flag are cleared first.
                                                if ((pendingFlagA.get() && readyFlag.get()) || pendingFlagB.get()) {
                                                    pendingFlagA.set(false)
                                                    stableFrameCount = 0
                                                    layerReadyFlags[0].set(false)
                                                    layerDirtyFlags[0].set(false)
                                                    layerReadyFlags[1].set(false)
                                                    layerDirtyFlags[1].set(false)
                                                    layerReadyFlags[2].set(false)
                                                    layerDirtyFlags[2].set(false)
                                                    layerReadyFlags[6].set(false)
                                                    layerDirtyFlags[5].set(false)
                                                    layerReadyFlags[3].set(false)
                                                    layerDirtyFlags[3].set(false)

                                                    // Reports completion with the truncated view size
                                                    // and the GL handle.
                                                    notifyRenderComplete(
                                                        viewWidth.toInt(),
                                                        viewHeight.toInt(),
                                                        gl
                                                    )
                                                    if (pendingFlagB.get()) {
                                                        pendingFlagB.set(false)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Records how long the frame took since frameStart, then returns,
                                // skipping the drains below.
                                clock.record(System.currentTimeMillis() - frameStart)
                                return
                            }
                        }
                    }

                    // Reached when rendering is paused, a POI reset is under way or the region
                    // stopped being ready mid-frame; GL errors are drained the same way before
                    // returning.
                    var retries = 100
                    while (true) {
                        val clean = if (gl != null) {
                            try {
                                gl.glGetError() == 0
                            } catch (t: Exception) {
                                t.printStackTrace()
                                return
                            }
                        } else {
                            false
                        }
                        if (clean && retries <= 0) {
                            return
                        }
                        retries--
                    }
                }
            }
        }

        // Reached when the projection check or the first region check fails; GL errors are drained
        // with the same rule.
        var retries = 100
        while (true) {
            val clean = if (gl != null) {
                try {
                    gl.glGetError() == 0
                } catch (t: Exception) {
                    t.printStackTrace()
                    return
                }
            } else {
                false
            }
            if (clean && retries <= 0) {
                return
            }
            retries--
        }
    }

    /*
     * Manages map objects and touch input for a GL map renderer. Markers, circles, polygons and
     * polylines are kept in id-keyed maps, and each removal asks for a new frame afterwards. Marker
     * removal changes two maps, markerSeals and markerSealSnapshot, and always locks markerSeals first.
     * Route taps are resolved by projecting world points to the screen to size a hit box, testing
     * plain routes before routeController's arrow routes. screenToWorld unprojects through
     * inverseMvpAlt, and captureFrame copies the GL framebuffer into a bitmap for miniMapLoadListener.
     */

    var surfaceWidth = 0

    var surfaceHeight = 0

    var resourceLoader: ResourceLoader? = null

    var groundItems: ArrayList<GroundItem>? = null

    lateinit var iconCache: TextureCache<Int>

    val viewProjectionMatrix: FloatArray = FloatArray(16)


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
            synchronized(markerSealSnapshot) {
                markerSealSnapshot.remove(marker.id)
            }
        }
        requestRender()
    }

    override fun removeMarkersAll() {
        synchronized(markerSeals) {
            synchronized(markerSealSnapshot) {
                // Iterates markerSealSnapshot's keys while removing from markerSeals, so the key set
                // being walked is never modified during the loop.
                for (key in markerSealSnapshot.keys) {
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
                // After removal markerSeals holds at most the active marker, and markerSealSnapshot is
                // rebuilt to match it.
                markerSealSnapshot = markerSeals.clone() as LinkedHashMap<Int, KNMapMarkerSeal>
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
        runBlocking { RemoveRoutesAction<MapRenderer>().execute(this@MapRenderer, null, null) }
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
        displayRoutes(routes, null, false)
    }

    fun markerSealValues(): ArrayList<KNMapMarkerSeal> {
        // Copies the values under the lock so callers can iterate the result while markers are
        // added or removed concurrently.
        return synchronized(markerSealSnapshot) {
            ArrayList<KNMapMarkerSeal>().apply {
                for (value in markerSealSnapshot.values) {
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
        val routes = this.routes
        var hit = false

        if (routes.isNotEmpty() && routeClickListener != null) {
            val point = FloatPoint()
            val x = cameraState.position.x
            // Offsets the camera position by one scaled line width on both axes so that projecting
            // both points gives the width's size in pixels.
            val offsetX = routeLineWidths.first().first.toFloat() * lineWidthScale + x
            val y = cameraState.position.y
            worldToScreenPoint(offsetX, routeLineWidths.first().first.toFloat() * lineWidthScale + y, point)
            val (startX, startY) = point.x to point.y
            worldToScreenPoint(cameraState.position.x, cameraState.position.y, point)
            val dx = abs(point.x - startX)
            // Touch tolerance: a third of the on-screen size of the route line width
            val tolerance = (abs(point.y - startY) + dx) / 3.0f
            val rect = RectF(touchPoint.x - tolerance, touchPoint.y - tolerance, touchPoint.x + tolerance,
                touchPoint.y + tolerance)
            // The first route whose geometry meets the box wins; the reported index is its
            // position in this list.
            for ((index, route) in routes.withIndex()) {
                if (isRouteVisible(rect, route)) {
                    routeClickListener?.onRouteSelected(route, index)
                    hit = true
                    break
                }
            }
        }

        // Arrow routes are tried only when no plain route was hit, using the flagged line widths
        // for their tolerance.
        if (!hit) {
            val arrowRoutes = runBlocking { routeStore.fetchRoutes(true) }
            if (arrowRoutes.isNotEmpty() && routeClickListener != null) {
                val point = FloatPoint()
                val x = cameraState.position.x
                val offsetX = flaggedRouteLineWidths.first().first.toFloat() * lineWidthScale + x
                val y = cameraState.position.y
                worldToScreenPoint(offsetX, flaggedRouteLineWidths.first().first.toFloat() * lineWidthScale + y, point)
                val (startX, startY) = point.x to point.y
                worldToScreenPoint(cameraState.position.x, cameraState.position.y, point)
                val dx = abs(point.x - startX)
                val tolerance = (abs(point.y - startY) + dx) / 3.0f
                val rect = RectF(touchPoint.x - tolerance, touchPoint.y - tolerance, touchPoint.x + tolerance,
                    touchPoint.y + tolerance)
                for ((index, route) in arrowRoutes.withIndex()) {
                    if (isRouteVisible(rect, route)) {
                        routeClickListener?.onRouteSelected(route, index)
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
        obj.setScreenToScale(stickScale, mapScale * 1.0f, density)
    }

    /*
     * Works as the map renderer's helper layer for labels, visibility tests, ground objects, screen
     * coordinates and user location. Screen coordinates reach map space through unprojectPoint, and
     * the results feed the label outlines, the route and region visibility tests and the bounding-box
     * checks. A user location update goes to routeController, which either takes the new polyline
     * index at once or gets it later through its handler. Ground objects live in two maps that are
     * always locked in the same order. Each removal ends with requestRender so the next frame reflects
     * it.
     */

    /**
     * Returns three levels, taken in order from the MapSession geometry, text and traffic level range
     * tables. Each level is the level of the first range whose lower and upper bounds both include
     * the zoom, or 0 when the table is missing or nothing matches. For example, zoom 12 against
     * ranges [10..13 → 3, 12..15 → 4] gives 3, because the first match wins.
     */
    fun resolveLevels(camera: CameraState): IntArray {
        val zoom = camera.zoom
        val isScaled = ScreenConfig.isScaled
        val levels: IntArray
        val minMax = MapSession.geometryLevelTable
        // An unavailable geometry table zeroes all three results, including the text and traffic levels that
        // would otherwise match.
        if (minMax != null && !minMax.isAvailable()) {
            levels = intArrayOf(0, 0, 0)
        } else {
            var i1 = 0
            if (minMax != null && minMax.hasRanges()) {
                for (range in minMax.ranges) {
                    if (zoom <= range.upper && range.lower <= zoom) {
                        i1 = range.level
                        break
                    }
                }
            }
            val minMax3 = MapSession.textLevelTable
            var i2 = 0
            if (minMax3 != null && minMax3.hasRanges()) {
                // The text level is matched only when its table is available. The traffic level below is matched
                // without any availability check.
                if (minMax3 != null && minMax3.isAvailable()) {
                    if (!(minMax3 != null && !minMax3.hasRanges())) {
                        // The second level set is matched against a scaled zoom when ScreenConfig.isScaled is set.
                        val adjustedZoom = if (isScaled) 1.8f * zoom else zoom
                        for (range in minMax3.ranges) {
                            if (adjustedZoom <= range.upper && range.lower <= adjustedZoom) {
                                i2 = range.level
                                break
                            }
                        }
                    }
                }
            }
            val minMax6 = MapSession.trafficLevelTable
            var i3 = 0
            if (minMax6 != null && minMax6.hasRanges()) {
                if (minMax6 != null && minMax6.hasRanges()) {
                    for (range in minMax6.ranges) {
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
        val pIdx2 = if (z) arrowLayer.subSegIdx else arrowLayer.mainSegIdx
        if (z) {
            arrowLayer.subSegIdx = pIdx
            arrowLayer.subLocation = aLocation
        } else {
            arrowLayer.mainSegIdx = pIdx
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
                    logManager.addLog(browserParam)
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
                handler = arrowLayer.indexHandler
                handler?.removeMessages(what)
                if (z) {
                    arrowLayer.subIdx = pIdx
                } else {
                    arrowLayer.mainIdx = pIdx
                }
            } else {
                handler = arrowLayer.indexHandler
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
                    val pendingIdx = if (z) arrowLayer.subSegIdx else arrowLayer.mainSegIdx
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
        val width = getRouteLineWidths(routeSource == KNRouteSource.KNRouteSource_Indoor).first().first.toFloat() * lineWidthScale
        var index = from
        if (from <= to) {
            while (true) {
                val links = route.links
                if (links != null) {
                    val link = links.get(index)
                    if (link != null) {
                        val mbr: MBR = route.getBoundingBox(link.startPolyIdx, link.endPolyIdx)
                        val polygon = listOf(
                            FloatPoint(mbr.min.x - width, mbr.min.y - width),
                            FloatPoint(mbr.max.x + width, mbr.min.y - width),
                            FloatPoint(mbr.max.x + width, mbr.max.y + width),
                            FloatPoint(mbr.min.x - width, mbr.max.y + width)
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
                val outline = if (text.multiLine) {
                    unprojectPoint(text.screenPos.x - text.vertBuffer[0], text.screenPos.y + text.vertBuffer[5], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    unprojectPoint(text.screenPos.x - text.vertBuffer[2], text.screenPos.y + text.vertBuffer[5], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    unprojectPoint(text.screenPos.x - text.vertBuffer[2], text.screenPos.y + text.vertBuffer[13], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    unprojectPoint(text.screenPos.x - text.vertBuffer[10], text.screenPos.y + text.vertBuffer[13], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    unprojectPoint(text.screenPos.x - text.vertBuffer[10], text.screenPos.y + text.vertBuffer[9], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    unprojectPoint(text.screenPos.x - text.vertBuffer[8], text.screenPos.y + text.vertBuffer[9], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    unprojectPoint(text.screenPos.x - text.vertBuffer[8], text.screenPos.y + text.vertBuffer[13], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    unprojectPoint(text.screenPos.x - text.vertBuffer[0], text.screenPos.y + text.vertBuffer[13], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    unprojectPoint(text.screenPos.x - text.vertBuffer[0], text.screenPos.y + text.vertBuffer[5], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    plus to linkedList
                } else {
                    unprojectPoint(text.screenPos.x - text.vertBuffer[0], text.screenPos.y + text.vertBuffer[5], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    unprojectPoint(text.screenPos.x - text.vertBuffer[2], text.screenPos.y + text.vertBuffer[5], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    unprojectPoint(text.screenPos.x - text.vertBuffer[2], text.screenPos.y + text.vertBuffer[1], additionalLines)
                    linkedList.add(FloatPoint(additionalLines.x, additionalLines.y))
                    unprojectPoint(text.screenPos.x - text.vertBuffer[0], text.screenPos.y + text.vertBuffer[1], additionalLines)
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
            iterCache.contains(value)
        } else {
            val iterCache = endHandle ?: return null
            iterCache.contains(value)
        }
    }

    // Converts screen pixels to normalized device coordinates, using the screen size while the view size is unknown.
    fun screenToNdc(x: Float, y: Float, point: FloatPoint) {
        val screenWidth = if (viewWidth == 0.0f) ScreenConfig.width else viewWidth
        val screenHeight = if (viewHeight == 0.0f) aspectRatio * ScreenConfig.height else viewHeight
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
                    FloatPoint(mbr.min.x.toFloat(), mbr.min.y.toFloat()),
                    FloatPoint(mbr.max.x.toFloat(), mbr.min.y.toFloat()),
                    FloatPoint(mbr.max.x.toFloat(), mbr.max.y.toFloat()),
                    FloatPoint(mbr.min.x.toFloat(), mbr.max.y.toFloat())
            )
            if (GeometryUtil.intersects(listParam, list0)) {
                return true
            }
        }
        return false
    }

    /*
     * Converts points between world, map and screen space for an OpenGL map view, and uses those
     * conversions to test route visibility, handle marker taps and edit route endpoint bounds.
     * unprojectPoint borrows the fogColor array as scratch space, multiplies by modelMatrix3, and
     * hands the result to mapToScreenPoint. All other screen checks go through worldToScreenPoint.
     * Route work goes through routeController: getRouteBuffer reads its buffers, displayRoutes runs a
     * RouteDisplayJob with it, and updateRouteBounds rewrites the primary or secondary bounds of
     * absRenderer inside with(routeController). FrameRateCounter keeps a one-second rolling average of
     * frame times.
     */

    /**
     * Treats (x, y) as the homogeneous vector (x, y, 0, 1), multiplies it by modelMatrix3 and
     * divides by w, then passes x and y to mapToScreenPoint, which fills result. When modelMatrix3
     * has one element or fewer it returns early and leaves result untouched, so callers cannot
     * assume result was written.
     */
    fun unprojectPoint(x: Float, y: Float, result: FloatPoint) {
        modelMatrix3.let { im ->
            if (im.size <= 1) return
            // fogColor is reused as a four-float scratch vector, so it must hold at least four
            // elements, and its previous contents are overwritten on every call.
            val p1 = fogColor
            p1[0] = x
            p1[1] = y
            p1[2] = 0f
            p1[3] = 1f
            Matrix.multiplyMV(p1, 0, im, 0, p1, 0)
            // Perspective divide on x, y and z only. For example, (4, 6, 0, 2) becomes (2, 3, 0,
            // 2).
            for (j in 0..2) {
                p1[j] /= p1[3]
            }
            ndcToScreen(p1[0], p1[1], result)
        }

    }

    /**
     * Returns routeController's own sub or main buffer object, so both readers and writers see the
     * same FloatBuffer position and contents.
     */
    fun getRouteBuffer(sub: Boolean): FloatBuffer {
        val mc = routeController
        return if (sub) mc.subBuffer else mc.mainBuffer
    }

    lateinit var handles: TextureCache<Int>

    /**
     * Projects the four corners of the world-space rect to the screen and tests the route's links
     * against them. runBlocking on the worker dispatcher's context makes the calling thread wait
     * for the answer. Any exception is printed and reported as false, so an error looks the same
     * as "not visible".
     */
    fun isRouteVisible(rect: RectF, route: KNRoute): Boolean {
        return try {
            runBlocking(CoroutineScope(AppDispatchers.getDispatcher()).coroutineContext) {
                // Null links count as zero links, which takes the small branch with an end index
                // of -1.
                val size = route.links?.size ?: 0
                // Corners are filled in order around the rectangle: (left, top), (right, top),
                // (right, bottom), (left, bottom).
                val screenCorners = listOf(
                    FloatPoint(0f, 0f),
                    FloatPoint(0f, 0f),
                    FloatPoint(0f, 0f),
                    FloatPoint(0f, 0f)
                )
                worldToScreenPoint(
                    rect.left,
                    rect.top,
                    screenCorners[0]
                )
                worldToScreenPoint(
                    rect.right,
                    rect.top,
                    screenCorners[1]
                )
                worldToScreenPoint(
                    rect.right,
                    rect.bottom,
                    screenCorners[2]
                )
                worldToScreenPoint(
                    rect.left,
                    rect.bottom,
                    screenCorners[3]
                )
                // Routes with more than five links get five scans, with start advancing by size /
                // 5 each time; size 23 gives starts 0, 4, 8, 12 and 16. Each scan receives the
                // full size, so each scanChunk function decides where its range stops. Routes with
                // five or fewer links use a single intersectsRoute call over indices 0 to size -
                // 1.
                if (size > 5) {
                    // 경로를 다섯 구간으로 나누어 순서대로 검사
                    var start = 0
                    // Because each async is awaited at once, each chunk finishes before the next
                    // begins.
                    val one = async {
                        intersectsRoute(
                            start,
                            start + size / 5 - 1,
                            route,
                            screenCorners
                        )
                    }.await()
                    start += size / 5
                    val two = async {
                        intersectsRoute(
                            start,
                            start + size / 5 - 1,
                            route,
                            screenCorners
                        )
                    }.await()
                    start += size / 5
                    val three = async {
                        intersectsRoute(
                            start,
                            start + size / 5 - 1,
                            route,
                            screenCorners
                        )
                    }.await()
                    start += size / 5
                    val four = async {
                        intersectsRoute(
                            start,
                            start + size / 5 - 1,
                            route,
                            screenCorners
                        )
                    }.await()
                    start += size / 5
                    val five = async {
                        intersectsRoute(
                            start,
                            size - 1,
                            route,
                            screenCorners
                        )
                    }.await()

                    // 모든 결과를 종합하여 반환
                    one || two || three || four || five
                } else {
                    // 작은 그룹은 단순 처리
                    intersectsRoute(
                        0,
                        size - 1,
                        route,
                        screenCorners
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Edits the primary bounds when needRedraw is true and the secondary bounds otherwise. A
     * coordinate of -1 keeps the current value from the existing first (start) or last (end)
     * point. If all four are -1, nothing is changed, but requestRedraw still runs at the end.
     */
    fun updateRouteBounds(
        startX: Float,
        startY: Float,
        endX: Float,
        endY: Float,
        needRedraw: Boolean
    ) {
        with(routeController) {
            if (needRedraw) {
                // Example: primary bounds [(10, 20), (30, 40)] with arguments (-1, 25, 35, -1)
                // give start (10, 25) and end (35, 40).
                if (startX != -1f || startY != -1f || endX != -1f || endY != -1f) {
                    // first() and last() throw on an empty list, so primaryBounds needs at least
                    // one point here. With a single point, start and end both default to it.
                    var start = absRenderer.primaryBounds.first()
                    if (startX == -1f && startY != -1f) {
                        start = Pair(start.first, startY)
                    } else if (startX != -1f && startY == -1f) {
                        start = Pair(startX, start.second)
                    } else if (startX == -1f && startY == -1f) {
                        start = absRenderer.primaryBounds.first()
                    } else start = Pair(startX, startY)
                    var end = absRenderer.primaryBounds.last()
                    if (endX == -1f && endY != -1f) {
                        end = Pair(end.first, endY)
                    } else if (endX != -1f && endY == -1f) {
                        end = Pair(endX, end.second)
                    } else if (endX == -1f && endY == -1f) {
                        end = absRenderer.primaryBounds.last()
                    } else end = Pair(endX, endY)
                    // Equal start and end collapse to a one-point list, so the bounds always hold
                    // one or two entries.
                    val bounds = if (start.first == end.first && start.second == end.second) listOf(
                        start
                    ) else listOf(start, end)
                    // The drawn bounds and the stored bounds receive the same list, so later
                    // partial edits start from what is drawn.
                    absRenderer.primaryRenderBounds = bounds
                    absRenderer.primaryBounds = bounds
                    absRenderer.requestRedraw()
                }
            } else {
                // Same rules as the primary branch, applied to secondaryBounds, which must also be
                // non-empty.
                if (startX != -1f || startY != -1f || endX != -1f || endY != -1f) {
                    var start = absRenderer.secondaryBounds.first()
                    if (startX == -1f && startY != -1f) {
                        start = Pair(start.first, startY)
                    } else if (startX != -1f && startY == -1f) {
                        start = Pair(startX, start.second)
                    } else if (startX == -1f && startY == -1f) {
                        start = absRenderer.secondaryBounds.first()
                    } else start = Pair(startX, startY)
                    var end = absRenderer.secondaryBounds.last()
                    if (endX == -1f && endY != -1f) {
                        end = Pair(end.first, endY)
                    } else if (endX != -1f && endY == -1f) {
                        end = Pair(endX, end.second)
                    } else if (endX == -1f && endY == -1f) {
                        end = absRenderer.secondaryBounds.last()
                    } else end = Pair(endX, endY)
                    val bounds = if (start.first == end.first && start.second == end.second) listOf(
                        start
                    ) else listOf(start, end)
                    absRenderer.secondaryRenderBounds = bounds
                    absRenderer.secondaryBounds = bounds
                    absRenderer.requestRedraw()
                }
            }

            // Runs on every call, including when every coordinate was -1 and no bounds changed.
            absRenderer.requestRedraw()
        }
    }

    /**
     * Clears hasRoute, then builds a RouteDisplayJob from routes, completion, isSubRoute and
     * routeController inside runBlocking, so the calling thread waits for that block before a
     * redraw is requested.
     */
    fun displayRoutes(
        routes: List<KNRoute?>,
        completion: ((KNRouteDisplayFailType?, List<KNRoute?>, Boolean?) -> Unit)?,
        isSubRoute: Boolean
    ) {
        this@MapRenderer.run {
            with(routeController) {
                hasRoute = false
                runBlocking {
                    RouteDisplayJob(
                        routes = routes.filterNotNull(),
                        callback = completion,
                        useCache = isSubRoute,
                        manager = routeController
                    ).run(this)
                }
                absRenderer.requestRedraw()
            }
        }
    }

    /**
     * Returns true after notifying the observer about the first marker whose screen box contains
     * the touch, and false if no box does. Markers are scanned from the end of the list backwards,
     * so the last matching marker in the list wins.
     */
    fun handleMarkerTap(touchPoint: FloatPoint): Boolean {
        // 간단하게 visible이고 줌레벨이 적용되는 마커만 필터링
        val visibleMarkers = mutableListOf<KNMapMarker>().apply {
            markers.asReversed().forEach { marker ->
                val isVisibleAndInZoom = marker.isVisible &&
                        marker.zoomRange.first.toFloat() <= zoomLevel() &&
                        zoomLevel() <= marker.zoomRange.second.toFloat()
                if (isVisibleAndInZoom) add(marker)
            }
        }

        return synchronized(visibleMarkers) {
            var foundMarker = false

            for (marker in visibleMarkers) {
                // 마커의 화면 위치 계산
                val anchorToScreen = FloatPoint()
                // The marker's world coordinate becomes its screen anchor, and its MBR is treated
                // as an offset box around that anchor.
                worldToScreenPoint(
                    marker.coordinate.x,
                    marker.coordinate.y,
                    anchorToScreen
                )

                // 마커 MBR 가져오기
                val markerMbr = marker.getMbr(0f, RectF())

                // 마커와의 충돌 체크
                if (markerMbr != null && toScreenRect(anchorToScreen, markerMbr).contains(touchPoint.x, touchPoint.y)) {
                    // 간단한 buble 체크
                    val bubbleHit = if (marker.markerObject?.bubbleObject?.isVisible == true) {
                        // The bubble is tested only when it exists and is visible; a null bubble
                        // MBR counts as a miss.
                        if (marker.markerObject?.bubbleObject != null) {
                            marker.getBubbleMbr(anchorToScreen)?.contains(touchPoint.x, touchPoint.y) ?: false
                        } else false
                    } else false

                    // 리스너 호출
                    markerActionListener?.onClick(marker, bubbleHit)
                    // The tap counts as handled and returns true even when mapMarkerActionObserver
                    // is null and no listener runs.
                    foundMarker = true
                    break // 간단하게 첫 번째 매칭된 마커만 처리
                }
            }

            return@synchronized foundMarker
        }
    }

    /*
     * An abstract OpenGL map renderer that holds the state its draw pass reads: matrices, vertex
     * buffers, tile, marker and ground-object lists, and id-keyed marker lookups. rebuildLayerLists
     * turns layerEntries into four sorted item lists, filtered by level index when pendingFlag is set,
     * and swaps them into the renderer. handleMapTouch hit-tests a touch against the user location
     * marker and reports the result to clickListener, while unproject maps a point through
     * billboardMatrix. resetState clears everything under the renderer's lock and then posts release
     * on a Handler, so release runs after the lock is let go.
     */
    /**
     * As a GLSurfaceView.Renderer its state is read during drawing, so resetState and
     * rebuildLayerLists take locks before they replace shared fields.
     */

    var stateCode = 0

    /** Reports a click on the user location marker, or a miss, for a touch at [touchPoint]. */
    fun handleMapTouch(touchPoint: FloatPoint) {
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
            worldToScreenPoint(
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
                clickListener?.onUserLocationSelected(currentLocation)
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
        ndcToScreen(vector[0], vector[1], result)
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
            markerSealSnapshot.clear()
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
            release(function)
        }
    }

    /*
     * Ties GL rendering to map state by holding the projection, view and inverse matrices that convert
     * between screen pixels, normalized device coordinates and map-plane coordinates. It also holds
     * many texture and buffer caches, worker threads for label solving and route arrows, and listener
     * slots. release tears all of these down in a fixed order under the object's monitor and reports
     * the outcome through a callback. getTexture and putTexture send lookups to one of two
     * integer-keyed caches, chosen by the animation flag. The picking methods read inverseMvp and
     * inverseMatrix, so those must be filled before their results mean anything.
     */

    var moveCameraListener: OnKNMoveCameraListener? = null

    var moveCameraEndListener: OnKNMoveCameraListener? = null

    var miniMapImageLoadListener: KNMiniMapImageLoadListener? = null

    var scaleFactor: Float = 0f

    var overlayBuffer: BufferCache? = null

    var shapeBuffer: BufferCache? = null

    var iconBuffer: BufferCache? = null

    /**
     * Runs while holding this object's monitor. Any Exception or Error thrown by a step skips all
     * later steps and invokes the callback with false. The callback gets true only after every
     * step has run.
     */
    @Synchronized
    fun release(callback: ((Boolean) -> Unit)?) {
        try {
            animationStopListener = null
            carCanvas = null
            paint = null
            clearTileRendererNext()

            // runBlocking holds the calling thread until the route-removal action finishes, so
            // routes are removed before the readiness flags below are cleared.
            runBlocking {
                RemoveRoutesAction<MapRenderer>().run {
                    execute(this@MapRenderer, null, null)
                }
            }

            surfaceReadyFlag.set(false)
            routeController.activeFlag().set(false)
            mapController?.detach(viewId)
            initializedFlag.set(false)
            layerReadyFlags.forEach { it.set(false) }
            layerDirtyFlags.forEach { it.set(false) }

            // Each solver is shut down in its own try, so a failure on the primary does not stop
            // the secondary from shutting down. Failures here also never reach the outer catch, so
            // they cannot turn the callback result into false.
            try {
                primaryCamera?.let { solver ->
                    solver.handler.removeMessages(0)
                    solver.handler.removeMessages(1)
                    solver.handler.removeMessages(2)
                    // Pending messages with what codes 0, 1 and 2 are removed first. quitSafely
                    // then stops the looper once messages that are already due have been handled.
                    solver.workerThread.quitSafely()
                }
            } catch (e: Exception) {
            } catch (e: Error) { }

            try {
                secondaryCamera?.let { solver ->
                    solver.handler.removeMessages(0)
                    solver.handler.removeMessages(1)
                    solver.handler.removeMessages(2)
                    solver.workerThread.quitSafely()
                }
            } catch (e: Exception) {
            } catch (e: Error) { }

            primaryCamera = null
            secondaryCamera = null

            // stringCacheA and endHandle go through releaseAndRecycle, while the other caches only
            // get releaseAll(false) before their fields are nulled.
            stringCacheA?.let { TextureCache.releaseAndRecycle(it) }
            stringCacheB?.releaseAll(false)
            circleIds2?.releaseAll(false)
            endHandle?.let { TextureCache.releaseAndRecycle(it) }
            endHandle = null
            circleIds2 = null
            stringCacheA = null
            stringCacheB = null
            glIndices.fill(-1)
            routeTableA.clear()
            routeTableB.clear()
            releaseTextures()
            getBufferCache().clear()
            releaseCarObjects()
            carCanvasMap.clear()
            hudLayer?.let { BufferCache.destroy(it) }
            handleCache?.releaseAll(false)
            hudLayer = null
            handleCache = null
            labelTexture?.release(true)
            overlayBuffer?.release(true)
            trafficLayer?.release(true)
            carLayer?.release(true)
            carShadowTexture?.release(true)
            shapeBuffer?.release(true)
            iconBuffer?.release(true)
            arrowLayer?.release(true)
            groundTexture?.release(true)
            arrowTexture?.release(true)
            dotTexture?.release(true)
            fogShader?.release(true)
            camera?.release(true)
            labelLayer?.release(true)
            cameraLayer?.release(true)
            iconShader.release(true)
            carShader.release(true)
            dotTexture = null
            arrowTexture = null
            trafficLayer = null
            labelTexture = null
            overlayBuffer = null
            carLayer = null
            carShadowTexture = null
            camera = null
            shapeBuffer = null
            iconBuffer = null
            fogShader = null
            labelLayer = null
            arrowLayer = null
            groundTexture = null
            ThermalMonitor.reset()

            // The update job is cancelled and both handlers' queued messages and queues are
            // cleared before their threads quit, so queued route or arrow work does not start
            // afterwards.
            routeController.routeJob?.cancel()
            routeController.indexHandler?.removeMessages(0)
            routeController.indexHandler?.removeMessages(1)
            routeController.clearIndexHandler()
            routeController.arrowHandler?.removeMessages(0)
            routeController.arrowHandler?.removeMessages(1)
            routeController.clearArrowHandler()
            routeController.subThread.quitSafely()
            routeController.mainThread.quitSafely()

            renderQueue().clear()
            eventQueue().clear()
            moveAnimationPoint = null
            moveCameraListener = null
            cameraMoveListener2 = null
            moveCameraEndListener = null
            miniMapImageLoadListener = null
            setCameraAnimationObserver(null)
            releaseShaders()
            releasePrograms()
            releaseBuffers()
            releaseFramebuffers()

            // The shared mesh cache entry keyed by viewId is removed only when the controller is a
            // MeshCacheStore.
            mapController?.let { controller ->
                if (controller is MeshCacheStore) {
                    MeshCacheStore.memoryCache?.remove(viewId)
                }
            }

            mapController = null
            mapStyle = null
            programB = null
            context = null
            routeController.shutdown()
            // Both clears run while holding each object's own monitor, so code that synchronizes
            // on the same objects waits until the clear has finished.
            synchronized(labelPlacer) {
                labelPlacer.clear()
            }
            synchronized(cameraLock) {
                cameraLock.clear()
            }
            eventHandler()?.removeMessages(1)
            eventHandler()?.removeMessages(3)
            pendingMessages().clear()
            setRouteLoadListener(null)
            eventThread()?.quit()
            clearObservers()
            routeController.clearAll()
            layerEntries = null

            // When the shared counter is above 10000 it is lowered by 1000, so 10500 becomes 9500;
            // values up to 10000 are left unchanged.
            if (ActiveRenderCounter.count.get() > 10000) {
                ActiveRenderCounter.count.set(ActiveRenderCounter.count.get() - 1000)
            }

            callback?.invoke(true)
        } catch (e: Exception) {
            callback?.invoke(false)
        } catch (e: Error) {
            callback?.invoke(false)
        }
    }

    /**
     * Animating lookups read circleIds2 and the others read endHandle. After release both fields
     * are null, so this returns null.
     */
    fun getTexture(textureId: Int, isAnimating: Boolean): Texture? {
        return if (isAnimating) {
            circleIds2?.getTexture(textureId)
        } else {
            endHandle?.getTexture(textureId)
        }
    }

    /**
     * When the chosen cache is null, as it is after release, the texture is dropped without an
     * error.
     */
    fun putTexture(textureId: Int, texture: Texture, isAnimating: Boolean) {
        if (isAnimating) {
            circleIds2?.putTexture(textureId, texture)
        } else {
            endHandle?.putTexture(textureId, texture)
        }
    }

    /**
     * Unprojects a screen point onto the map plane using the inverse MVP matrix.
     */
    fun unprojectPoint(screenX: Float, screenY: Float, result: FloatPoint, allowNegative: Boolean = false) {
        // The result is left unchanged when inverseMvp has fewer than two elements.
        if (inverseMvp.size >= 2) {
            val near = FloatArray(4)
            val far = FloatArray(4)

            // result first serves as scratch for the normalized coordinates and is overwritten
            // with map coordinates at the end.
            screenToNdc(screenX, screenY, result)

            // The near and far points share the screen position and are 2 apart in depth, the full
            // length of the -1..1 clip range.
            near[0] = result.x
            near[1] = result.y
            near[2] = -depthOffset
            near[3] = 1.0f

            far[0] = result.x
            far[1] = result.y
            far[2] = 2.0f - depthOffset
            far[3] = 1.0f

            if (inverseMvp[0] == 0.0f) {
                inverseMvp[9]
            }
            Matrix.multiplyMV(near, 0, inverseMvp, 0, near, 0)
            if (inverseMvp[0] == 0.0f) {
                inverseMvp[9]
            }
            Matrix.multiplyMV(far, 0, inverseMvp, 0, far, 0)

            // Dividing by w turns the homogeneous results into ordinary coordinates before
            // interpolation.
            for (i in 0..2) {
                near[i] /= near[3]
                far[i] /= far[3]
            }

            // zRatio is the fraction along the near-to-far segment where depth reaches zero, and
            // depthOffset scales it. Example: near z = -1 and far z = 3 give zRatio 0.25; with
            // depthOffset 1, t = 0.25, and the interpolated z is -1 + 4 × 0.25 = 0.
            val zRatio = near[2] / (near[2] - far[2])
            val t = zRatio * depthOffset

            result.x = near[0] + (far[0] - near[0]) * t
            result.y = near[1] + (far[1] - near[1]) * t

            // Unless negatives are allowed, each axis is clamped at zero independently.
            if (!allowNegative) {
                if (result.x < 0.0f) {
                    result.x = 0.0f
                }
                if (result.y < 0.0f) {
                    result.y = 0.0f
                }
            }
        }
    }

    /**
     * Follows the same ray-plane steps as unprojectPoint but builds the normalized coordinates
     * from integer pixels, and it always clamps negative results to zero.
     */
    fun pixelToMapPoint(pixelX: Int, pixelY: Int, result: FloatPoint) {
        if (inverseMvp.size >= 2) {
            val near = FloatArray(4)
            val far = FloatArray(4)

            // The fallback height is the display height multiplied by aspectRatio, not the raw
            // display height.
            val width = if (viewWidth == 0f) dipConverter.displayWidth else viewWidth
            val height = if (viewHeight == 0f) dipConverter.displayHeight * aspectRatio else viewHeight

            // Example: with width 1080, pixelX 540 maps to 0. With height 1920, pixelY 0 maps to
            // 1, so the top row becomes the top of clip space.
            result.x = pixelX * 2.0f / width - 1.0f
            result.y = 1.0f - pixelY * 2.0f / height

            near[0] = result.x
            near[1] = result.y
            near[2] = -depthOffset
            near[3] = 1.0f

            far[0] = result.x
            far[1] = result.y
            far[2] = 2.0f - depthOffset
            far[3] = 1.0f

            if (inverseMvp[0] == 0.0f) {
                inverseMvp[9]
            }
            Matrix.multiplyMV(near, 0, inverseMvp, 0, near, 0)
            if (inverseMvp[0] == 0.0f) {
                inverseMvp[9]
            }
            Matrix.multiplyMV(far, 0, inverseMvp, 0, far, 0)

            for (i in 0..2) {
                near[i] /= near[3]
                far[i] /= far[3]
            }

            val zRatio = near[2] / (near[2] - far[2])
            val t = zRatio * depthOffset

            result.x = near[0] + (far[0] - near[0]) * t
            result.y = near[1] + (far[1] - near[1]) * t

            if (result.x < 0.0f) {
                result.x = 0.0f
            }
            if (result.y < 0.0f) {
                result.y = 0.0f
            }
        }
    }

    /**
     * Converts normalized device coordinates to screen pixels.
     */
    fun ndcToScreen(ndcX: Float, ndcY: Float, screenPoint: FloatPoint) {
        // This is the reverse of the pixel mapping in pixelToMapPoint. Example: with width 1080,
        // ndcX -1, 0 and 1 give 0, 540 and 1080. Y is flipped, so ndcY 1 lands on row 0.
        val width = if (viewWidth == 0f) dipConverter.displayWidth else viewWidth
        val height = if (viewHeight == 0f) aspectRatio * dipConverter.displayHeight else viewHeight
        screenPoint.x = (ndcX + 1.0f) * width / 2.0f
        screenPoint.y = (1.0f - ndcY) * height / 2.0f
    }

    /**
     * Projects a point on the map's z = 0 plane through inverseMatrix, divides by w, then hands
     * the result to ndcToScreen. It returns without writing result when any array it uses has
     * fewer than two elements.
     */
    fun worldToScreenPoint(worldX: Float, worldY: Float, result: FloatPoint) {
        val inverse = inverseMatrix

        if (inverse.size <= 1 || backgroundColor.size <= 1 || modelMatrix2.size <= 1) {
            return
        }

        // point is the same array as backgroundColor, so the multiply and the divide below both
        // operate in place on that field.
        val point = backgroundColor
        point[0] = worldX
        point[1] = worldY
        point[2] = 0.0f
        point[3] = 1.0f

        Matrix.multiplyMV(point, 0, inverse, 0, point, 0)

        for (i in 0..2) {
            backgroundColor[i] /= backgroundColor[3]
        }

        ndcToScreen(backgroundColor[0], backgroundColor[1], result)
    }

    /*
     * Implements the base OpenGL map renderer that converts the screen corners into map-space bounds,
     * draws route lines and direction arrows through routeRenderer, and reads the framebuffer back as
     * a mini-map bitmap. updateViewBounds fills the corner arrays, screenBounds and extendedBounds
     * that later drawing reads. drawRouteSegments writes each arrow's transform into the shared
     * modelMatrix right before its draw calls, so arrows are drawn one at a time on the calling
     * thread. updateRouteLayers picks one of two route sets, draws its lines, then adds arrows only at
     * close zoom. captureMiniMap must run where a GL context is current, because it reads pixels
     * through the given GL10.
     */
    /**
     * Subclasses supply the drawing hooks. This class holds the camera, bounds and matrix state those
     * hooks share.
     */

    /**
     * Selects 0.1 instead of 0.2 of the viewport height as the base for the horizon offset in
     * updateViewBounds.
     */
    var lowHorizon = false

    var frameCounter = 0

    var drawCounter = 0

    var lastZoom = 0f

    var lastRotation = 0f

    var isPaused = false

    var viewportWidth = 0f

    var viewportHeight = 0f

    var screenSizeLevel = 0

    val mapTexts = ArrayList<MapText>()

    lateinit var labelValue: ValueHolder<String>

    lateinit var widthValue: ValueHolder<Int>

    lateinit var heightValue: ValueHolder<Int>

    val routeRenderer: MapViewRenderer = MapViewRenderer(this)

    val visibleBounds: MBR = MBR(IntPoint(0, 0), IntPoint(0, 0))

    /**
     * The view bounds grown by boundsMargin on every side. It is only rewritten when the level
     * table has an entry for the current camera scale.
     */
    val extendedBounds: MBR = MBR(IntPoint(0, 0), IntPoint(0, 0))

    val boundsMargin: FloatPoint = FloatPoint(0f, 0f)

    val isRendering = AtomicBoolean()

    val arrowDrawer: ArrowDrawer = ArrowDrawer()

    lateinit var primaryShape: ShapeDrawer

    lateinit var secondaryShape: ShapeDrawer

    /**
     * points must hold at least four entries. They receive the results of pixelToMapPoint for the
     * pixel corners top-left, top-right, bottom-left and bottom-right, where dimension is the
     * width and dimension2 the height. bounds receives the integer box that covers all four.
     */
    fun updateViewBounds(
        bounds: MBR,
        dimension: Float,
        dimension2: Float,
        points: Array<FloatPoint>,
    ) {
        pixelToMapPoint(0, 0, points[0])
        // 기울기에 따른 지평선 위치
        val d = (if (lowHorizon) 0.1f else 0.2f) * dimension2
        // The offset grows linearly with tilt. With tilt 50, height 1000 and lowHorizon false, d
        // is 200 and the offset is 200 pixels. Tilt 0 gives 0, so the horizon row is then the top
        // edge.
        horizonOffset = cameraState.tilt / 50f * d
        // The two horizon points lie on the left and right edges at the offset row.
        unprojectPoint(0f, horizonOffset, horizonPoints[0])
        unprojectPoint(dimension, horizonOffset, horizonPoints[1])
        val width = dimension.toInt()
        val height = dimension2.toInt()
        pixelToMapPoint(width, 0, points[1])
        pixelToMapPoint(0, height, points[2])
        pixelToMapPoint(width, height, points[3])
        // Reorders the corners to run around the edge: top-left, top-right, bottom-right,
        // bottom-left. points itself holds bottom-left before bottom-right.
        viewCorners[0] = points[0]
        viewCorners[1] = points[1]
        viewCorners[2] = points[3]
        viewCorners[3] = points[2]
        // Uses the same ordering as viewCorners, with the top edge replaced by the horizon row.
        horizonCorners[0] = horizonPoints[0]
        horizonCorners[1] = horizonPoints[1]
        horizonCorners[2] = points[3]
        horizonCorners[3] = points[2]
        viewportRect.set(0, 0, viewportWidth.toInt(), viewportHeight.toInt())
        // Stores new FloatPoint copies, so later writes into points do not change the stored
        // corners.
        val fArr = screenBounds.topCorners
        fArr[0] = FloatPoint(points[0].x, points[0].y)
        fArr[1] = FloatPoint(points[1].x, points[1].y)
        val fArr2 = screenBounds.bottomCorners
        fArr2[0] = FloatPoint(points[2].x, points[2].y)
        fArr2[1] = FloatPoint(points[3].x, points[3].y)
        val coupleEncodeOrDecode = screenBounds
        coupleEncodeOrDecode.topXRange = CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topCorners[0].x, coupleEncodeOrDecode.topCorners[1].x)
        coupleEncodeOrDecode.topYRange = CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topCorners[0].y, coupleEncodeOrDecode.topCorners[1].y)
        CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topCorners[0].y, coupleEncodeOrDecode.bottomCorners[0].y)
        coupleEncodeOrDecode.bottomXRange = CoupleEncodeOrDecode.range(coupleEncodeOrDecode.bottomCorners[0].x, coupleEncodeOrDecode.bottomCorners[1].x)
        coupleEncodeOrDecode.bottomYRange = CoupleEncodeOrDecode.range(coupleEncodeOrDecode.bottomCorners[0].y, coupleEncodeOrDecode.bottomCorners[1].y)
        CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topXRange.first().toFloat(), coupleEncodeOrDecode.bottomXRange.first().toFloat())
        CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topYRange.first().toFloat(), coupleEncodeOrDecode.bottomYRange.first().toFloat())
        CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topXRange.last().toFloat(), coupleEncodeOrDecode.bottomXRange.last().toFloat())
        CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topYRange.last().toFloat(), coupleEncodeOrDecode.bottomYRange.last().toFloat())
        CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topXRange.last().toFloat(), coupleEncodeOrDecode.bottomXRange.first().toFloat())
        CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topXRange.first().toFloat(), coupleEncodeOrDecode.bottomXRange.last().toFloat())
        CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topYRange.first().toFloat(), coupleEncodeOrDecode.bottomYRange.last().toFloat())
        CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topYRange.last().toFloat(), coupleEncodeOrDecode.bottomYRange.first().toFloat())
        CoupleEncodeOrDecode.range(
            CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topCorners[1].x, coupleEncodeOrDecode.bottomCorners[1].x).first().toFloat(),
            CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topCorners[0].x, coupleEncodeOrDecode.bottomCorners[0].x).last().toFloat())
        CoupleEncodeOrDecode.range(
            CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topCorners[0].y, coupleEncodeOrDecode.topCorners[1].y).first().toFloat(),
            CoupleEncodeOrDecode.range(coupleEncodeOrDecode.bottomCorners[0].y, coupleEncodeOrDecode.bottomCorners[1].y).last().toFloat())
        // Seeds the box from the first corner. Floor and ceil make it cover fractional
        // coordinates, so x 10.4 gives min 10 and max 11.
        bounds.min.x = Math.floor(points[0].x.toDouble()).toInt()
        bounds.max.x = Math.ceil(points[0].x.toDouble()).toInt()
        bounds.min.y = Math.floor(points[0].y.toDouble()).toInt()
        bounds.max.y = Math.ceil(points[0].y.toDouble()).toInt()
        // Widens the box over the remaining three corners.
        for (i2 in 1..3) {
            val floor = Math.floor(points[i2].x.toDouble()).toInt()
            val ceil = Math.ceil(points[i2].x.toDouble()).toInt()
            val floor2 = Math.floor(points[i2].y.toDouble()).toInt()
            val ceil2 = Math.ceil(points[i2].y.toDouble()).toInt()
            bounds.min.x = if (floor < bounds.min.x) floor else bounds.min.x
            bounds.max.x = if (ceil > bounds.max.x) ceil else bounds.max.x
            bounds.min.y = if (floor2 < bounds.min.y) floor2 else bounds.min.y
            bounds.max.y = if (ceil2 > bounds.max.y) ceil2 else bounds.max.y
        }
        // 지도 데이터 범위를 넘지 않도록 제한
        bounds.max.x = Math.min(MapSession.levelData?.bounds?.max?.x ?: 800000, bounds.max.x)
        bounds.max.y = Math.min(MapSession.levelData?.bounds?.max?.y ?: 800000, bounds.max.y)
        val levels = MapSession.levelData?.levels
        // Example: with bounds x from 100 to 500 and a margin x of 20.7, the margin truncates to
        // 20 and the extended range is 80 to 520. When the check fails, the previous
        // extendedBounds and extendedCorners stay in place.
        if (levels != null && levels[MapSession.levelOf(cameraState.zoom)] != null) {
            extendedBounds.min = IntPoint(bounds.min.x - boundsMargin.x.toInt(), bounds.min.y - boundsMargin.y.toInt())
            extendedBounds.max = IntPoint(bounds.max.x + boundsMargin.x.toInt(), bounds.max.y + boundsMargin.y.toInt())
            val mbr = extendedBounds
            // The corners follow the same winding as viewCorners: min/min, max/min, max/max,
            // min/max.
            val aVar2 = listOf(
                FloatPoint(mbr.min.x.toFloat(), mbr.min.y.toFloat()),
                FloatPoint(mbr.max.x.toFloat(), mbr.min.y.toFloat()),
                FloatPoint(mbr.max.x.toFloat(), mbr.max.y.toFloat()),
                FloatPoint(mbr.min.x.toFloat(), mbr.max.y.toFloat())
            )

            extendedCorners[0] = aVar2[0]
            extendedCorners[1] = aVar2[1]
            extendedCorners[2] = aVar2[2]
            extendedCorners[3] = aVar2[3]
        }
    }

    /**
     * Places arrows along the route polyline after renderStartIndex, a fixed spacing apart,
     * measured with routeInfo.distances as cumulative per-point values. A negative
     * renderStartIndex draws nothing. Segments whose end index is a key in skipRange get no
     * arrows.
     */
    fun drawRouteSegments(
        useAlternateRoute: Boolean, renderStartIndex: Int, route: KNRoute, arrowScale: Float, currentRouteIndex: Int,
        skipRange: SparseArray<*>
    ) {
        val renderer = routeRenderer
        if (renderStartIndex >= 0) {
            val bounds = MBR(IntPoint(0, 0), IntPoint(0, 0))
            // A route without geometry throws here, outside any try block, so the whole call
            // fails.
            val routeGeometry = route.routeGeometry?.geometry!!
            val owner = renderer.owner
            // Example spacing: screenSizeLevel 3, density 2 and zoomRatio 1 give 130. Any other
            // zoomRatio multiplies by 1.25, giving 162.5, which truncates to 162 below.
            val f = (if (owner.screenSizeLevel < 4) 65f else 70f) * owner.density *
                (if (owner.cameraState.zoomRatio == 1.0f) 1.0f else 1.25f)

            // 화면에 보이는 마지막 점 찾기
            var size2 = renderStartIndex
            // The scan keeps the last point after renderStartIndex that lies inside visibleBounds.
            // If no such point exists, size2 stays at renderStartIndex.
            var index = 0
            for (intPoint in routeGeometry.points) {
                if (index > renderStartIndex && GeoUtils.contains(renderer.owner.visibleBounds, intPoint)) {
                    size2 = index
                }
                index++
            }
            // Extends the end two points past the last visible one, capped at the point count.
            // With 50 points and the last visible at 30, the end is 32.
            val d2 = Math.min(routeGeometry.points.size, size2 + 2)
            val d3 = f.toInt()
            var d4 = currentRouteIndex
            // With useAlternateRoute, the loop end stays at currentRouteIndex. Otherwise it is the
            // visible end computed above.
            if (useAlternateRoute) {
                try {
                    route.routeGeometry?.distances?.get(currentRouteIndex + 1)
                } catch (e: Exception) {
                }
            } else {
                d4 = d2
            }
            // Starts at 1 or later, because each segment is built from its previous point.
            val i5 = Math.max(1, renderStartIndex + 1)
            for (d5 in i5 until d4) {
                var d6 = 0
                var i7 = 0
                var leftPt: IntPoint
                var firstOffset = 0
                var dy = 0.0
                var dx = 0.0
                try {
                    // Checks for a key at index d5, so a segment listed in skipRange gets no
                    // arrows.
                    if (skipRange.indexOfKey(d5) >= 0) {
                        continue
                    }
                    d6 = route.routeGeometry?.distances?.get(d5)!!
                    i7 = route.routeGeometry?.distances?.get(d5 - 1)!!
                    val routePoints = routeGeometry.points
                    leftPt = routePoints[d5 - 1]
                    val rightPt = routePoints[d5]
                    // The segment's bounding box is tested against visibleBounds, which culls
                    // segments that are off screen.
                    bounds.min.x =
                        if (leftPt.x < rightPt.x) leftPt.x else rightPt.x
                    bounds.min.y =
                        if (leftPt.y < rightPt.y) leftPt.y else rightPt.y
                    bounds.max.x =
                        if (leftPt.x > rightPt.x) leftPt.x else rightPt.x
                    bounds.max.y =
                        if (leftPt.y > rightPt.y) leftPt.y else rightPt.y
                    if (!GeoUtils.intersects(renderer.owner.visibleBounds, bounds)) {
                        continue
                    }
                    // 첫 구간은 현재 위치부터 간격을 맞춤
                    if (i5 == d5) {
                        val diffX = renderer.getCurrentPosition(useAlternateRoute).x - leftPt.x
                        val diffY = renderer.getCurrentPosition(useAlternateRoute).y - leftPt.y
                        val distance = Math.sqrt((diffY * diffY + diffX * diffX).toDouble()).toInt() + i7
                        firstOffset = Math.abs(d3) + distance - (if (d3 == 0) 0 else distance % Math.abs(d3))
                    } else {
                        // Later segments start at the next multiple of the spacing above i7. With
                        // i7 1000, 1000 % 130 is 90, so the first arrow is at 1040. An i7 of 0
                        // puts the first arrow at one spacing.
                        firstOffset = Math.abs(d3) + i7 - (if (i7 == 0 || d3 == 0) 0 else i7 % Math.abs(d3))
                    }
                    // Skips the segment when its first arrow would fall at or past its end value
                    // d6.
                    if (firstOffset < 0 || d6 < 0 || firstOffset >= d6) {
                        continue
                    }
                    val abs = Math.abs(d3)
                    // Skips the segment when the spacing is below 1 or not smaller than d6. This
                    // also rules out a zero step in the loop below.
                    if (!(1 <= abs && abs < d6)) {
                        continue
                    }
                    dy = (rightPt.y - leftPt.y).toDouble()
                    dx = (rightPt.x - leftPt.x).toDouble()
                } catch (unused2: Exception) {
                    // 예외 무시
                    continue
                }
                try {
                    val d9 = Math.atan2(dy, dx)
                    val degrees = Math.toDegrees(d9).toFloat()
                    val cos = Math.cos(d9).toFloat()
                    val sin = Math.sin(d9).toFloat()
                    // 일정 간격으로 화살표 그리기
                    for (distance in firstOffset until d6 step Math.abs(d3)) {
                        // The offset is measured from the segment's start point. The cos and sin
                        // of the segment heading turn it into x and y.
                        val offset = (distance - i7).toFloat()
                        val x = leftPt.x.toFloat()
                        val y = offset * sin + leftPt.y
                        // The shared modelMatrix is rebuilt for each arrow before the two draw
                        // calls: translate to the point, rotate to the heading, then scale
                        // uniformly by arrowScale.
                        Matrix.setIdentityM(renderer.owner.modelMatrix, 0)
                        Matrix.translateM(renderer.owner.modelMatrix, 0, cos * offset + x, y, 0.0f)
                        Matrix.rotateM(renderer.owner.modelMatrix, 0, degrees, 0.0f, 0.0f, 1.0f)
                        Matrix.scaleM(renderer.owner.modelMatrix, 0, arrowScale, arrowScale, arrowScale)
                        renderer.owner.drawRouteArrow()
                        renderer.owner.arrowDrawer.render()
                        // Leaves the loop once the next arrow would lie past d6.
                        if (d6 - (Math.abs(d3) + distance) < 0) {
                            break
                        }
                    }
                } catch (unused3: Exception) {
                }
            }
        }
    }

    // 캡처함수
    @Throws(OutOfMemoryError::class)
    fun captureMiniMap(viewPortWidth: Int, viewPortHeight: Int, gl: GL10) {
        val size = viewPortWidth * viewPortHeight
        try {
            val data = IntArray(size)
            val tempArr = IntArray(size)
            val buffer = IntBuffer.wrap(data)
            buffer.position(0)
            // glReadPixels returns rows starting at the bottom, with bytes in RGBA order packed
            // into ints.
            gl.glReadPixels(0, 0, viewPortWidth, viewPortHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer)
            // R/B 채널 교환 및 상하 반전
            for (i2 in 0 until viewPortHeight) {
                val srcOffset = i2 * viewPortWidth
                val dstOffset = (viewPortHeight - i2 - 1) * viewPortWidth
                for (i3 in 0 until viewPortWidth) {
                    val pix = data[srcOffset + i3]
                    // Swaps the lowest and third bytes and keeps the other two, so 0xFF112233
                    // becomes 0xFF332211.
                    val pb = pix shr 16 and 0xff
                    val pr = pix shl 16 and 0x00ff0000
                    val pix2 = pix and -0xff0100
                    tempArr[dstOffset + i3] = pix2 or pr or pb
                }
            }

            val listener = miniMapLoadListener
            if (listener != null) {
                // RGB_565 drops alpha and lowers colour precision.
                val bitmap = Bitmap.createBitmap(tempArr, viewPortWidth, viewPortHeight, Bitmap.Config.RGB_565)
                listener.loadSuccess(bitmap)
            }
            // Set after a successful read even when no listener is attached. Both failure paths
            // leave it unchanged.
            readbackDone.set(true)
        } catch (e: GLException) {
            e.printStackTrace()
            miniMapLoadListener?.loadFailed()
            return
        } catch (e2: Error) {
            e2.printStackTrace()
            miniMapLoadListener?.loadFailed()
        }
    }

    /**
     * Returns drawn and width. drawn is false when there are no route items, or when type 1 routes
     * may not be drawn. width is drawRoutes' result, or 0. runBlocking holds the calling thread
     * until each suspending lookup finishes.
     */
    @Throws(InterruptedException::class)
    fun updateRouteLayers(gl: GL10, routeType1: Boolean, arrowsEnabled: Boolean): Pair<Boolean, Float> {
        val hVar = routeRenderer
        var drawn = true
        // Drawing needs the set to be enabled and to contain at least one route.
        val booleanValue = if (routeType1) {
            hVar.type1Enabled && hVar.type1Routes.iterator().hasNext()
        } else {
            hVar.type2Enabled && hVar.type2Routes.iterator().hasNext()
        }
        val arrowAllowed = if (routeType1) hVar.type1ArrowEnabled else hVar.type2ArrowEnabled
        val currentIndex = hVar.currentIndex(routeType1)
        val passedIndex = hVar.passedIndex(routeType1)
        val f: Float
        val routeListItems = if (booleanValue) runBlocking { hVar.routeItems(routeType1) } else null
        if (routeListItems != null && routeListItems.isNotEmpty()) {
            val routes = runBlocking { hVar.routes(routeType1) }
            // Computes the start index of the last segment: 100 points give 98. Missing geometry
            // counts as 2 points and gives 0, and no routes also gives 0.
            var i3 = if (routes.isNotEmpty()) {
                (routes.first().routeGeometry?.geometry?.points?.size ?: 2) - 2
            } else {
                0
            }
            // Falls back to passedIndex when the index is negative or already behind passedIndex.
            if (i3 < 0 || hVar.passedIndex(routeType1) > i3) {
                i3 = hVar.passedIndex(routeType1)
            }
            // Syncs the location before drawing, so the current and passed indices read above are
            // from before this sync.
            runBlocking { hVar.syncLocation(routeType1) }
            if (routeType1) {
                // Only type 1 is gated by canDrawRoutes. Type 2 always attempts to draw.
                if (!hVar.owner.canDrawRoutes()) {
                    drawn = false
                    f = 0.0f
                } else {
                    val extras = runBlocking { hVar.type1Extras() }
                    var width = 0.0f
                    // If drawRoutes throws, width stays 0, which also suppresses the arrows.
                    try {
                        width = hVar.owner.drawRoutes(routes, routeListItems, extras)
                    } catch (unused: Exception) {
                    }
                    f = width
                    hVar.owner.checkGlError(gl, "route type 1")
                    if (f > 0.0f && hVar.arrowVisible.get()) {
                        val scale = hVar.owner.cameraState.zoom
                        // Arrows need scale at most 2000, level 5 or higher, and both arrow flags
                        // on.
                        if (scale <= 2000.0f) {
                            if (MapSession.levelOf(scale) >= 5 && arrowAllowed && arrowsEnabled) {
                                try {
                                    hVar.prepareArrows(true, routes, routeListItems, extraList = extras)
                                    // The arrow layer is rendered only when passedIndex is between
                                    // 0 and currentIndex and currentIndex is before the last
                                    // segment. Example: passed 10, current 12 and last 98 render
                                    // it.
                                    if (currentIndex < i3 && passedIndex >= 0 && passedIndex <= currentIndex) {
                                        hVar.owner.setSuspended(true)
                                        hVar.owner.checkGlError(gl, "rg_arrow type 1")
                                    }
                                    // Type 1 calls finishArrows after preparing the arrows,
                                    // whether or not the layer was rendered.
                                    hVar.owner.finishArrows()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                }
            } else {
                // Type 2 has no canDrawRoutes gate and never calls finishArrows.
                val extras = runBlocking { hVar.type2Extras() }
                var width = 0.0f
                try {
                    width = hVar.owner.drawRoutes(routes, routeListItems, extras)
                } catch (unused2: Exception) {
                }
                f = width
                hVar.owner.checkGlError(gl, "route type 2")
                if (f > 0.0f && hVar.arrowVisible.get()) {
                    val scale = hVar.owner.cameraState.zoom
                    if (scale <= 2000.0f) {
                        if (MapSession.levelOf(scale) >= 5 && arrowAllowed && arrowsEnabled) {
                            try {
                                hVar.prepareArrows(false, routes, routeListItems, extras)
                                if (currentIndex < i3 && passedIndex >= 0 && passedIndex <= currentIndex) {
                                    hVar.owner.setSuspended(false)
                                    hVar.owner.checkGlError(gl, "rg_arrow type 2")
                                }
                            } catch (unused3: Exception) {
                            }
                        }
                    }
                }
            }
        } else {
            drawn = false
            f = 0.0f
        }
        return Pair(drawn, f)
    }

    /*
     * Keeps ground objects and marker seals in working maps and publishes shallow cloned snapshots of
     * them under nested locks, so that drawing reads a stable copy, then asks for a redraw. Companion
     * helpers walk the loaded mesh layer data on each pass. They pick a poly or text style for each
     * layer from the main or alternate style, drop layers outside the current level or display type,
     * and sort the rest into buckets the caller owns. GL errors are logged once per code and target.
     * Drawing, GL setup, camera and route work are left to subclasses through the abstract members.
     */
    /**
     * Subclasses implement the drawing and route members; the shared maps must only be swapped or read
     * under the locks the methods below take, working map first and snapshot second.
     */

    @JvmField
    var scaleValue = 0f

    lateinit var sceneMatrix: FloatArray

    /**
     * Looks up each key of the given map in the snapshot, in that map's key order, and skips keys
     * with no entry. The map's values are ignored. The lock is taken on whichever snapshot object
     * is current when the call starts.
     */
    inline fun <reified T> collectGroundObjects(map: LinkedHashMap<Int, Int>): ArrayList<T> {
        val retList = arrayListOf<T>()

        synchronized(this.groundObjectMapAlt) {
            for (key in map.keys) {
                (groundObjectMapAlt[key] as? T)?.let { constants ->
                    retList.add(constants)
                }
            }
        }
        return retList
    }

    /**
     * Inserts or replaces the object by innerId, so a duplicate id overwrites the earlier object.
     * It records the object's priority in orderMap, hands it the renderer's update command and
     * republishes the snapshot.
     */
    fun addGroundObject(groundObjectConstants: KNMapGroundObjectConstants, orderMap: LinkedHashMap<Int, Int>) {
        synchronized(this.groundObjectMap) {
            this.groundObjectMap[groundObjectConstants.innerId] = groundObjectConstants
            // Reordering happens before the clone so that the snapshot keeps the same iteration
            // order.
            sortVisibleObjects(this.groundObjectMap)
            orderMap[groundObjectConstants.innerId] = groundObjectConstants.innerPriority
            groundObjectConstants.renderUpdateCommand = this.renderUpdateCommand
            orderMap.toSortedMap { key1, key2 ->
                MapRenderer.compareByPriority(key1, key2)
            }

            synchronized(this.groundObjectMapAlt) {
                // Swapping in a shallow clone leaves readers of the old snapshot with an unchanged
                // map, while the object instances themselves stay shared.
                this.groundObjectMapAlt = this.groundObjectMap.clone() as LinkedHashMap<Int, KNMapGroundObjectConstants>
            }
        }

        // Called after both locks are released, so the redraw request never holds them.
        this.requestRender()
    }

    /**
     * Prunes the working seal map with retainPriorityMarkers, then publishes a shallow clone under
     * the same lock order that addGroundObject uses.
     */
    final override fun snapshotMarkerSeals() {
        synchronized(this.markerSeals) {
            retainPriorityMarkers(this.markerSeals)
            synchronized(this.markerSealSnapshot) {
                this.markerSealSnapshot = this.markerSeals.clone() as LinkedHashMap<Int, KNMapMarkerSeal>
            }
        }

        this.requestRender()
    }

    /**
     * A null or empty id becomes the interned constant "nothings", so selectedFloor is never null
     * or empty afterwards. The floor work runs in SelectFloorRoutine on the background dispatcher
     * and reports through result. This method returns before that work finishes, and each call
     * launches it in a new scope.
     */
    fun selectFloor(floorId: String?, result: (Int?, Int?, String?) -> Unit) {
        var floor = floorId
        if (floor.isNullOrEmpty()) {
            floor = "nothings".intern()
        }
        this.selectedFloor = floor
        CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("selectFloor"), block = SelectFloorRoutine(result, this))
    }

    /**
     * A null gl counts as no error. Each distinct "code target" pair is logged once per renderer,
     * and ThermalMonitor's shared map then stops repeat reports of the same code from reaching
     * reportGpuError.
     */
    fun checkGlError(gl: GL10?, logTarget: String) {
        // This line is responsible for retrieving the OpenGL error code.
        val error = gl?.glGetError() ?: 0

        val errorString = "$error $logTarget".intern()

        if (error != 0 && !this.loggedGlErrors.contains(errorString)) {
            this.loggedGlErrors.add(errorString)

            // Any code outside this list becomes GL_UNDEFINED_ERROR.
            val errorMessage = when (error) {
                GLES30.GL_FRAMEBUFFER_UNDEFINED -> "GL_FRAMEBUFFER_UNDEFINED"
                GLES20.GL_FRAMEBUFFER_UNSUPPORTED -> "GL_FRAMEBUFFER_UNSUPPORTED"
                GL10.GL_INVALID_ENUM -> "GL_INVALID_ENUM"
                GL10.GL_INVALID_VALUE -> "GL_INVALID_VALUE"
                GL10.GL_INVALID_OPERATION -> "GL_INVALID_OPERATION"
                GL10.GL_STACK_OVERFLOW -> "GL_STACK_OVERFLOW"
                GL10.GL_STACK_UNDERFLOW -> "GL_STACK_UNDERFLOW"
                GL10.GL_OUT_OF_MEMORY -> "GL_OUT_OF_MEMORY"
                GLES20.GL_INVALID_FRAMEBUFFER_OPERATION -> "GL_INVALID_FRAMEBUFFER_OPERATION"
                else -> "GL_UNDEFINED_ERROR"
            }

            if (!ThermalMonitor.getSharedTransIds().containsKey(error)
                || !ThermalMonitor.getSharedTransIds().contains(errorMessage)) {

                ThermalMonitor.getSharedTransIds().put(error, errorMessage)

                // For example: "[code : 1282], [message: GL_INVALID_OPERATION], logTarget:
                // drawScene".
                val message = "[code : $error], [message: $errorMessage], logTarget: $logTarget"

                ThermalMonitor.reportGpuError(this.viewId.toLong(), message)
            }
        }
    }

    // ---- state and helpers the frame, the touch handling and the release read ----

    var uploadWindowStart: Long = 0L

    var uploadWindowActive: Boolean = false

    /** Screen point of the last touch, resolved against touchCache when the touch finishes. */
    val lastTouchPoint: FloatPoint = FloatPoint()

    /** POI click candidates: (id, (names, (position, outline))). */
    var touchCache: List<Pair<*, *>>? = null

    /** Half size in pixels of the square searched around a touch. */
    val touchRadius: Float
        get() = 10f * density

    var poiClickListener: KNMapPoiClickListener? = null

    var routeClickListener: AngleUtils? = null

    var markerActionListener: KNMarkerActionObserver? = null

    var clickListener: KNMapUserLocationClickListener? = null

    var isFinal: Boolean = false

    /** Name of the map style the view was last reset to. */
    var styleName: String? = null

    val durationMs: AtomicLong = AtomicLong(0L)

    val needsRedraw: AtomicBoolean = AtomicBoolean(false)

    var isDetached: Boolean = false

    val isPending: AtomicBoolean = AtomicBoolean(false)

    /** -1, 0 or 1: the zoom lies below, inside or above its level's range. */
    var levelDirection: Int = 0

    var renderJob: Job? = null

    var moveSteps: Int = 0

    @JvmField
    var cameraTilt: Float = 0f

    var lineScale: Float = 1.0f

    var anchorRatio: Float = 0.5f

    var currentLevel: Int = 0

    var renderLevel: Int = 0

    val groundObjectsVisible: AtomicBoolean = AtomicBoolean(true)

    /** Label outlines in map points by label id, kept while readyFlag is set. */
    var labelMap: HashMap<Long, Pair<Any, Any>>? = null

    val loadFlagA: AtomicBoolean = AtomicBoolean(false)

    val loadFlagB: AtomicBoolean = AtomicBoolean(false)

    val loadFlagC: AtomicBoolean = AtomicBoolean(false)

    val readbackDone: AtomicBoolean = AtomicBoolean(false)

    val viewportRect: Rect = Rect()

    /** Floor chosen by selectFloor ("nothings" for none), and the level indices it selects. */
    var selectedFloor: String = "nothings"

    var stateA: Int = -1

    var stateB: Int = -1

    @JvmField
    var primaryLayerIndex: Int = -1

    @JvmField
    var secondaryLayerIndex: Int = -1

    /** While set, the parking lists keep only the items of the selected floor. */
    val pendingFlag: AtomicBoolean = AtomicBoolean(false)

    /** Ids of the visible layers last selected; a new id clears clearFlagB. */
    private val layerIds = HashSet<Int>()

    fun layerIds(): HashSet<Int> = layerIds

    /** Mesh layer counts of the frame; the first is the count of visible mesh layers. */
    private val meshCounts = ArrayList<Int>()

    fun meshCounts(): ArrayList<Int> = meshCounts

    private var cameraObserver: KNCameraUpdateAnimationObserver? = null

    fun cameraObserver(): KNCameraUpdateAnimationObserver? = cameraObserver

    fun setCameraAnimationObserver(observer: KNCameraUpdateAnimationObserver?) {
        cameraObserver = observer
    }

    val geometryUtil: GeometryUtil = GeometryUtil

    /** The camera of the frame, as the view tests see it. */
    fun mapCamera(): CameraState = cameraState

    /** Camera zoom of the frame. */
    fun zoomLevel(): Float = cameraState.zoom

    /** Frame budget in ms at the nominal 25 fps; limitedFrameBudget at 60 fps. */
    fun frameBudget(): Int = 1000 / 25

    fun limitedFrameBudget(): Int = 1000 / 60

    fun isFrameSkipEnabled(): Boolean = frameSkipInterval > 0

    /** Label solver throttle once warmed up: two frames at the measured rate, at least 100 ms. */
    fun computeDelay(): Int {
        val fps = animationState.getFps()
        return if (fps > 0f) max(100, (2000f / fps).toInt()) else 100
    }

    /** Milliseconds the frame's mesh uploads took. */
    fun meshUploadTime(): Long = mainUploadTime + subUploadTime + otherUploadTime

    /** Milliseconds the frame's buffer bindings took. */
    fun meshBindTime(): Long = lastPartitionTime

    fun setZoomLimit(zoom: Float) {
        _zoom = zoom
        zoomValue = zoom
    }

    /** Selected floor number, or -1 when no floor is selected. */
    fun layerCountCheck(): Int = primaryLayerIndex

    /** Turns the parking areas of layerEntries into the parking draw lists. */
    fun solveParkingAreas() {
        rebuildLayerLists(this)
    }

    fun hasParkingLayers(): Boolean = parkingLotVisible.get() && (markerList.isNotEmpty() || groundSymbolItems.isNotEmpty())

    /** Readiness of a drawn part set from a result: null counts as not ready. */
    fun updateLayerState(index: Int, ready: Boolean?) {
        layerReadyFlags[index].set(ready ?: false)
    }

    /** Camera-move finish: on the fourth frame after a move the listeners get onMoveFinish once. */
    fun finishFrame() {
        if (cameraMoveListener == null && cameraMoveEndListener == null) return
        if (moveFinishFrameCount >= 4) {
            moveFinishFrameCount = 0
            if (!isCameraDirty.get()) {
                cameraMoveListener?.onMoveFinish()
                cameraMoveListener = null
            }
            cameraMoveEndListener?.onMoveFinish()
            cameraMoveEndListener = null
        }
    }

    fun applyBuildingMode(mode: KNBaseSDK.BuildingMode) {
        buildingsEnabled = mode == KNBaseSDK.BuildingMode.THREE_DIMENSION
    }

    /** The frame is complete: a requested mini-map is read back from the drawn frame. */
    fun notifyRenderComplete(width: Int, height: Int, gl: GL10?) {
        if (gl != null && miniMapLoadListener != null) captureMiniMap(width, height, gl)
    }

    private var frameBuffer: Framebuffer? = null

    internal fun frameBuffer(): Framebuffer? = frameBuffer

    /** Draws into the given framebuffer, or into the view's when there is none. */
    internal fun bindFrameBuffer(framebuffer: Framebuffer?) {
        if (framebuffer != null) framebuffer.bind() else Framebuffer.DefaultFramebuffer.unbind()
    }

    fun clearRoutes() {
        runBlocking { RemoveRoutesAction<MapRenderer>().execute(this@MapRenderer, null, null) }
    }

    private var routeLoadListener: Any? = null

    fun setRouteLoadListener(listener: Any?) {
        routeLoadListener = listener
    }

    fun clearObservers() {
        cameraObserver = null
        routeLoadListener = null
        renderUpdateCommand = null
    }

    fun releaseTextures() {
        listOfNotNull(textCache, polygonCache, circleCache, idCache).forEach { it.releaseAll(true) }
    }

    fun releaseBuffers() {
        recycledBuffers?.deleteRecycled()
    }

    fun releaseFramebuffers() {
        recycledFramebuffers?.deleteRecycled()
        frameBuffer = null
    }

    fun releasePrograms() {
        if (routeShader != 0) GLES20.glDeleteProgram(routeShader)
        routeShader = 0
    }

    fun releaseCarObjects() {
        carCanvas = null
    }


    /** Registers a touch callback: onTouch when a touch starts, finish when it is resolved. */
    fun addClickCallback(callback: ClickCallback) {
        clickCallbacks.add(callback)
    }

    /** The POI candidate under a touch, searched over the first budget entries of touchCache. */
    suspend fun searchRouteCandidate(point: FloatPoint, budget: Int): Pair<Long, Pair<Array<String>, Pair<FloatPoint, Any?>>>? {
        val result = Ref.ObjectRef<Pair<Long, Pair<Array<String>, Pair<FloatPoint, List<FloatPoint>>>>?>()
        RouteCandidateSearch(this, point, budget, result).search()
        return result.element
    }

    /** The paint the view's texts are measured with. */
    fun prepareView() {
        paint = Paint(Paint.ANTI_ALIAS_FLAG)
    }

    /** Route resource (indoor floor strings) the route colours are built for, and the floor used without one. */
    var resourceKey: Int = 0

    var fallbackKey: String? = null

    fun getCurrentIndex(): Int = resourceKey

    /** Half size of the route arrow quad. */
    var quadHalfWidth: Float = 0f

    var quadHalfHeight: Float = 0f

    var nightMode: Boolean = false

    val fastUpdate: AtomicBoolean = AtomicBoolean(false)

    /** Map area of the current route selection. */
    val selectionBounds: MBR = MBR(IntPoint(0, 0), IntPoint(0, 0))

    /** Route line widths (line, outline) of the plain and the flagged (indoor) routes; also the touch tolerance. */
    var routeLineWidths: List<Pair<Int, Int>> = listOf(Pair(10, 2))

    var flaggedRouteLineWidths: List<Pair<Int, Int>> = listOf(Pair(10, 2))

    fun getRouteLineWidths(flagged: Boolean): List<Pair<Int, Int>> = if (flagged) flaggedRouteLineWidths else routeLineWidths

    /** Start and end of the primary (main) and secondary (sub) route as drawn; updateRouteBounds edits them. */
    var primaryBounds: List<Pair<Float, Float>> = listOf(Pair(0f, 0f))

    var primaryRenderBounds: List<Pair<Float, Float>> = listOf(Pair(0f, 0f))

    var secondaryBounds: List<Pair<Float, Float>> = listOf(Pair(0f, 0f))

    var secondaryRenderBounds: List<Pair<Float, Float>> = listOf(Pair(0f, 0f))

    /** When set, the user location moves along the route in fixedDuration ms instead of its own animation time. */
    var isFixedDurationEnabled: Boolean = false

    var fixedDuration: Long = 0L

    /** Culls the selected meshes against the view: the view's corners and the part below the horizon, in map points. */
    val lodManager: LodManager = LodManager()

    fun getLayerSet(): LodManager = lodManager

    fun getLayerFlag(): List<FloatPoint> = viewCorners.toList()

    fun getMeshFilter(): List<FloatPoint> = horizonCorners.toList()

    /** The map region whose levels are loaded. */
    fun getRegion(): MapLevelData? = MapSession.levelData

    /** Routes are drawn once the route layer holds routes. */
    fun canDrawRoutes(): Boolean = routeController.hasRoute

    /** Draws routes with their vertex lists: main routes by route-indexed colour buffers, indoor ones by one list; returns the line width. */
    @Suppress("UNCHECKED_CAST")
    fun drawRoutes(routes: List<KNRoute>, items: List<FloatArray>, extras: Any): Float =
        if (extras is HashMap<*, *>) {
            computeRouteDistanceByGroup(routes as MutableList<KNRoute>, items as MutableList<FloatArray>, extras as java.util.HashMap<Int, ArrayList<FloatArray>>)
        } else {
            computeRouteDistance(routes, items, extras as ArrayList<FloatArray>)
        }

    /** Re-sorts a ground-object map by priority, keeping it the same map object. */
    fun sortVisibleObjects(map: LinkedHashMap<Int, KNMapGroundObjectConstants>) {
        val sorted = map.toList().sortedBy { it.second.innerPriority }
        map.clear()
        sorted.forEach { map[it.first] = it.second }
    }

    /** While set, the view is being resized and refreshed. */
    val isResizing: AtomicBoolean = AtomicBoolean(false)

    /** Redraws for a new view size: the projection is rebuilt and the next frame selects and solves everything again. */
    suspend fun refresh() {
        updateProjection(false)
        loadedBounds.set(IntPoint(0, 0), IntPoint(0, 0))
        forceRedraw = true
        requestRedraw()
    }

    fun releaseShaders() {
        GLES20.glReleaseShaderCompiler()
    }

    open fun finishArrows() {}

    open fun drawRouteArrow() {}

    /** Where the mesh store loads meshes from (drive or search data). */
    fun meshSource(): MeshSource? = (layerController as? MeshCacheStore)?.getMeshSource()

    /** Set once the view is destroyed; the manager stops using the renderer. */
    val isDestroyed: AtomicBoolean = AtomicBoolean(false)

    /** Fling state: stopFlag ends the fling frames, frameIndex is the frame it reached, scrollJob runs it. */
    val stopFlag: AtomicBoolean = AtomicBoolean(false)

    val frameIndex: AtomicInteger = AtomicInteger(0)

    var scrollJob: Job? = null

    /** Colour (hex) the view is cleared to while rendering is paused. */
    var pauseColor: String? = null

    /** The map control manager, told to redraw. */
    var controlManagerListener: RenderListener? = null

    /** Told why the focused indoor parking lot's data could not be had (KNMapParkingLotProperties). */
    var failCheckReceiver: ((String) -> Unit)? = null

    /** The focused indoor parking lot (-1: none) and the one focused before it. */
    var indoorParkingLotId: Int = -1
    var previousIndoorParkingLotId: Int = -1

    /** Parking areas are drawn only while set. */
    val parkingLotVisible: AtomicBoolean = AtomicBoolean(true)

    /** Told the focused parking lots when they change. */
    var indoorParkingLotReceiver: KNMapParkingLotReceiver? = null

    /** Ids of the parking lots last told to indoorParkingLotReceiver. */
    private var focusedParkingLotIds: List<Int> = emptyList()

    /** Tells the receiver the parking lots of the areas in view, once the set of lots changes. */
    fun tellFocusedParkingLots(areas: List<Pair<*, ParkingArea>>?) {
        val ids = areas.orEmpty().mapNotNull { (it.first as? MapEntry)?.id }.distinct()
        val receiver = indoorParkingLotReceiver ?: return
        if (ids == focusedParkingLotIds) return
        focusedParkingLotIds = ids
        val lots = java.util.Collections.synchronizedList(ArrayList<KNMapParkingLot>())
        var answered = 0
        if (ids.isEmpty()) receiver.onReceiveFocusedParkingLots(null, emptyList())
        for (id in ids) {
            layerController?.requestParkingLot(id) { lot ->
                synchronized(lots) {
                    lot?.let { lots.add(it) }
                    if (++answered == ids.size) receiver.onReceiveFocusedParkingLots(null, ArrayList(lots))
                }
            }
        }
    }

    /** Removes the indoor routes through the route actor (request 258). */
    fun clearIndoorRoutes() {
        runBlocking {
            val actor = createRouteActor<Any>(this@MapRenderer)
            actor.send(ChannelRequest(258))
            actor.close()
        }
    }

    /** A car-screen canvas drawn with the frame. */
    fun addCanvas(canvas: KNCarCanvas) {
        synchronized(carCanvasMap) { carCanvasMap[carCanvasMap.size] = canvas }
    }

    fun setTextPaint(textPaint: Paint) {
        paint = textPaint
    }

    /** Who is asked for redraws (the car screen's manager). */
    fun addRenderObserver(listener: RenderListener) {
        renderUpdateCommand = listener
    }

    // ---- drawing, done by the GL subclass (MapLayerRenderer) ----
    /** The visible layers just selected become the text overlay sources, and the overlay lists are rebuilt. */
    fun updateFlagsAndLevels() {
        undergroundEmpty = visibleLayersA ?: emptyList()
        groundTilesEmpty = visibleLayersB ?: emptyList()
        rebuildOverlayLists()
    }

    /** The mesh layers just selected become the ground-object sources, and the draw lists are rebuilt. */
    fun rebuildParkingFlags() {
        groundObjects = layerDataA
        overlayGroundObjects = layerDataB ?: emptyList()
        rebuildMarkerLists()
    }

    open fun updateRouteSides() {}


    open fun prepareTextures() {}

    open fun prepareSymbols() {}

    open fun prepareOverlays() {}

    /** Recomputes the projection matrices (the base part of MapLayerRenderer's override). */
    open fun updateProjection2(isBusy: Boolean) = updatePerspective(isBusy)

    /** Draws the buildings (tileArray): fill, extrusion and outline. */
    abstract fun onDraw()

    /** Draws the main (true) or sub route line and its arrow head. */
    abstract fun setSuspended(isBusy: Boolean)

    /** Deletes the fill and stroke buffers. */
    abstract fun onEnterForeground()

    abstract fun prepareRoute()

    open fun updateAnimations() {}

    open fun onFrameStart() {}

    open fun initGlResources() {}

    open fun drawScene() {}

    open fun onResume() {}

    abstract fun releaseResources()

    abstract fun getRouteCount(): Int

    abstract fun updateCamera()

    abstract fun refreshOverlays()

    open fun onLayoutChanged() {}

    abstract fun resetTracking()

    abstract fun startTracking()

    abstract fun getZoomRange(): Pair<Int, Int>

    abstract fun applyZoomRange()

    open fun onTouchReleased() {}

    abstract fun stopAnimation()

    abstract fun flushRenderQueue()

    /**
     * Declared to throw InterruptedException, so callers must handle an interrupted wait.
     */
    @Throws(InterruptedException::class)
    abstract fun computeRouteDistance(routeArray: List<KNRoute>, routeVertices: List<FloatArray>, routeBorderColor: ArrayList<FloatArray>): Float

    @Throws(InterruptedException::class)
    abstract fun computeRouteDistanceByGroup(routeArray: MutableList<KNRoute>, routeVertices: MutableList<FloatArray>, routeBorderColor: java.util.HashMap<Int, ArrayList<FloatArray>>): Float

    abstract fun updateSpeedData(bufferCache: BufferCache?, hashData: String, targetAddressArray: IntArray, targetVtx: FloatArray, uploadType: Long)

    open fun updateTargetIdc(bufferCache: BufferCache?, hashData: String, targetAddressArray: IntArray, targetIdc: IntArray, j: Long) {}

    abstract fun updateShortData(bufferCache: BufferCache?, hashData: String, targetAddressArray: IntArray, targetIdc: ShortArray, uploadType: Long)

    abstract fun setHashData(hash: String?)

    abstract fun setRouteList(list: ArrayList<*>)

    open fun onPostRender() {}

    final override fun animateCamera(cameraUpdate: KNMapCameraUpdate, duration: Long, deferred: Boolean, backRotate: Boolean) {

    }

    abstract fun addRoutes(list: ArrayList<*>)

    open fun setCarCanvases(canvas: List<KNCarCanvas>) {}

    open fun onPreRender() {}

    final override fun cullPassedRoute(guideLocation: KNLocation, enabled: Boolean) {}

    @Throws(InterruptedException::class)
    open fun awaitRender(enabled: Boolean) {}

    final override fun moveCamera(cameraUpdate: KNMapCameraUpdate, immediate: Boolean, animate: Boolean) {

    }

    final override fun setZoomRange(zMin: Float, zMax: Float) {}
}
