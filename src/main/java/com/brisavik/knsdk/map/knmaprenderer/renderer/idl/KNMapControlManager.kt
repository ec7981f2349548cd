/*
 * Holds the camera, theme, gesture and touch-dispatch state of one map view, and keeps two
 * background HandlerThreads that drive it. The render-update thread redraws the map in repeated
 * passes, posting itself again every 14 ms until a retry count is used up. The camera-sync thread
 * applies queued camera states and handles move-finish and animation-cancel messages. Hits on
 * markers, the user location, POIs, route lines and the plain map are gathered into eventData by
 * the listener objects built in the constructor. dispatchPendingEvent then hands the touch to the
 * first target in priority order that accepts it.
 * Serves as the map-view API and also observes camera animations, route-theme changes, animation
 * stops and render events, so one instance links the view, its renderer and the caller's
 * listeners.
 *
 * Holds the state of a map controller that serves as the map view API and also receives
 * camera-update animation, route-theme, animation-stop and render callbacks. Its fields group
 * listeners, themes and properties, a main Handler with two optional handler threads, a command
 * queue, gesture switches, camera values and counters. Camera state is kept as a current and a
 * pending CameraState, and is published through a LiveData. Every lateinit property must be
 * assigned before it is first read.
 * One instance implements all five interfaces, so the same object that serves the map view API is
 * also the receiver for each of these callback types.
 *
 * Routes map-view API calls to whichever renderer is active, which is the map view's renderer if a
 * view is attached and otherwise the surface manager's. Camera moves are either applied at once or
 * queued onto the GL thread, and the last requested camera values and anchor are cached in fields.
 * Animated moves go through the shared cameraAnimator and, when they finish, may run a follow-up
 * fit through MapCameraFitter. The lateinit fields cameraAnimator and anchor must be assigned
 * before animateCamera or activatedCamera is called.
 *
 * Turns touch gestures from the car app library's SurfaceCallback (click, scroll, fling, scale)
 * into camera moves through setCameraForScroll and setCameraForScale. It sends route theme color
 * changes to the active renderer's route controller on background coroutines. It also exposes
 * camera state, debug circles, canvases and clamped view bounds to callers. When the camera is
 * moving, reads of coordinate and bearing on the camera sync thread come from atomic bit stores
 * rather than the backing fields. setupSurfaceCallback needs surfaceManager to be set first, and
 * most getters return defaults when no renderer is active.
 *
 * Connects a map view to its active renderer, camera state and user-location marker. Map view
 * queries go to whichever renderer activeRenderer() returns; with no renderer they fall back to
 * empty lists, zero points, empty rectangles or false. initMapView wires the user-location marker,
 * its destination line, the parking fail-check receiver and this object's listener roles into the
 * renderer, so mapView, userLocation and parkingLotProperties must be ready before it runs. Many
 * calls bracket renderer work between onUpdateRenderer(120) and onUpdateRenderer(60), or schedule
 * onDelayedRenderUpdate afterwards. Camera requests merge with the current camera values in
 * moveCamera, and updates that carry bounds are handed on to MapCameraFitter.
 * In initMapView the renderer receives this instance as its animationStopListener and
 * controlManagerListener, so renderer callbacks arrive through the interfaces implemented here.
 *
 * Drives one map renderer's camera and lifecycle. Camera moves become a full CameraState: fields
 * the request leaves unset are filled from the current camera, and the move then runs directly or
 * on a worker coroutine, depending on the calling thread. Animation progress comes back through
 * the observer methods: move updates go to cameraSyncHandler as messages keyed by finishMove,
 * while finish and cancel are posted to the main looper. Pause, resume, resize, language and
 * display changes act on activeRenderer(). onDestroy tears down the animator, sync thread, KPI
 * timers and renderer, in that order.
 * KNMapControlManager는 각종 변경에 따라 렌더러 라이프사이클을 컨트롤하는 클래스입니다.
 *
 * Holds the map view's control surface: it turns route, marker, shape and canvas removal requests,
 * camera pitch and rotation, and style changes into calls on the active renderer. Render refreshes
 * are scheduled through renderUpdateHandler via onUpdateRenderer, and removal paths that touch car
 * canvases call it themselves afterwards. Route clearing and indoor route clearing lock on this
 * manager and block until the renderer's suspend calls finish. Style changes set the renderer's
 * styles first and then post the refresh as a task on the engine queue, so it runs after work
 * already queued there, and it is skipped while onPauseState is true.
 *
 * Forwards map view API calls, camera gestures, route display and pause/resume requests to
 * whatever `activeRenderer()` returns, while keeping its own copies of anchor, bearing,
 * coordinate, listener and GPS state. Most methods that touch the renderer surround their work
 * with `onUpdateRenderer` calls (usually 120 before, 60 or 120 after) and leave the renderer
 * untouched when none is active. Scroll and scale gestures change the current camera and then hand
 * it to `moveToCamera` as a user gesture, followed by a delayed render update. While paused on a
 * view that is not a `KNGlMapView`, indoor routes go into `commandQueue` instead of being drawn.
 * Debug GPS circles sit in bounded FIFO queues, so the oldest circle leaves the map as new ones
 * arrive.
 *
 * Keeps the map view and the active renderer in step with the settings held here. The property
 * setters return early when the value is unchanged. They move state-change listeners from the old
 * object to the new one, copy the value to mapView only when it differs, and push the matching
 * click listener or theme to the renderer. Themes flagged isDummy are recorded without being
 * passed on, so setNight and the route properties setter can store a value without running the
 * full update again. Most toggles wrap one renderer field write between two onUpdateRenderer
 * calls, and route lists sent while paused are queued instead of applied.
 *
 * Holds the map's control state and passes it to the active renderer and the attached map view.
 * This state covers gesture flags, building and traffic visibility, zoom limits, car canvas items
 * and KPI logging. Camera requests start in moveToCamera and go either to the camera animator or
 * to a direct move. applyCameraMove copies each request into one shared CameraState under its
 * lock, clamps it, computes visible tiles and hands everything to the renderer. Route commands
 * queued in commandQueue are replayed by stackWriteOut, which also clears onPauseState.
 *
 * Turns scroll, pinch and fling gestures into changes to the map camera and passes camera events
 * on to the registered listener. The scroll and pinch handlers unproject screen points through the
 * active renderer and change the shared currentCamera in place. They then request a renderer
 * update, apply the camera with moveToCamera and schedule a delayed render update. A fling first
 * stops any running camera animation and clears its listeners, then launches animateScroll on a
 * computation coroutine. clampZoomToRange sets scale limits, and theme work is posted to the main
 * thread once every tracked event state has left READY.
 *
 * Keeps one map view's render loop, camera, themes and touch events in step. A background handler
 * thread keeps asking for frames every 14 ms until an update completes or a retry limit is
 * reached. A second thread runs camera sync, move-finish and cancel messages in order. Click and
 * miss callbacks from markers, the user location, POIs and route lines write into the shared
 * `eventData` and call `notifyEventData`; `dispatchEvent` then passes the collected event to at
 * most one target. The last init block runs after every property initializer above it, so all
 * handlers and listeners exist before the surface manager is initialized and observers are
 * registered.
 *
 * Holds a map camera's coordinate, zoom, tilt, bearing and anchor, and keeps them in step with an
 * attached map view. It also stores each value as a float bit pattern in scale-value holders.
 * applyCamera writes a requested camera into both the bit holders and the plain fields and, when
 * animated, posts a completion callback to the main thread. syncCamera copies a target camera into
 * the fields and the view, skipping out-of-range values. Nested event-data classes carry marker,
 * user-location, POI, route-line and touch details with value equality, and companion helpers
 * clamp coordinates to level bounds and forward camera animations and cancel notices.
 * Implements the map view API and several observer interfaces, so one instance receives
 * camera-animation, route-theme, animation-stop and render callbacks as well as serving view
 * calls.
 *
 * Drives two map-control tasks on a KNMapControlManager passed in as an argument. The first
 * appends or replaces debug log text and, when the debug view is on, paints the latest lines into
 * a bitmap handed to the renderer's car canvas. The second steps a fling animation frame by frame
 * through moveToCamera and then closes the fling gesture. Both methods read and write state on the
 * passed manager (mapName, touch types, fling destination) rather than on this instance. The fling
 * loop checks stop conditions from the renderer and the scroll listener between frames, and only
 * after the loop ends does it report the end of panning and clear the listener's pending flag.
 */
package com.brisavik.knsdk.map.knmaprenderer.renderer.idl

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import androidx.lifecycle.MutableLiveData
import com.brisavik.knsdk.KNBaseSDK
import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.KN_DEBUG_MODE
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.core.CameraState
import com.brisavik.knsdk.gesture.RenderListener
import com.brisavik.knsdk.label.CameraAnimator
import com.brisavik.knsdk.listener.AngleUtils
import com.brisavik.knsdk.listener.KNMapPoiClickListener
import com.brisavik.knsdk.listener.KNMapPriorityClickListener
import com.brisavik.knsdk.listener.KNMapUserLocationClickListener
import com.brisavik.knsdk.maprender.AnimationStopListener
import com.brisavik.knsdk.maprender.KNMapSurfaceManager
import com.brisavik.knsdk.map.knmaploader.parking.settings.KNMapParkingLotProperties
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCameraUpdate
import com.brisavik.knsdk.map.knmapview.KNBaseMapView
import com.brisavik.knsdk.map.knmapview.KNMapView
import com.brisavik.knsdk.map.knmapview.TouchType
import com.brisavik.knsdk.map.knmapview.idl.KNMapPOIProperties
import com.brisavik.knsdk.map.knmapview.idl.KNMapRouteProperties
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.knmapview.idl.KNRouteThemeStateObserver
import com.brisavik.knsdk.map.knmapview.idl.OnKNMoveCameraListener
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapCircle
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapMarker
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapUserLocation
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapTheme
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.Queue
import java.util.concurrent.atomic.AtomicBoolean
import com.brisavik.knsdk.common.gps.KNGPSData
import com.brisavik.knsdk.label.KNObjectSelector
import com.brisavik.knsdk.kpi.KpiLogger
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewEventListener
import com.brisavik.knsdk.map.knmapview.idl.KNMarkerEventListener
import com.brisavik.knsdk.camera.MapCameraFitter
import com.brisavik.knsdk.map.knmaprenderer.MoveAnimationPoint
import com.brisavik.knsdk.map.knmaprenderer.objects.KNCarCanvas
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolygon
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolyline
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapSegmentPolyline
import android.graphics.Rect
import android.opengl.GLSurfaceView
import android.view.ViewConfiguration
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import com.brisavik.knsdk.atomic.KNMapScaleValue
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.converter.KNRouteColorToGLCode
import com.brisavik.knsdk.actor.DipConverter
import com.brisavik.knsdk.actor.LogViewFlags
import com.brisavik.knsdk.coroutine.AppDispatchers
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import android.graphics.RectF
import android.view.View
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCoordinateRegion
import com.brisavik.knsdk.KNLanguageType
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.objects.error
import com.brisavik.knsdk.language.LanguageManager
import com.brisavik.knsdk.language.LanguageUpdateCallback
import com.brisavik.knsdk.display.MapDataManager
import kotlinx.coroutines.runBlocking
import android.graphics.Bitmap
import com.brisavik.knsdk.KNGetZipDir
import com.brisavik.knsdk.actor.ControlCallback
import com.brisavik.knsdk.engine.EngineContext
import com.brisavik.knsdk.listener.FloatPointMath
import com.brisavik.knsdk.mapstyle.CallbackTask
import com.brisavik.knsdk.session.MapDownloadCache
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlin.math.cos
import kotlin.math.sin
import android.view.MotionEvent
import com.brisavik.knsdk.glmap.KNGlMapView
import com.brisavik.knsdk.listener.ChannelRequest
import kotlin.math.min
import android.graphics.Color
import com.brisavik.knsdk.map.knmapview.idl.OnKNMapOverlayObjectClickListener
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.KNMapThemePreset
import android.content.Intent
import android.content.IntentFilter
import com.brisavik.knsdk.common.util.NearestPointFinder
import com.brisavik.knsdk.kpi.KpiLogWriter
import com.brisavik.knsdk.kpi.KpiRecorder
import com.brisavik.knsdk.map.knmapview.idl.KNMiniMapImageLoadListener
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.time.TimeProvider
import java.util.Calendar
import android.view.ScaleGestureDetector
import com.brisavik.knsdk.coroutine.CoroutineDispatchers
import com.brisavik.knsdk.gesture.CameraScrollListener
import android.graphics.Paint
import android.graphics.Typeface
import com.brisavik.knsdk.support.CarCanvasSupport
import kotlin.Pair
import com.brisavik.knsdk.maprender.BackUpData
import java.lang.Float.floatToIntBits
import com.brisavik.knsdk.common.util.KNLogWriter
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

public class KNMapControlManager : KNMapViewApi, KNCameraUpdateAnimationObserver, KNRouteThemeStateObserver, AnimationStopListener, RenderListener {

    /**
     * Kinds of object a single touch can land on; dispatchPendingEvent walks them in the order
     * given by priority, not in declaration order.
     */
    internal enum class TouchTarget(value: Int) {
        MARKER(0),
        USER_LOCATION(1),
        POI(2),
        ROUTE_LINE(3),
        NORMAL_TOUCH(4),
    }

    /**
     * Pairs a touched route with the index reported alongside it by onRouteSelected, so both reach
     * the route event listener unchanged.
     */
    data class EventDataRoute(
        val route: KNRoute,
        val index: Int
    )

    /**
     * Builds the threads, listeners and default camera values first and takes the view's context
     * and the view itself last; the style observer is registered at the very end.
     */
    public constructor(knMapView: KNBaseMapView) {

        this.context = knMapView.context
        this.mapView = knMapView

        /**
         * Registered last, so a style callback that arrives right away finds every field already
         * set; the hash code is passed as the observer key.
         */
        KNSDK.knStylePublisher?.addStyleObserver(this, this.hashCode())
    }

    public var mapName: String = ""

    /**
     * Cleared on the camera-sync thread when a move-finish message is handled.
     */
    public var isCameraMoving: Boolean = false
        internal set

    internal var isTrafficMode: Boolean = false

    public val logFileName: String

    /**
     * Lower bound on passes per render burst; a message payload can raise it for that message but
     * never lower it.
     */
    private val renderRetryCount: Int

    /**
     * Bound to renderUpdateThread's looper; every render pass runs on that thread, not the UI
     * thread.
     */
    private var renderUpdateHandler: Handler?

    internal var renderUpdateThread: HandlerThread?

    internal val user_location: KNMapUserLocation

    internal val coordinateX: KNMapScaleValue get() = coordinateXBits

    internal val coordinateY: KNMapScaleValue get() = coordinateYBits

    var coordinate: FloatPoint = FloatPoint()

        // 카메라 동기화 스레드에서는 원자적으로 저장된 값을 읽음
        get() {
            // Starts from the backing field and is replaced only on the moving, sync-thread
            // branch.
            var result = field
            val currentThreadName = Thread.currentThread().name
            if (isCameraMoving && currentThreadName.contains("sync_camera_handler_thread")) {
                // X and Y are decoded from raw IEEE bits with Float.fromBits, so bits 0x3F800000
                // read back as 1.0f.
                result = FloatPoint(
                    Float.fromBits(coordinateXBits.bits.get()),
                    Float.fromBits(coordinateYBits.bits.get())
                )
            }
            return result
        }

    internal var offset: FloatPoint

    /**
     * Atomic because it is read and written across the UI, render and camera-sync threads.
     */
    internal val updateFlag: AtomicBoolean

    internal var anchor: FloatPoint

    var bearing: Float = 0f

        // 카메라 동기화 스레드에서는 원자적으로 저장된 값을 읽음
        get() {
            val currentThreadName = Thread.currentThread().name
            return if (isCameraMoving && currentThreadName.contains("sync_camera_handler_thread")) {
                Float.fromBits(bearingBits.bits.get())
            } else {
                field
            }
        }

    internal var tilt: Float = 0.0F

    internal var zoom: Float = 1.0F

    internal var defaultDuration: Float

    internal var isActive: Boolean

    var mapTheme: KNMapTheme = KNMapTheme.driveDay()
        set(value) {
            if (field == value) return
            field = value

            // A dummy theme is stored and its flag cleared, with no mapView or renderer update.
            // After the assignment, field and value are the same object, so both lines clear one
            // flag. setNight relies on this, because it has already changed the renderer itself.
            if(value.isDummy) {
                field.isDummy = false
                value.isDummy = false
                return
            }

            if(field != mapView?.mapTheme) {
                mapView?.mapTheme = field
            }

            // Both casts require the theme to be a KNMapThemePreset; any other KNMapTheme throws
            // ClassCastException here.
            setNightImpl((field as KNMapThemePreset).isNight)
            onDisplayTypeImpl((field as KNMapThemePreset).displayType)
        }
    /**
     * Decides between two paths by comparing glColorInfo and the four widths. For example, if only
     * lineWidth goes from 8 to 10, needsRefresh is true and the full update runs, including colour
     * and size updates. If everything matches, only visibility is reapplied.
     */
    internal var routeTheme: KNMapRouteTheme = KNMapRouteTheme.driveDay()
        set(value) {
            // 색상과 크기가 같으면 더미가 아닌 테마만 반영한다
            val needsRefresh = field.glColorInfo != value.glColorInfo
                    || field.lineWidth != value.lineWidth
                    || field.strokeWidth != value.strokeWidth
                    || field.alterRouteInfo.lineWidth != value.alterRouteInfo.lineWidth
                    || field.alterRouteInfo.strokeWidth != value.alterRouteInfo.strokeWidth
            // Same look: a dummy value is dropped and the old theme stays. A real value replaces
            // it, takes this as its state observer, and reapplies route and arrow visibility, with
            // no colour or size update.
            if (!needsRefresh) {
                value.let {
                    if (!it.isDummy) {
                        field = it
                        it.onKNRouteThemeStateObserver = this
                        activeRenderer()?.routeController?.routeTheme = field
                        setOnOffRoute(field.isVisibleRoute)
                        setOnOffRouteArrow(field.isVisibleRGArrow)
                    }
                }
                return
            }
            field = value
            // A changed dummy theme becomes the field, but nothing else is touched.
            if (value.isDummy) return
            // mapView's theme is replaced when it differs from the new theme in colour or any
            // width; otherwise mapView keeps its own theme object.
            if (!(mapView?.routeTheme?.glColorInfo == field.glColorInfo
                && field.lineWidth == mapView?.routeTheme?.lineWidth
                && field.strokeWidth == mapView?.routeTheme?.strokeWidth
                && field.alterRouteInfo.lineWidth == mapView?.routeTheme?.alterRouteInfo?.lineWidth
                && field.alterRouteInfo.strokeWidth == mapView?.routeTheme?.alterRouteInfo?.strokeWidth)) {
                mapView?.routeTheme = field
            }
            field.onKNRouteThemeStateObserver = this
            activeRenderer()?.routeController?.routeTheme = field
            setOnOffRoute(field.isVisibleRoute)
            setOnOffRouteArrow(field.isVisibleRGArrow)
            // Colour and size updates run only on this changed-look path. They are keyed by theme
            // id, and routeSizeUpdate is called once for each flag value.
            colorGroupUpdate(field.id, 30)
            routeSizeUpdate(field.id, true)
            routeSizeUpdate(field.id, false)
        }
    var useZoomGesture = false
        set(value) {
            if (field == value) return
            field = value
            // Same rule as the tilt flag: the map view is written only when it is attached and
            // differs.
            if (!(mapView != null && mapView!!.useZoomGesture == field) && mapView != null) {
                mapView!!.useZoomGesture = field
            }
        }

    var usePanningGesture: Boolean = false
        set(value) {
            if (field == value) return

            field = value

            if (mapView?.usePanningGesture != field) mapView?.usePanningGesture = field
        }
    var usePanningGestureOnZoom = false
        set(value) {
            if (field == value) return
            field = value
            // Same rule as the tilt flag: the map view is written only when it is attached and
            // differs.
            if (!(mapView != null && mapView!!.usePanningGestureOnZoom == field) && mapView != null) {
                mapView!!.usePanningGestureOnZoom = field
            }
        }
    var useTiltGesture = false
        set(value) {
            // An unchanged value returns early, so the map view is not written again.
            if (field == value) return
            field = value
            // Writes the flag to the map view only when one is attached and its own value differs;
            // with no map view the value is kept only here.
            if (!(mapView != null && mapView!!.useTiltGesture == field) && mapView != null) {
                mapView!!.useTiltGesture = field
            }
        }

    var useBearingGesture: Boolean = false
        set(value) {
            if (field == value) return

            field = value

            // The guard above means an unchanged value makes no call, and mapView is written only
            // when its own flag differs.
            if (mapView?.useBearingGesture != field) mapView?.useBearingGesture = field
        }

    /**
     * Non-null only when the configuration reports parking as enabled.
     */
    public var parkingLotProperties: KNMapParkingLotProperties?

    internal var circleQueue: Queue<KNMapCircle>?

    public val debugMatchedGpsCircleMap: LinkedList<KNMapCircle>?

    internal var boundingBox: MBR

    /**
     * Owns the looper behind cameraSyncHandler; messages 0, 1 and 2 carry a camera pose, a move
     * finish and an animation cancel.
     */
    internal var cameraSyncThread: HandlerThread?

    internal var cameraSyncHandler: Handler?

    internal val moveCameraListener: OnKNMoveCameraListener

    internal val markerActionListener: KNMarkerActionObserver

    internal val renderCallback: KNMapUserLocationClickListener

    internal val poiClickListener: KNMapPoiClickListener

    internal val routeClickListener: AngleUtils

    internal val poiPropertiesListener: KNMapPOIProperties.PropertyChangeListener

    internal val routePropertiesListener: KNMapRouteProperties.PropertyChangeListener

    internal var gestureFlag: AtomicBoolean

    internal var upToTouchType: TouchType

    internal var upToDoubleTapTouchType: TouchType

    internal var lastTouchType: TouchType

    internal var viewWidth: Float = -1.0F

    internal var viewHeight: Float = -1.0F

    /**
     * Receives this manager at construction time, so the animator and the manager refer to each
     * other.
     */
    internal var cameraAnimator: CameraAnimator

    // Collects the clicks of one touch and hands them to the listeners in priority order.
    private val eventDispatcher = object : KNMapPriorityClickListener {
        // Each callback stores its hit in eventData, marks that slot as received and asks for
        // dispatch; dispatchPendingEvent later picks a single winner.
        override fun onMarkerClick(
            mapView: KNMapView?,
            marker: KNMapMarker?,
            callType: Int
        ) {
            eventData?.marker = EventDataClickInfo(mapView, marker, callType)
            eventData?.states?.markerState = EventData.StateType.RECEIVING
            scheduleThemeUpdate()
        }

        override fun onUserLocationClick(
            mapView: KNMapView?,
            location: KNMapUserLocation?
        ) {
            eventData?.userLocation = EventDataUserLocation(mapView, location)
            eventData?.states?.userLocationState = EventData.StateType.RECEIVING
            scheduleThemeUpdate()
        }

        override fun onPoiClick(
            poiId: Long,
            poiName: Array<String>?,
            coordinate: FloatPoint
        ) {
            eventData?.poi = EventDataPoi(poiId, poiName, coordinate)
            eventData?.states?.poiState = EventData.StateType.RECEIVING
            scheduleThemeUpdate()
        }

        override fun onRouteClick(route: KNRoute, index: Int) {
            eventData?.route = EventDataRoute(route, index)
            eventData?.states?.routeState = EventData.StateType.RECEIVING
            scheduleThemeUpdate()
        }

        override fun onMapTouch(
            mapView: KNMapView?,
            screenPoint: IntPoint,
            coordinate: FloatPoint,
            touchType: TouchType
        ) {
            eventData?.touch = EventDataTouch(
                mapView,
                screenPoint,
                coordinate,
                touchType
            )
            eventData?.states?.touchState = EventData.StateType.RECEIVING
            scheduleThemeUpdate()
        }

        // Picks one handler for the gathered hits: the first target in priority order that has
        // data, is visible and accepts the touch type gets the callback. Declining passes the
        // touch to the next target.
        fun dispatchPendingEvent() {
            // Two or more touches are treated as a multi-touch gesture, so the gathered hits are
            // dropped and no tap callback fires.
            if (touchCount >= 2) {
                eventData?.reset()
                return
            }

            loop@ for (target in getPriority()) {
                // With no touch record the touch counts as a single tap, so the else branches
                // below handle it.
                val touchType = eventData?.touch?.touchType ?: TouchType.TOUCH_SINGLE_TAP
                when (target) {
                    TouchTarget.MARKER -> {
                        // A missing slot, a null object or an invisible object skips to the next
                        // target instead of ending dispatch.
                        val clickInfo = eventData?.marker ?: continue@loop
                        val marker = clickInfo.marker ?: continue@loop
                        if (!marker.isVisible) continue@loop
                        val mapView = knMapView as? KNMapView
                        activeRenderer()
                        when (touchType) {
                            TouchType.TOUCH_DOUBLE_TAP -> {
                                // For example, a double tap on a marker whose useDoubleTapped is
                                // false falls through, so a route line or the plain map behind it
                                // can take the double tap.
                                if (!marker.useDoubleTapped) continue@loop
                                markerEventListener?.onDoubleTapped(mapView, marker)
                                eventData?.reset()
                            }
                            TouchType.TOUCH_LONG_PRESS -> {
                                if (!marker.useLongPressed) continue@loop
                                markerEventListener?.onLongPressed(mapView, marker)
                                eventData?.reset()
                            }
                            else -> {
                                // callType 0 comes from a callout-bubble hit and fires the bubble
                                // callback without checking useSingleTapped.
                                if (clickInfo.callType == 0) {
                                    markerEventListener?.onCalloutBubbleSelected(
                                        mapView,
                                        marker
                                    )
                                } else if (marker.useSingleTapped) markerEventListener?.onSingleTapped(
                                    mapView,
                                    marker
                                )
                                eventData?.reset()
                            }
                        }
                        // Break only after the touch is handled, so no later, lower-priority
                        // target also gets it.
                        break@loop
                    }
                    TouchTarget.USER_LOCATION -> {
                        val userLocation = eventData?.userLocation?.userLocation ?: continue@loop
                        if (!userLocation.isVisible) continue@loop
                        val mapView = knMapView as? KNMapView
                        activeRenderer()
                        val eventListener = userLocation.eventListener
                        when (touchType) {
                            TouchType.TOUCH_DOUBLE_TAP -> {
                                if (!userLocation.useDoubleTapped) continue@loop
                                eventListener?.onDoubleTapped(
                                    mapView,
                                    userLocation
                                )
                                eventData?.reset()
                            }
                            TouchType.TOUCH_LONG_PRESS -> {
                                if (!userLocation.useLongPressed) continue@loop
                                eventListener?.onLongPressed(
                                    mapView,
                                    userLocation
                                )
                                eventData?.reset()
                            }
                            else -> {
                                // The user location accepts single taps only when useSingleTapped
                                // is set; otherwise the touch goes on to the next target.
                                if (!userLocation.useSingleTapped) continue@loop
                                eventListener?.onSingleTapped(
                                    mapView,
                                    userLocation
                                )
                                eventData?.reset()
                            }
                        }
                        break@loop
                    }
                    TouchTarget.POI -> {
                        val poi = eventData?.poi ?: continue@loop
                        // POI and route visibility and tap switches come from the shared
                        // properties objects; a null properties object counts as hidden.
                        if (poiProperties?.isVisible != true) continue@loop
                        val mapView = knMapView as? KNMapView
                        activeRenderer()
                        val eventListener = poiProperties?.eventListener
                        when (touchType) {
                            TouchType.TOUCH_DOUBLE_TAP -> {
                                if (poiProperties?.useDoubleTapped != true) continue@loop
                                eventListener?.onDoubleTapped(
                                    mapView,
                                    poi.poiId,
                                    poi.poiName,
                                    poi.coordinate
                                )
                                eventData?.reset()
                            }
                            TouchType.TOUCH_LONG_PRESS -> {
                                if (poiProperties?.useLongPressed != true) continue@loop
                                eventListener?.onLongPressed(
                                    mapView,
                                    poi.poiId,
                                    poi.poiName,
                                    poi.coordinate
                                )
                                eventData?.reset()
                            }
                            else -> {
                                if (poiProperties?.useSingleTapped != true) continue@loop
                                eventListener?.onSingleTapped(
                                    mapView,
                                    poi.poiId,
                                    poi.poiName,
                                    poi.coordinate
                                )
                                eventData?.reset()
                            }
                        }
                        break@loop
                    }
                    TouchTarget.ROUTE_LINE -> {
                        val route = eventData?.route ?: continue@loop
                        if (routeProperties?.isVisible != true) continue@loop
                        val mapView = knMapView as? KNMapView
                        activeRenderer()
                        val eventListener = routeProperties?.eventListener
                        when (touchType) {
                            TouchType.TOUCH_DOUBLE_TAP -> {
                                if (routeProperties?.useDoubleTapped != true) continue@loop
                                eventListener?.onDoubleTapped(
                                    mapView,
                                    route.route,
                                    route.index
                                )
                                eventData?.reset()
                            }
                            TouchType.TOUCH_LONG_PRESS -> {
                                if (routeProperties?.useLongPressed != true) continue@loop
                                eventListener?.onLongPressed(
                                    mapView,
                                    route.route,
                                    route.index
                                )
                                eventData?.reset()
                            }
                            else -> {
                                if (routeProperties?.useSingleTapped != true) continue@loop
                                eventListener?.onSingleTapped(
                                    mapView,
                                    route.route,
                                    route.index
                                )
                                eventData?.reset()
                            }
                        }
                        break@loop
                    }
                    // The plain-map target has no visibility or tap switches, so any recorded
                    // touch ends here when it reaches this target.
                    TouchTarget.NORMAL_TOUCH -> {
                        val touch = eventData?.touch ?: continue@loop
                        activeRenderer()
                        when (touchType) {
                            TouchType.TOUCH_DOUBLE_TAP ->
                                mapViewEventListener?.onDoubleTapped(
                                    touch.mapView,
                                    touch.screenPoint,
                                    touch.coordinate
                                )
                            TouchType.TOUCH_LONG_PRESS ->
                                mapViewEventListener?.onLongPressed(
                                    touch.mapView,
                                    touch.screenPoint,
                                    touch.coordinate
                                )
                            else -> mapViewEventListener?.onSingleTapped(
                                touch.mapView,
                                touch.screenPoint,
                                touch.coordinate
                            )
                        }
                        eventData?.reset()
                        break@loop
                    }

                    else -> {}
                }
            }
            // Resets even when no target took the touch, so stale hits never carry over into the
            // next touch.
            eventData?.reset()
        }
    }

    internal val mainHandler: Handler

    /**
     * Public camera state; pendingCameraState beside it is a separate instance, so the two never
     * alias.
     */
    public val camera: CameraState = CameraState()

    internal val pendingCameraState: CameraState = CameraState()

    internal val cameraLiveData: MutableLiveData<CameraState>

    internal val pendingUpdates: LinkedList<Any>

    internal var routeIdGroups: MutableList<List<Long>>?

    internal val maxZoomValue: Float

    /**
     * The default range runs from 0.16 to 5000, and its upper bound matches maxZoomValue.
     */
    public var zoomRange: Pair<Float, Float>

    internal var eventData: EventData?

    internal val context: Context

    /**
     * Set from the constructor argument after every other field, so listeners built earlier reach
     * the view only through knMapView at call time.
     */
    internal var mapView: KNBaseMapView? = null

    // 안드로이드 오토 서피스 관리
    private var surfaceManager: KNMapSurfaceManager? = null
    var poiProperties: KNMapPOIProperties? = null
        set(value) {
            if (field == value) return

            // The listener is detached from the old properties before the swap and attached to the
            // new ones, so only the current object reports state changes.
            field?.removeStateChangeListener(poiPropertiesListener)

            field = value

            field?.addStateChangeListener(poiPropertiesListener)

            if (mapView?.poiProperties != field) mapView?.poiProperties = field

            // The renderer's POI click listener exists only while POI properties are set; null
            // removes it.
            if (value == null) {
                activeRenderer()?.poiClickListener = null
            } else {
                activeRenderer()?.poiClickListener = poiClickListener
            }
        }
    var routeProperties: KNMapRouteProperties? = null
        set(value) {
            if (field == value) return
            field?.removeStateChangeListener(routePropertiesListener)
            field = value
            field?.addStateChangeListener(routePropertiesListener)
            if (mapView?.routeProperties != field) mapView?.routeProperties = field
            // With no route properties, the theme falls back to a driveDay theme marked dummy. The
            // routeTheme setter records it only if its colour or widths differ, and never passes
            // it on to mapView or the renderer.
            routeTheme = field?.theme ?: KNMapRouteTheme.driveDay().apply { isDummy = true }
            if (value == null) {
                activeRenderer()?.routeClickListener = null
            } else {
                activeRenderer()?.routeClickListener = routeClickListener
            }
        }

    var markerEventListener: KNMarkerEventListener? = null

    var mapViewEventListener: KNMapViewEventListener? = null
        set(value) {
            if (field == value) return
            field = value
            if (mapView?.mapViewEventListener != field) mapView?.mapViewEventListener = field
        }

    var objectSelector: KNObjectSelector? = null
    var mapRenderer: MapRenderer? = null

    val userLocation: KNMapUserLocation get() = user_location

    /**
     * Elements are typed as Any, so code that takes a command out must check or cast its type
     * before using it.
     */
    val commandQueue: LinkedList<ChannelRequest<KNRoute, Any>> = LinkedList()

    /**
     * Reset to an empty point each time a fling scroll starts.
     */
    var flingEventDestCoordinate: FloatPoint? = null

    /**
     * The bit holders keep each camera float as its raw IEEE-754 int pattern from floatToIntBits,
     * for example 1.0f is stored as 0x3F800000; applyCamera throws if any of them is still
     * uninitialized.
     */
    lateinit var coordinateXBits: KNMapScaleValue

    /**
     * These are lateinit, so reading them before assignment throws
     * UninitializedPropertyAccessException, but only when a getter takes the sync-thread branch.
     */
    private lateinit var coordinateYBits: KNMapScaleValue

    /**
     * AtomicBoolean lets this flag be read and changed from different threads without a lock.
     */
    val isMapBusy: AtomicBoolean = AtomicBoolean(false)
    val zoomBits: KNMapScaleValue
    val tiltBits: KNMapScaleValue
    /**
     * These hold camera values as raw float bit patterns; getTilt and getZoom decode tiltBits and
     * zoomBits with Float.fromBits.
     */
    private val bearingBits: KNMapScaleValue

    /**
     * Here the AtomicBoolean reference itself may be null, which is a separate case from it
     * holding false.
     */
    var multiWindowEnter: AtomicBoolean? = null

    var kpiLogger: KpiLogger? = null

    /**
     * These three touch-type fields are lateinit too, so each must be assigned before it is read.
     */
    var nowTouchType: TouchType = TouchType.TOUCH_IDLE
    /**
     * Counters and flags such as these start at zero or false when the object is created.
     */
    private var lastUpdateDelay = 0
    /**
     * When true, clampZoomToRange uses zoomRange even for views that would otherwise take their
     * limits from the level data.
     */
    var zoomRangeChanged: Boolean = false
    var useZoomRangeToLevel = false
    /**
     * Last value given to setVisibleBuilding, mirrored into renderer.buildingsEnabled.
     */
    private var isRenderEnabled = false

    private var gpsOrigin: KNGPSData? = null

    private var gpsMatched: KNGPSData? = null

    var touchEventPointCount = 0
    var touchCount = 0

    /**
     * Set by onPause and cleared by onResume, but only when onResume finds an active renderer;
     * with no renderer it stays true.
     */
    var onPauseState = false

    /**
     * retryCount is mutable and starts at 0, while maxRetryCount is read-only, so the limit it is
     * compared with cannot change later.
     */
    var retryCount = 0
    val maxRetryCount: Int get() = renderRetryCount

    /**
     * Reset to false on every render request in onUpdateRenderer.
     */
    private var completeUpdate = false

    /**
     * Both camera-state references are read-only, so the current and pending states stay as two
     * separate objects for the controller's lifetime.
     */
    val currentCameraState: CameraState get() = currentCamera

    private var callbackDelay: MbrCallback? = null

    // Touch targets in the order they are checked
    private fun getPriority(): List<TouchTarget> {
        // The capacity equals the enum size, and each insert index equals the current size, so
        // every add is an append and the order is exactly as listed.
        val list = ArrayList<TouchTarget>(TouchTarget.values().size)
        list.add(0, TouchTarget.MARKER)
        list.add(1, TouchTarget.USER_LOCATION)
        list.add(2, TouchTarget.POI)
        list.add(3, TouchTarget.ROUTE_LINE)
        list.add(4, TouchTarget.NORMAL_TOUCH)
        return list
    }

    /**
     * Pending what-0 and what-1 messages are removed and the handler reference is dropped before
     * the looper quits, so later calls through the nullable handler do nothing.
     */
    private fun renderUpdateHandlerDestroy() {
        renderUpdateHandler?.removeMessages(0)
        renderUpdateHandler?.removeMessages(1)
        renderUpdateHandler = null
        renderUpdateThread?.quit()
        renderUpdateThread = null
    }

    /**
     * If no renderer exists, no move is applied, but the camera fields and anchor are still
     * updated. When isForced is true and force is false, the move runs on the calling thread;
     * otherwise it is queued for the GL thread. If there is neither a view nor a surface-manager
     * GL thread, the queued move is silently dropped.
     */
    private fun activatedCamera(
        aCamera: CameraState,
        force: Boolean,
        syncFrametime: OnKNMoveCameraListener?,
        onComplete: OnKNMoveCameraListener?,
        duration: Long,
        scope: Boolean,
        isCamState: BooleanArray,
        flag: Boolean,
        animationPoint: MoveAnimationPoint?,
        isForced: Boolean,
        anchor: FloatPoint,
        fittingUpdate: KNMapCameraUpdate?,
        cameraUpdate: KNMapCameraUpdate?,
        cameraInit: Boolean,
        timeoutMs: Int
    ) {
        // Set before the move, whose sync then leaves the clamped camera in them.
        // Negative components mean "leave unchanged": a camera with bearing -1 and tilt 30 updates
        // tilt only.
        if (aCamera.position.x >= 0.0f) coordinate.x = aCamera.position.x.toFloat()
        if (aCamera.position.y >= 0.0f) coordinate.y = aCamera.position.y.toFloat()
        if (aCamera.rotation >= 0.0f) bearing = aCamera.rotation
        if (aCamera.zoom >= 0.0f) zoom = aCamera.zoom
        if (aCamera.tilt >= 0.0f) tilt = aCamera.tilt

        // Only normalized anchors in [0, 1] are stored, so an x of 0.5 is kept and 1.2 is ignored;
        // each axis is checked separately.
        if (0.0f <= anchor.x && anchor.x <= 1.0f) this.anchor.x = anchor.x
        if (0.0f <= anchor.y && anchor.y <= 1.0f) this.anchor.y = anchor.y

        val knMapGLSurfaceRenderer: MapRenderer? = activeRenderer()
        if (knMapGLSurfaceRenderer != null) {
            if (isForced && !force) {
                applyCameraMove(
                    aCamera, anchor, knMapGLSurfaceRenderer, force, scope,
                    flag, duration, isCamState, syncFrametime, onComplete, isForced,
                    cameraInit, cameraUpdate, timeoutMs
                )
            } else {
                val view = mapView
                if (view == null) {
                    val manager = surfaceManager
                    if (manager != null) {
                        val runnable = Runnable {
                            applyCameraMove(
                                aCamera, anchor, knMapGLSurfaceRenderer, force, scope,
                                flag, duration, isCamState, syncFrametime, onComplete, isForced,
                                cameraInit, cameraUpdate, timeoutMs
                            )
                        }
                        // Queue the event on the GL thread and wake it up
                        val glThread = manager.glThread
                        if (glThread != null) {
                            // notifyAll must be called while holding the glThreadManager monitor,
                            // or Java throws IllegalMonitorStateException; it wakes the GL thread
                            // waiting on that monitor so it picks up the queued event.
                            synchronized(KNMapSurfaceManager.glThreadManager) {
                                glThread.eventQueue.add(runnable)
                                (KNMapSurfaceManager.glThreadManager as java.lang.Object).notifyAll()
                            }
                        }
                    }
                } else {
                    view.queueEvent {
                        applyCameraMove(
                            aCamera, anchor, knMapGLSurfaceRenderer, force, scope,
                            flag, duration, isCamState, syncFrametime, onComplete, isForced,
                            cameraInit, cameraUpdate, timeoutMs
                        )
                    }
                }
            }
        }
    }

    /**
     * Like the other add methods, this does nothing when activeRenderer returns null; circles go
     * into circleIds and polygons into groupIndexMap.
     */
    override fun addCircle(circle: KNMapCircle) {
        activeRenderer()?.let { renderer ->
            renderer.addGroundObject(circle, renderer.circleIds)
        }
    }

    override fun addMarker(marker: KNMapMarker) {
        activeRenderer()?.addMarker(marker)
    }

    override fun addMarkers(markers: List<KNMapMarker>) {
        activeRenderer()?.addMarkers(markers)
    }

    override fun addPolygon(polygon: KNMapPolygon) {
        activeRenderer()?.let { renderer ->
            renderer.addGroundObject(polygon, renderer.groupIndexMap)
        }
    }

    /**
     * Plain polylines and segment polylines are filed in the same groupCountMap.
     */
    override fun addPolyline(polyLine: KNMapPolyline) {
        activeRenderer()?.let { renderer ->
            renderer.addGroundObject(polyLine, renderer.groupCountMap)
        }
    }

    override fun addSegmentPolyline(segmentPolyline: KNMapSegmentPolyline) {
        activeRenderer()?.let { renderer ->
            renderer.addGroundObject(segmentPolyline, renderer.groupCountMap)
        }
    }

    override fun animateCamera(
        cameraUpdate: KNMapCameraUpdate,
        duration: Long,
        withUserLocation: Boolean,
        useNorthHeadingMode: Boolean
    ) {
        val camera = cameraUpdate.camera
        // This is true when the update carries a target or a rotation, and it is handed to the
        // animator as its jump flag.
        val canJump = cameraUpdate.camera.target != null || cameraUpdate.camera.bearing != -999f
        CameraAnimator.animate(
            cameraAnimator,
            cameraUpdate,
            null,
            withUserLocation,
            duration,
            null,
            object : CameraAnimator.AnimationCallback {
                // The 300 ms render refresh is scheduled even for a superseded animation. The
                // refit only runs if this update is still knAnimateCamera.pendingUpdate, so a
                // newer request wins.
                override fun onAnimationEnd() {
                    onDelayedRenderUpdate(300L)
                    if (cameraUpdate != knAnimateCamera.pendingUpdate) {
                        return
                    }
                    if (cameraUpdate.camera.target != null || cameraUpdate.camera.bearing != -999f) {
                        if (camera.target != null || camera.bearing != -999f) {
                            userLocation.fixAngle = useNorthHeadingMode
                        }
                        // The fitter gets a clone, so it can change its copy without touching the
                        // original update, which is passed separately as the final target.
                        MapCameraFitter(this@KNMapControlManager).fitCameraAnimated(
                            cameraUpdate.clone(),
                            duration,
                            true,
                            withUserLocation,
                            cameraUpdate,
                            true,
                            useNorthHeadingMode
                        )
                        // A longer delayed refresh is scheduled after the fitted animation has
                        // been started.
                        onDelayedRenderUpdate(1920L)
                    }
                }
            },
            useNorthHeadingMode,
            canJump,
            48
        ).start()
    }

    /**
     * This variant animates from a separate fitting update toward cameraUpdate with no end
     * callback and the jump flag off, so it never triggers another refit.
     */
    internal fun animateCameraImpl(
        fittingUpdate: KNMapCameraUpdate,
        cameraUpdate: KNMapCameraUpdate,
        duration: Long,
        withUserLocation: Boolean,
        useNorthHeadingMode: Boolean
    ) {
        fittingUpdate.camera
        CameraAnimator.animate(
            cameraAnimator,
            fittingUpdate,
            cameraUpdate,
            withUserLocation,
            duration,
            null,
            null,
            useNorthHeadingMode,
            false,
            368
        ).start()
    }

    /**
     * The view's renderer takes precedence. The surface manager is consulted only when mapView is
     * null, and the result is null when both are absent.
     */
    internal fun activeRenderer(): MapRenderer? {
        val view = mapView
        return if (view != null) view.renderer else surfaceManager?.renderer ?: mapRenderer
    }

    /** The car surface draws on demand. */
    private fun setupCarMode() {
        surfaceManager?.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY)
    }

    /** The car host's gestures move the camera through the surface callback. */
    private fun setupCarCamera() {
        setupSurfaceCallback()
    }

    fun addCanvasItem(item: KNCarCanvas) {
        // Locking carCanvasMap makes attaching the render command and inserting the item one step
        // for other code that locks the same map. Items are keyed by hashCode, so a second item
        // with an equal hash replaces the first.
        activeRenderer()?.let { renderer ->
            synchronized(renderer.carCanvasMap as Any) {
                item.renderUpdateCommand = renderer.renderUpdateCommand
                renderer.carCanvasMap.put(item.hashCode(), item)
            }
        }
        // The renderer update request is issued even when no renderer was active and nothing was
        // added.
        onUpdateRenderer(160)
    }

    /**
     * The camera when the touch went down (setCameraOnDown copies the camera into it).
     */
    internal val cameraOnStartMotion: CameraState
        get() = pendingCameraState

    /**
     * The camera last applied; gestures change it in place and move to it.
     */
    internal val currentCamera: CameraState
        get() = camera

    /**
     * Does nothing without a surface manager. The callback and objectSelector are created only
     * when no callback exists yet, so repeated calls keep the first ones, but initMapView still
     * runs on every call.
     */
    fun setupSurfaceCallback() {
        surfaceManager?.let {
            if (it.surfaceCallback == null) {
                // The safe cast gives a null map view when mapView is not a KNMapView.
                objectSelector = KNObjectSelector(mapView as? KNMapView, this)
                it.surfaceCallback = object : SurfaceCallback {
                    // Screen position of the camera center from the previous gesture event; -1 on
                    // an axis means no event has been seen yet.
                    private val lastPoint = FloatPoint(-1f, -1f)
                    // Lets exactly one event be dropped after a jump; the next event goes through
                    // even if the jump remains.
                    private var skipNext = false
                    // Velocity divisor equal to 15% of the device's maximum fling velocity; a
                    // maximum of 8000 px/s gives 1200.
                    private val velocityUnit = ViewConfiguration.get(KNSDK.appContext).scaledMaximumFlingVelocity * 0.15f

                    override fun onClick(x: Float, y: Float) {
                        objectSelector?.handleTouch(x, y, TouchType.TOUCH_SINGLE_TAP)
                    }

                    override fun onFling(vX: Float, vY: Float) {
                        super.onFling(vX, vY)
                        activeRenderer()?.run {
                            val originX = cameraState.position.x
                            val originY = cameraState.position.y

                            // On the first event there is no previous point, so the camera's world
                            // position is the reference.
                            val fling1X = if (lastPoint.x == -1f) originX else lastPoint.x
                            val fling1Y = if (lastPoint.y == -1f) originY else lastPoint.y

                            // Overwrites lastPoint with the camera center's current screen
                            // position.
                            worldToScreenPoint(originX, originY, lastPoint)
                            // If the center moved more than 100 px on either axis since the last
                            // event, this event is dropped once.
                            if(( abs(lastPoint.x - fling1X) > 100f || abs(lastPoint.y - fling1Y) > 100f ) && !skipNext){
                                skipNext = true
                                return
                            }
                            skipNext = false
                            
                            val correctedV = velocityUnit

                            // Unsigned per-axis step size; vX = 2400 with a unit of 1200 gives 20.
                            val vDx = (abs( vX / correctedV ) * 10f)
                            val vDy = (abs( vY / correctedV ) * 10f)

                            // Takes the larger axis step and reduces it by the scroll friction;
                            // with friction 0.015, a step of 20 becomes 19.7.
                            val flingDelta = ((max(vDx, vDy) * (1f - ViewConfiguration.getScrollFriction())))

                            // Signed screen target, so the direction of the fling is kept here.
                            val fX = lastPoint.x + (( vX / correctedV ) * 10f)
                            val fY = lastPoint.y + (( vY / correctedV ) * 10f)
                            FloatPoint(0f, 0f).run {
                                // Both the start and target screen points are unprojected into
                                // world space, reusing one FloatPoint as the output buffer.
                                unprojectPoint(lastPoint.x, lastPoint.y, this, true)

                                val pointOrigin = FloatPoint(x, y)
                                unprojectPoint(fX, fY, this, true)

                                // World-space delta between the two unprojected points, scaled by
                                // flingDelta.
                                val t = FloatPoint((this.x-pointOrigin.x) * flingDelta, (this.y-pointOrigin.y) * flingDelta)

                                val dX = vDx * flingDelta
                                val dY = vDy * flingDelta

                                // The animated scroll is issued only when the shifted point stays
                                // strictly between 0 and 800000 on both axes; otherwise the fling
                                // is ignored.
                                if(lastPoint.x - vDx > 0f && lastPoint.x - vDx < 800000f &&
                                    lastPoint.y - vDy > 0f && lastPoint.y - vDy < 800000f
                                ){
                                    // Animates for 800 ms at the SDK fling frame rate.
                                    this@KNMapControlManager.setCameraForScroll(800L, KNSDK.FLING_FPS.toFloat(), t, FloatPoint(dX, dY), null, false)
                                }
                            }
                        }
                    }

                    override fun onScale(fX: Float, fY: Float, wX: Float) {
                        super.onScale(fX, fY, wX)
                        // Focus point and scale factor are passed straight to the camera with no
                        // jump filtering.
                        this@KNMapControlManager.setCameraForScale(fX, fY, wX, false)
                    }

                    override fun onScroll(dX: Float, dY: Float) {
                        super.onScroll(dX, dY)

                        activeRenderer()?.run {
                            val originX = cameraState.position.x
                            val originY = cameraState.position.y

                            val scroll1X = if (lastPoint.x == -1f) originX else lastPoint.x
                            val scroll1Y = if (lastPoint.y == -1f) originY else lastPoint.y

                            worldToScreenPoint(originX, originY, lastPoint)

                            // Same one-time drop of an event after a jump of more than 100 px,
                            // shared with onFling through lastPoint and skipNext.
                            if(( abs(lastPoint.x - scroll1X) > 100f || abs(lastPoint.y - scroll1Y) > 100f ) && !skipNext){
                                skipNext = true
                                return
                            }

                            skipNext = false

                            // The target is lastPoint minus the drag delta; lastPoint (500, 300)
                            // with dX = 20 and dY = -10 gives (480, 310), which is accepted
                            // because it lies inside the bounds.
                            if(lastPoint.x - dX > 0f && lastPoint.x - dX < 800000f &&
                                lastPoint.y - dY > 0f && lastPoint.y - dY < 800000f
                                ){
                                this@KNMapControlManager.setCameraForScroll(lastPoint, FloatPoint(lastPoint.x - dX, lastPoint.y - dY))
                            }
                        }
                    }

                    override fun onSurfaceAvailable(surfaceContainer: SurfaceContainer) {
                        super.onSurfaceAvailable(surfaceContainer)
                    }

                    override fun onSurfaceDestroyed(surfaceContainer: SurfaceContainer) {
                        super.onSurfaceDestroyed(surfaceContainer)
                    }

                    override fun onStableAreaChanged(stableArea: Rect) {
                        super.onStableAreaChanged(stableArea)
                    }
                }
            }
            // Runs even when a callback was already installed.
            initMapView()
        }
    }

    /**
     * 지도 카메라 변경값을 LiveData로 전달
     */
    internal fun changeMapCamera(camera: CameraState) {
        // postValue hands the value to the main thread, and values posted before it is dispatched
        // are merged so only the latest one is delivered.
        cameraLiveData.postValue(camera)
    }

    override fun colorGroupUpdate(themeId: Int, type: Int) {
        // Updates for any theme other than the current one are ignored.
        if (routeTheme.id != themeId) return
        activeRenderer()?.let {
            val routeController = it.routeController
            // A new scope on the Default dispatcher is created for each call, so the update runs
            // off the calling thread.
            CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("routeColorUpdate")) {
                // 그룹 갱신은 타입에 20을 더한 값으로 전달
                routeController.updateRouteColor(false, type + 20)
            }
        }
    }

    override fun colorUpdate(themeId: Int, type: Int, color: Int) {
        if (routeTheme.id != themeId) return
        // Runs synchronously, before the color update is launched.
        KNRouteColorToGLCode.typeToGlToCode(type, color, routeTheme)
        activeRenderer()?.let {
            val routeController = it.routeController
            CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("routeColorUpdate")) {
                routeController.updateRouteColor(false, type)
            }
        }
    }


    /**
     * Passed to the renderer's user-location update; does nothing when no renderer is active.
     */
    override fun cullPassedRoute(guideLocation: KNLocation, isAnimate: Boolean) {
        activeRenderer()?.updateUserLocation(guideLocation, isAnimate)
    }

    fun resetRenderMode() {
        // Prefers the map view and uses the surface manager only when there is no map view. Either
        // way the mode becomes render-when-dirty, and this object is registered as the renderer's
        // update command.
        mapView?.let { it.renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY } ?: surfaceManager?.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY)
        activeRenderer()?.renderUpdateCommand = this
    }

    internal fun disableLogView() {
        // A no-op unless the global log-view flag is enabled.
        if (!LogViewFlags.logViewEnabled) return
        renderer?.carCanvas?.setVisible(false)
    }

    internal fun enableLogView() {
        if (!LogViewFlags.logViewEnabled) return
        renderer?.carCanvas?.setVisible(true)
    }

    fun getCameraCenter(): FloatPoint {
        return FloatPoint(currentCamera.position.x, currentCamera.position.y)
    }

    fun getCameraOnStartMotion(): CameraState {
        return cameraOnStartMotion
    }

    fun getCurrentCamera(): CameraState {
        return currentCamera
    }

    fun getCanvasItem(): List<KNCarCanvas> {
        return activeRenderer()?.let {
            // The emptiness check happens before locking; the values are then copied under the
            // map's lock into a new list that callers can hold.
            if (it.carCanvasMap.isEmpty()) {
                emptyList<KNCarCanvas>()
            } else
                synchronized(it.carCanvasMap) {
                    it.carCanvasMap.values.toList()
                }
        } ?: kotlin.run {
            emptyList<KNCarCanvas>()
        }
    }

    override val circles: List<KNMapCircle>
        get() {
        // Returns an empty list when no renderer is active.
        return activeRenderer()?.circles ?: emptyList<KNMapCircle>()
    }

    fun getComparableRouteLink(): List<List<Long>>? {
        return routeIdGroups
    }

    internal fun getDebugGpsCircleMap(): Queue<KNMapCircle>? {
        return circleQueue
    }

    internal fun getDebugMatchedGpsCircleMap(): Queue<KNMapCircle>? {
        return debugMatchedGpsCircleMap
    }

    fun getDebugOverlayViewStatus(): Boolean {
        // Reports false when no renderer is active.
        val manager = activeRenderer() ?: return false

        return manager.debugEnabled.get()
    }

    fun getDisplayType(): KNDisplayType {
        // Defaults to the drive display type without a renderer.
        return activeRenderer()?.displayType ?: KNDisplayType.KNDisplayType_DRIVE
    }



    fun getKnMarkerEventListener(): KNMarkerEventListener? {
        return markerEventListener
    }

    internal fun getKnObjectSelector(): KNObjectSelector? {
        return objectSelector
    }

    internal val localDipUtils: DipConverter get() {
        // Uses the map view's converter first, then the surface manager's, and finally builds a
        // new one from context, which throws if context was never assigned.
        return mapView?.knDipUtils ?: surfaceManager?.dipConverter ?: DipConverter(context, false)
    }

    val mapCamera: MutableLiveData<CameraState> get() {
        return cameraLiveData
    }

    fun getMapCameraPitch(): Float {
        return activeRenderer()?.cameraState?.tilt ?: 0f
    }

    fun getMapCameraPitchMultiply(): Float {
        return activeRenderer()?.cameraState?.pitchMultiply ?: 0f
    }

    fun getMapCameraPosition(): FloatPoint {
        // Falls back to currentCamera, so this throws if there is no renderer and the camera was
        // never set.
        return activeRenderer()?.cameraState?.position ?: currentCamera.position
    }

    fun getMapCameraScale(): Float {
        // Defaults to a scale of 0.5 when no renderer is active.
        return activeRenderer()?.cameraState?.zoom ?: 0.5f
    }

    fun getMapCameraYaw(): Float {
        return activeRenderer()?.cameraState?.rotation ?: 0f
    }

    /**
     * Clamps each corner of the renderer's view bounds to the range 0..800000; a minimum corner of
     * (-50, 900000) becomes (0, 800000).
     */
    fun getMapDrawMbr(): MBR {
        val mapRenderer = activeRenderer()
        return if (mapRenderer != null) {
            val minPoint = IntPoint(
                mapRenderer.viewBounds.min.x, mapRenderer.viewBounds.min.y
            )
            if (minPoint.x < 0) {
                minPoint.x = 0
            } else if (minPoint.x > 800000) {
                minPoint.x = 800000
            }
            if (minPoint.y < 0) {
                minPoint.y = 0
            } else if (minPoint.y > 800000) {
                minPoint.y = 800000
            }
            val maxPoint = IntPoint(
                mapRenderer.viewBounds.max.x, mapRenderer.viewBounds.max.y
            )


            if (maxPoint.x < 0) {
                maxPoint.x = 0
            } else if (maxPoint.x > 800000) {
                maxPoint.x = 800000
            }
            if (maxPoint.y < 0) {
                maxPoint.y = 0
            } else if (maxPoint.y > 800000) {
                maxPoint.y = 800000
            }
            MBR(
                minPoint, maxPoint
            )
        } else {
            // Without a renderer, both corners are at the origin.
            MBR(
                IntPoint(0, 0), IntPoint(0, 0)
            )
        }
    }


    val isVisibleBuilding: Boolean
        get() = isRenderEnabled

    /**
     * Converts the screen centre back into map coordinates; for example, a 1080 by 1920 renderer
     * unprojects (540, 960). Without a renderer the result is (0, 0).
     */
    val mapToCenter: FloatPoint
        get() {
            onUpdateRenderer(120)
            val renderer = activeRenderer()
            if(renderer != null){
                onUpdateRenderer(60)
                val result = FloatPoint(0f, 0f)
                renderer.unprojectPoint(renderer.viewWidth / 2f, renderer.viewHeight / 2f, result, false)
                return result
            }
            return FloatPoint(0f, 0f)
        }

    /*
    *
    *   MapApi override Methods
    *
    * */

    override val markers: List<KNMapMarker>
        get() {
        return activeRenderer()?.markers ?: emptyList()
    }

    override fun isOverlappedWithScreenRect(screenRect: RectF, region: KNMapCoordinateRegion): Boolean {
        var isOverlapped = false

        // With no renderer the region is reported as not overlapping.
        val renderer = activeRenderer() ?: return isOverlapped

        isOverlapped = renderer.isRegionVisible(screenRect, region)

        return isOverlapped
    }

    override fun isOverlappedWithScreenPoint(screenPoint: FloatPoint, region: KNMapCoordinateRegion): Boolean {
        var isOverlapped = false

        val renderer = activeRenderer() ?: return isOverlapped

        isOverlapped = renderer.isOverlappedWithScreenPoint(screenPoint, region)

        return isOverlapped
    }

    override fun katecToScreen(katec: FloatPoint): FloatPoint {
        onUpdateRenderer(120)
        // The renderer fills the new point through unproject2 from the katec x and y; with no
        // renderer the caller gets (0, 0).
        return FloatPoint(0f, 0f).also { result ->
            activeRenderer()?.worldToScreenPoint(katec.x, katec.y, result)
            onUpdateRenderer(60)
        }
    }

    override fun getScreenRect(region: KNMapCoordinateRegion): RectF {
        val rect = RectF()
        // An empty RectF is returned when there is no renderer or no screen bound can be computed;
        // otherwise the bound is measured against viewRect at the current zoom.
        activeRenderer() ?: return rect
        val screenBound = region.getScreenBound2(viewRect, getZoom(), this)
        if(screenBound != null) {
            rect.set(screenBound.toRect())
        }

        return rect
    }

    override val polylines: List<KNMapPolyline>
        get() {
        // Polylines are collected from the renderer's groupCountMap, and polygons from its
        // groupIndexMap.
        return activeRenderer()?.let { it.collectGroundObjects<KNMapPolyline>(it.groupCountMap) } ?: emptyList()
    }

    override val polygons: List<KNMapPolygon>
        get() {
        return activeRenderer()?.let { it.collectGroundObjects<KNMapPolygon>(it.groupIndexMap) } ?: emptyList()
    }

    override val routes: List<KNRoute>
        get() {
        return activeRenderer()?.routes ?: emptyList()
    }

    override val segmentPolylines: List<KNMapSegmentPolyline>
        get() {
        return activeRenderer()?.let { it.collectGroundObjects<KNMapSegmentPolyline>(it.groupCountMap) } ?: emptyList()
    }

    override fun isRgArrowVisibleChange(themeId: Int, isRgArrowChange: Boolean) {
        // Theme events for any theme other than the current routeTheme are ignored.
        if(routeTheme.id != themeId) return
        setOnOffRouteArrow(isRgArrowChange)
    }

    override fun isRouteVisibleChange(themeId: Int, isRouteVisibleChange: Boolean) {
        if(routeTheme.id != themeId) return

        setOnOffRoute(isRouteVisibleChange)
    }

    internal val renderer: MapRenderer?
        get() = activeRenderer()

    val surfaceCallBack: SurfaceCallback?
        get() = surfaceManager?.surfaceCallback

    internal fun indoorRouteColorUpdate(type: Int){
        onUpdateRenderer(120)
        activeRenderer()?.let {
            // The controller is captured before launching, so the worker coroutine keeps using
            // this controller even if the active renderer changes. onUpdateRenderer(60) runs right
            // after the launch, without waiting for the colour update to finish.
            val routeController = it.routeController
            // The indoor route colours are recalculated off the calling thread.
            CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("routeColorUpdate")) {
                routeController.updateIndoorColor(true, type)
            }
        }
        onUpdateRenderer(60)
    }

    internal fun indoorRouteSizeUpdate(mainLine: Float = -1F, mainOutLine: Float = -1F, alterLine: Float = -1F, alterOutLine: Float = -1F){
        onUpdateRenderer(120)
        activeRenderer()?.let {
            it.updateRouteBounds(mainLine, mainOutLine, alterLine, alterOutLine, true)
        }
        onUpdateRenderer(60)
    }

    /**
     * Built fresh on every read. When the measured width or height is 0, as before layout, the
     * display size from knDipUtils is used instead; for example, a measured width of 0 gives
     * displayWidth. Without a map view, the renderer's size is used, then a new DipConverter's
     * display size.
     */
    internal val viewRect:RectF
        get(){
            val viewRect = RectF()
            if(mapView != null) {
                viewRect.left = 0f
                viewRect.right = if (View.MeasureSpec.getSize(mapView!!.measuredWidth) == 0) mapView!!.knDipUtils.displayWidth else View.MeasureSpec.getSize(mapView!!.measuredWidth).toFloat()
                viewRect.top = 0f
                viewRect.bottom = if (View.MeasureSpec.getSize(mapView!!.measuredHeight) == 0) mapView!!.knDipUtils.displayHeight else View.MeasureSpec.getSize(mapView!!.measuredHeight).toFloat()
            } else {
                viewRect.set(0f, 0f, activeRenderer()?.viewWidth ?: DipConverter(context, false).displayWidth, activeRenderer()?.viewHeight ?: DipConverter(context, false).displayHeight)
            }

            return viewRect
        }

    internal fun initMapView() {
        // Only a KNMapView is passed to the user location; any other KNBaseMapView subtype passes
        // null.
        userLocation.setMapView(if (mapView is KNMapView) mapView as KNMapView else null)
        userLocation.setControlManager(this)

        parkingLotProperties?.bindReceiver()

        activeRenderer()?.let { renderer ->
            renderer.userLocation = userLocation
            userLocation.let {
                // The user-location marker is registered under its id in both seal maps. Any
                // destination line is registered under its innerId in both ground object maps, and
                // that id becomes activeRouteId.
                renderer.activeMarkerId = it.id
                renderer.markerSeals?.put(it.id, it)
                renderer.markerSealSnapshot?.put(it.id, it)

                it.guideLine?.let { destLine ->
                    renderer.activeRouteId = destLine.innerId
                    renderer.groundObjectMap?.put(renderer.activeRouteId, destLine)
                    renderer.groundObjectMapAlt?.put(renderer.activeRouteId, destLine)
                }
            }

            renderer.failCheckReceiver = parkingLotProperties?.failCheckReceiver

            renderer.clickListener = renderCallback
            renderer.animationStopListener = this
            renderer.controlManagerListener = this
        }

        // A render update is scheduled 3500 ms after wiring, whether or not a renderer was
        // present.
        onDelayedRenderUpdate(3500L)
    }

    internal fun getMbrCheckCallBack(): OnKNMoveCameraListener {
        return moveCameraListener
    }


    /**
     * This is true only when a renderer exists and reports hasOverlay.
     */
    val traffic: Boolean
        get() = renderer?.hasOverlay ?: false

    val night: Boolean
        get() = renderer?.cameraMoving ?: false

    fun hideDebugOverlayView(){
        renderer?.debugEnabled?.set(false)
    }

    internal fun getPanningEndQue(): AtomicBoolean {
        return isMapBusy
    }

    internal fun isMultiWindowEnter(): AtomicBoolean? {
        return multiWindowEnter
    }

    internal fun getPriorityClickListener(): KNMapPriorityClickListener {
        return eventDispatcher
    }

    // While the camera is synchronised, its own thread reads the values stored as raw float bits.
    fun getTilt(): Float {
        return if (isCameraMoving && Thread.currentThread().name.contains("sync_camera_handler_thread")) {
            Float.fromBits(tiltBits.bits.get())
        } else tilt
    }

    /**
     * This follows the same thread rule as getTilt; other threads get the plain zoom field, which
     * starts at 0.
     */
    fun getZoom(): Float {
        return if (isCameraMoving && Thread.currentThread().name.contains("sync_camera_handler_thread")) {
            Float.fromBits(zoomBits.bits.get())
        } else zoom
    }

    /**
     * Moves the camera to the given update; updates with bounds are also fitted to the screen with an animation.
     */
    override fun moveCamera(cameraUpdate: KNMapCameraUpdate, withUserLocation: Boolean, useNorthHeadingMode: Boolean) {
        // Any running animation is stopped before the current camera values are read below to fill
        // in unspecified fields.
        cameraAnimator.stopAnimation()
        val camera = cameraUpdate.camera
        val useBounds = camera.rect != null || camera.region != null
        val cameraState = CameraState()
        // Out-of-range fields keep the current camera. A coordinate component of 0 or less, a zoom
        // of 0 or less, a bearing of exactly -999 and a negative tilt all fall back to current
        // values; for example, zoom 0 with a current zoom of 15 keeps 15. A negative anchor
        // component uses the stored anchor, which must then be non-null.
        cameraState.position = FloatPoint(if (camera.target.x > 0f) camera.target.x else coordinate.x, if (camera.target.y > 0f) camera.target.y else coordinate.y)
        cameraState.zoom = if (camera.zoom > 0f) camera.zoom else getZoom()
        cameraState.rotation = if (camera.bearing == -999.0f) bearing else camera.bearing
        cameraState.tilt = if (camera.tilt >= 0) camera.tilt else getTilt()
        val screenCenter = FloatPoint(if (camera.anchor.x >= 0) camera.anchor.x else anchor!!.x, if (camera.anchor.y >= 0) camera.anchor.y else anchor!!.y)

        if(camera.rect != null || camera.region != null){
            // The user location's fixed angle follows useNorthHeadingMode only for updates that
            // carry bounds.
            userLocation.fixAngle = useNorthHeadingMode
        }
        onUpdateRenderer(480)
        // Updates with bounds pass null instead of the update and false as the last flag, so the
        // bounds fitting further down drives the final camera. Plain updates pass the update
        // itself and true.
        moveToCamera(cameraState, false, null, moveCameraListener, 0L, withUserLocation, booleanArrayOf(), false, null, false, screenCenter, if(useBounds) null else cameraUpdate, cameraUpdate.clone(), useNorthHeadingMode, if (!useBounds) 1 else 0)
        onDelayedRenderUpdate(960L)

        if(camera.rect != null || camera.region != null){
            // The fitter animates a clone of the update to fit its bounds, and another render
            // update follows 2880 ms later.
            MapCameraFitter(this).fitCameraAnimated(cameraUpdate.clone(), 0L, false, withUserLocation, cameraUpdate, true, useNorthHeadingMode)
            onDelayedRenderUpdate(2880L)
        }
    }

    /**
     * This reports the private isTrafficMode flag, which starts false, rather than the renderer
     * overlay state used by traffic.
     */
    val isVisibleTraffic: Boolean
        get() = this.isTrafficMode

    var mapCenter = FloatPoint()

    var knMapView: KNBaseMapView?
        get() = mapView
        set(value) { mapView = value }

    /**
     * Merges the fitting request with the current camera: coordinate components and zoom are taken
     * only when greater than zero, tilt and anchor components only when zero or more, and bearing
     * unless it is -999. For example, a request coordinate of (0, 350.5) with a current coordinate
     * of (120, 200) gives (120, 350.5). The move is not animated, reports to moveCameraListener
     * and passes retryCnt 1. onUpdateRenderer(120) comes before the move, and a delayed render
     * update is posted 2880 ms later.
     */
    internal fun moveCameraImpl(fittingUpdate: KNMapCameraUpdate, cameraUpdate: KNMapCameraUpdate, withUserLocation: Boolean, useNorthHeadingMode: Boolean) {
        val camera = fittingUpdate.camera
        val targetCamera = CameraState()
        targetCamera.position = FloatPoint(if (camera.target.x > 0f) camera.target.x else coordinate.x,
            if (camera.target.y > 0f) camera.target.y else coordinate.y)
        targetCamera.zoom = if (camera.zoom > 0f) camera.zoom else zoom
        // -999f 는 방위각 미지정 값
        targetCamera.rotation = if (camera.bearing == -999.0f) bearing else camera.bearing
        targetCamera.tilt = if (camera.tilt >= 0f) camera.tilt else tilt
        val anchorPoint = FloatPoint(if (camera.anchor.x >= 0f) camera.anchor.x else anchor.x,
            if (camera.anchor.y >= 0f) camera.anchor.y else anchor.y)
        onUpdateRenderer(120)
        moveToCamera(targetCamera, false, null, moveCameraListener, 0L, withUserLocation,
            directMove = false, anchor = anchorPoint, fittingUpdate = fittingUpdate, cameraUpdate = cameraUpdate,
            useNorthHeadingMode = useNorthHeadingMode, retryCnt = 1)
        onDelayedRenderUpdate(2880L)
    }

    /**
     * Uses the same fill rules as moveCameraImpl, but first stops any running animation. It passes
     * the caller's listener, animation point and directMove flag, with no fitting update and no
     * renderer update calls around the move.
     */
    internal fun moveCameraLegacy(cameraUpdate: KNMapCameraUpdate, withUserLocation: Boolean, onKnMoveCameraListener: OnKNMoveCameraListener?,
                                  moveAnimationPoint: MoveAnimationPoint?, directMove: Boolean) {
        cameraAnimator.stop()
        val camera = cameraUpdate.camera
        val bounds = camera.rect
        val targetCamera = CameraState()
        targetCamera.position = FloatPoint(if (camera.target.x > 0f) camera.target.x else coordinate.x,
            if (camera.target.y > 0f) camera.target.y else coordinate.y)
        targetCamera.zoom = if (camera.zoom > 0f) camera.zoom else zoom
        targetCamera.rotation = if (camera.bearing == -999.0f) bearing else camera.bearing
        targetCamera.tilt = if (camera.tilt >= 0f) camera.tilt else tilt
        moveToCamera(targetCamera, false, null, onKnMoveCameraListener, 0L, withUserLocation,
            moveAnimationPoint = moveAnimationPoint, directMove = directMove,
            anchor = FloatPoint(if (camera.anchor.x >= 0f) camera.anchor.x else anchor.x,
                if (camera.anchor.y >= 0f) camera.anchor.y else anchor.y),
            fittingUpdate = null)
    }

    /**
     * 지정된 카메라 위치로 이동합니다.
     * main 또는 GLThread 에서 호출되면 코루틴으로 이동을 수행하고, 그 외 스레드에서는 바로 수행합니다.
     *
     * @param aCamera             지도가 이동할 카메라 상태입니다.
     * @param animate             이동할 때 애니메이션 여부입니다.
     * @param startListener       이동 시작 리스너입니다. null 이면 받지 않습니다.
     * @param moveListener        이동 리스너입니다. null 이면 받지 않습니다.
     * @param cameraUpdateTimeout 지도가 이동 후, 애니메이션 종료 시간을 지정합니다.
     * @param isCamState          카메라 상태와 관련된 지도 상태를 변경할 수 있는 매개변수 집합입니다.
     * @param keepState           카메라 이동 중 상태 유지 여부
     * @param retryCnt            카메라 이동 재시도 값
     */
    internal fun moveToCamera(
        aCamera: CameraState,
        animate: Boolean,
        startListener: OnKNMoveCameraListener?,
        moveListener: OnKNMoveCameraListener?,
        cameraUpdateTimeout: Long,
        withUserLocation: Boolean,
        isCamState: BooleanArray = booleanArrayOf(),
        keepState: Boolean = false,
        moveAnimationPoint: MoveAnimationPoint? = null,
        directMove: Boolean,
        anchor: FloatPoint = FloatPoint(-1f, -1f),
        fittingUpdate: KNMapCameraUpdate? = null,
        cameraUpdate: KNMapCameraUpdate? = null,
        useNorthHeadingMode: Boolean = false,
        retryCnt: Int = 0
    ) {
        // The check uses the thread's name. The main thread, or any thread whose name contains
        // GLThread, hands the work to a worker coroutine so it does not block. Any other thread
        // runs moveToCameraDirect synchronously and returns.
        if (Thread.currentThread().name != "main" && !Thread.currentThread().name.contains("GLThread")) {
            activatedCamera(aCamera, animate, startListener, moveListener, cameraUpdateTimeout, withUserLocation, isCamState,
                keepState, moveAnimationPoint, directMove, anchor, fittingUpdate, cameraUpdate, useNorthHeadingMode, retryCnt)
            return
        }
        // Each call builds a new scope, and launch returns at once, so the caller does not wait
        // for activatedCamera to finish.
        CoroutineScope(AppDispatchers.getDispatcher())
            .launch(CoroutineName("moveCamera_${animate}")) {
                activatedCamera(aCamera, animate, startListener, moveListener, cameraUpdateTimeout, withUserLocation, isCamState,
                    keepState, moveAnimationPoint, directMove, anchor, fittingUpdate, cameraUpdate, useNorthHeadingMode, retryCnt)
            }
    }

    override fun onAnimStop() {
        cameraAnimator.stop()
    }

    /**
     * True only when a renderer exists and its isReleased flag is false.
     */
    fun onAvailableRenderer(): Boolean {
        val renderer = activeRenderer()
        if (renderer != null) {
            return !renderer.isDestroyed.get()
        }
        return false
    }

    /**
     * Acts only for a KNMapView or a missing view, and only while the renderer reports isMoving;
     * the dispatch itself runs later on the main thread.
     */
    override fun onCancel(cameraUpdate: KNMapCameraUpdate?) {
        val mapView = knMapView
        if (mapView is KNMapView || mapView == null) {
            if (activeRenderer()?.isMoving?.get() == true) {
                Handler(Looper.getMainLooper()).post { notifyCameraAnimationCanceled(cameraUpdate) }
            }
        }
    }

    /**
     * Each call schedules its own post and none is removed, so repeated calls give repeated
     * delayed dispatches.
     */
    override fun onDelayedRenderUpdate(delayTime: Long) {
        Handler(Looper.getMainLooper()).postDelayed({ requestRenderUpdate() }, delayTime)
    }

    /**
     * Renderer 및 Surface 자원을 해제합니다.
     */
    fun onDestroy() {
        // An exception from any step ends teardown at that point and is not passed to the caller.
        try {
            // The listeners are detached before release, so the stopped animator has nothing to
            // call back into.
            this.cameraAnimator.also {
                it.stop()
                it.updateListener = null
                it.endListener = null
                it.isRunning = false
                it.release()
            }

            parkingLotProperties?.destroyInstance()
            mapName = ""
            val stylePublisher = KNSDK.knStylePublisher
            if (stylePublisher != null) {
                // Style observers are keyed by this object's hashCode(), the same key used to
                // remove it here.
                stylePublisher.observers.remove(hashCode())
            }

            activeRenderer()?.isDestroyed?.set(true)
            val mapView = knMapView
            if (mapView == null) {
                surfaceManager?.setRenderMode(0)
            } else {
                mapView.renderMode = 0
            }
            knMapView?.preserveEGLContextOnPause = false
            routeIdGroups?.clear()

            // Codes 0, 1 and 2 are the finishMove values that onMoveUpdate sends. Removing them
            // before quitSafely discards moves that are already queued.
            cameraSyncHandler?.removeMessages(0)
            cameraSyncHandler?.removeMessages(1)
            cameraSyncHandler?.removeMessages(2)
            cameraSyncHandler = null

            cameraSyncThread?.quitSafely()
            cameraSyncThread = null

            kpiLogger?.also {
                it.isRunning = false
                it.timer?.purge()
                it.timer?.cancel()
                it.timerTask?.cancel()
            }
            // With no renderer there is no reset callback, so the render-update thread is released
            // here.
            if (activeRenderer() == null) renderUpdateHandlerDestroy()
            // Without a map view, the surface manager's render thread is woken and awaited here.
            // With a view, the view's renderDestroy does that work.
            if (knMapView == null) {
                onUpdateRenderer(120)
                activeRenderer()?.resetState { _ ->
                    val manager = surfaceManager
                    if (manager != null) {
                        // The !! requires a render thread whenever a surface manager is set.
                        val renderThread = manager.renderThread!!
                        val lock = KNMapSurfaceManager.threadLock
                        synchronized(lock) {
                            // Clearing pauseRequested and notifying lets the render thread run on.
                            // The loop then re-checks exited and paused after every wakeup,
                            // holding the shared lock, until one of them is true.
                            renderThread.pauseRequested = false
                            (lock as java.lang.Object).notifyAll()
                            // 렌더 스레드가 종료되거나 멈출 때까지 대기
                            while (!renderThread.exited && !renderThread.paused) {
                                try {
                                    (KNMapSurfaceManager.threadLock as java.lang.Object).wait()
                                } catch (e: InterruptedException) {
                                    Thread.currentThread().interrupt()
                                }
                            }
                        }
                    }
                    surfaceManager?.renderer = null
                    renderUpdateHandlerDestroy()
                }
                // The onUpdateRenderer(120) and onUpdateRenderer(60) calls bracket the reset on
                // both branches.
                onUpdateRenderer(60)
            } else {
                onUpdateRenderer(120)
                activeRenderer()?.resetState { _ ->
                    knMapView?.renderDestroy()
                    renderUpdateHandlerDestroy()
                }
                onUpdateRenderer(60)
            }
        } catch (e: Exception) {
        }
    }

    internal fun onDisplayTypeImpl(displayType: KNDisplayType) {
        renderInChangeStyleImpl(displayType)
    }

    /**
     * The renderer's style is cleared first. It is redrawn through renderInChangeStyle only when
     * the completion receives a null error.
     */
    internal fun onLanguageType(langType: KNLanguageType) {
        activeRenderer()?.setHashData(null)
        val completion: (KNError?) -> Unit = { err ->
            if (err == null) {
                renderInChangeStyle(getDisplayType())
            }
        }
        // When the language is unchanged, the completion runs at once with the value of error()
        // instead of reloading.
        if (LanguageManager.languageType == langType) {
            completion(error())
        } else {
            if (LanguageManager.languageType != langType) {
                LanguageManager.languageType = langType
            }
            // The mesh cache is emptied, so the next frames load the meshes again in the new
            // language. The completion runs through LanguageUpdateCallback.
            com.brisavik.knsdk.display.MeshCacheStore.memoryCache.clear()
            LanguageUpdateCallback(completion)(null)
        }
    }

    /**
     * Uses the same view filter as onCancel but without the isMoving check, so every finish is
     * posted to the main thread.
     */
    override fun onMoveFinish(cameraUpdate: KNMapCameraUpdate?) {
        val mapView = knMapView
        if (mapView is KNMapView || mapView == null) {
            Handler(Looper.getMainLooper()).post { notifyCameraAnimationEnded(cameraUpdate) }
        }
    }

    /**
     * The message's what is finishMove. Its obj is the pair (syncCamera, cameraUpdateTarget) when
     * finishMove is 0, and only cameraUpdateTarget otherwise. With no handler the update is
     * discarded.
     */
    override fun onMoveUpdate(cameraUpdateTarget: KNMapCameraUpdate?, syncCamera: CameraState?, finishMove: Int) {
        val handler = cameraSyncHandler
        if (handler != null) {
            handler.sendMessage(Message.obtain(handler, finishMove,
                if (finishMove == 0) syncCamera to cameraUpdateTarget else cameraUpdateTarget))
        }
    }

    /**
     * 지도 Pause 행동 정의
     * @param isBackUp 렌더러 스타일 클리어 여부
     * @param color 클리어 색상
     */
    fun onPause(isBackUp: Boolean, color: String?) {
        // The pause flag is always set; the style is cleared only when isBackUp is true.
        onPauseState = true
        if (isBackUp) activeRenderer()?.setHashData(color)
    }

    fun onResume(point: FloatPoint) {
        activeRenderer()?.let {
            // runBlocking holds the calling thread until refresh completes, so stackWriteOut and
            // the flag reset run only after the renderer has refreshed.
            runBlocking { it.refresh() }
            stackWriteOut()
            onPauseState = false
        }
    }

    fun onUpdateMapSize(width: Int, height: Int) {
        // Zero or negative sizes are ignored. For example, width 0 with height 800 leaves both the
        // renderer and viewWidth/viewHeight at their previous values.
        if (width > 0 && height > 0 && activeRenderer() != null) {
            activeRenderer()?.let {
                it.viewWidth = width.toFloat()
                it.viewHeight = height.toFloat()
            }
            viewWidth = width.toFloat()
            viewHeight = height.toFloat()
        }
    }


    /**
     * @brief   renderer를 업데이트하도록 이 함수를 호출한다.
     * @param   delay : rander 연산을 반복해야하는 delay 시간
     */
    override fun onUpdateRenderer(delay: Int) {
        // Example: delay 30 with doubling on gives 60.
        val updateDelay = if (localDipUtils.doubleRenderDelay) {
            delay * 2
        } else {
            delay
        }
        this.lastUpdateDelay = updateDelay
        this.completeUpdate = false

        val handler = renderUpdateHandler
        // The branch tests the raw delay, not the doubled one. With doubling on, delay 40 still
        // takes the delayed path with 80 ms. Delay 240 instead sends message 0 at once, carrying
        // 240 / 60 = 4 (or 480 / 60 = 8 when doubled) as its obj.
        if (delay < 60) {
            handler?.sendEmptyMessageDelayed(
                0,
                updateDelay.toLong()
            )
        } else {
            handler?.sendMessageDelayed(
                Message.obtain(
                    handler,
                    0,
                    updateDelay / 60
                ),
                0
            )
        }
    }

    /**
     * @brief   카메라 Pitch를 변경한다.
     * @param   aRadian : 실제 각도값
     * @param   isAnimated : 애니메이션
     */
    internal fun pitchToRadianInPos(
        aRadian: Float,
        isAnimated: Boolean
    ) {

        // Pitch changes relative to the current value. Position, scale and rotation stay as they
        // are.
        moveToCamera(currentCamera.position.x,
            currentCamera.position.y,
            currentCamera.zoom,
            currentCamera.rotation,
            currentCamera.tilt + aRadian,
            isAnimated,
            useNorthHeadingMode = false
        )
    }

    /**
     * Runs the runnable on mainHandler's thread after delay milliseconds.
     */
    fun postDelayed(runnable: Runnable, delay: Long) {
        mainHandler.postDelayed(runnable, delay)
    }

    @Throws(FileNotFoundException::class)
    fun printGraph() {

        // Snapshots go to a SnapShot folder under the zip directory. mkdirs creates any missing
        // parent folders.
        val fpsLogDirectory =
            KNGetZipDir() + File.separator + "SnapShot"

        val file = File(fpsLogDirectory)

        if (!file.exists()) {
            file.mkdirs()
        }

        val renderer = activeRenderer()

        // Without an active renderer nothing is written, but the folder has still been created.
        if (renderer != null) {
            val bitmaps = MapRenderer.emptyGroundObjects()
            if (bitmaps != null) {
                for ((index, bitmap) in bitmaps.withIndex()) {
                    // The first bitmap is saved as memory_ and every later one as fps_, each
                    // followed by the current time in milliseconds. Two bitmaps written in the
                    // same millisecond would get the same name only if they share the prefix.
                    val fileName = (file.toString() + File.separator
                            + (if (index == 0) "memory" else "fps") + "_"
                            + System.currentTimeMillis() + ".png")
                    // Opening with append false replaces any existing file. use closes the stream
                    // even when compress throws. PNG is lossless, so the quality value 100 has no
                    // effect.
                    FileOutputStream(File(fileName).toString(), false).use { fos ->
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                    }
                }
            }
        }
    }

    //앱 내부에서 로그 추출 시 해당 루틴 사용해야 함.
    internal fun printLog(
        log: String,
        isAppend: Boolean,
        view: ControlCallback?
    ) {


        // Launches on the background dispatcher and returns at once, so the log is written after
        // this call returns.
        CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("printLog")) {
            debugLogLauncher(isAppend, this@KNMapControlManager, log)
        }
    }

    fun removeAllCanvasItem() {
        val renderer = activeRenderer()

        if (renderer != null) {
            // Locking on carCanvasMap keeps other holders of the same lock from seeing canvases
            // half removed. Each renderUpdateCommand is cleared before the map is emptied, so the
            // removed canvases no longer hold their commands.
            synchronized(renderer.carCanvasMap) {
                renderer.carCanvasMap.entries.forEach {
                    it.value.renderUpdateCommand = null
                }
                renderer.carCanvasMap.clear()
            }
        }

        // 240 takes the immediate-message branch of onUpdateRenderer. The request is sent even
        // when there is no renderer.
        onUpdateRenderer(240)
    }

    fun removeCanvasItem(item: KNCarCanvas) {
        val renderer = activeRenderer()

        if (renderer != null) {
            synchronized(renderer.carCanvasMap) {
                val carCanvasMap = renderer.carCanvasMap

                // Canvases are keyed by hashCode, so the item must hash the same as when it was
                // added. A missing key leaves carCanvas null, and remove then does nothing.
                val carCanvas = carCanvasMap[item.hashCode()]

                carCanvas?.renderUpdateCommand = null

                carCanvasMap.remove(item.hashCode())
            }
        }

        onUpdateRenderer(240)
    }

    override fun removeCircle(circle: KNMapCircle) {
        val renderer = activeRenderer()

        if (renderer != null) {
            renderer.removeGroundObject(circle, renderer.circleIds)
        }
    }

    override fun removeCirclesAll() {
        val renderer = activeRenderer()

        if (renderer != null) {
            renderer.removeGroundObjects<KNMapCircle>(renderer.circleIds)
        }
    }

    override fun removeIndoorRoutesAll() {
        // Locking on this manager serialises route clearing with removeRoutesAll. runBlocking
        // holds the calling thread until clearIndoorRoutes completes.
        synchronized(this@KNMapControlManager) {
            val renderer = activeRenderer()

            if (renderer != null) {
                runBlocking {
                    renderer.clearIndoorRoutes()
                }
            }
        }
    }

    override fun removeMarker(marker: KNMapMarker) {
        val renderer = activeRenderer()

        renderer?.removeMarker(marker)
    }

    @Throws(CloneNotSupportedException::class)
    override fun removeMarkersAll() {
        val renderer = activeRenderer()

        renderer?.removeMarkersAll()
    }

    override fun removePolygon(polygon: KNMapPolygon) {
        val renderer = activeRenderer()

        // Polygons are tracked in groupIndexMap. Plain and segment polylines are tracked in
        // groupCountMap.
        renderer?.removeGroundObject(polygon, renderer.groupIndexMap)
    }

    override fun removePolygonsAll() {
        val renderer = activeRenderer()

        renderer?.removeGroundObjects<KNMapPolygon>(renderer.groupIndexMap)
    }

    override fun removePolyline(polyline: KNMapPolyline) {
        val renderer = activeRenderer()

        renderer?.removeGroundObject(polyline, renderer.groupCountMap)
    }

    override fun removePolylinesAll() {
        val renderer = activeRenderer()

        // Passes the same groupCountMap that removeSegmentPolylinesAll passes.
        renderer?.removeGroundObjects<KNMapPolyline>(renderer.groupCountMap)
    }

    override fun removeRoutesAll() {
        synchronized(this@KNMapControlManager) {
            val renderer = activeRenderer()

            if (renderer != null) {
                runBlocking {
                    renderer.clearRoutes()
                }
            }
            // routeIdGroups is cleared even when there is no renderer, so the list of kept route
            // group ids is always empty after this call.
            routeIdGroups?.clear()

        }
    }

    override fun removeSegmentPolyline(segmentPolyline: KNMapSegmentPolyline) {
        val renderer = activeRenderer()

        renderer?.removeGroundObject(segmentPolyline, renderer.groupCountMap)
    }

    override fun removeSegmentPolylinesAll() {
        val renderer = activeRenderer()

        renderer?.removeGroundObjects<KNMapSegmentPolyline>(renderer.groupCountMap)
    }

    internal fun renderInChangeStyle(displayType: KNDisplayType) {
        val renderer = activeRenderer()

        renderer ?: return

        // Stops early when the map manager or its engine is absent, leaving the renderer's styles
        // unchanged.
        if (KNSDK.mapManager?.mapController == null) {
            return
        }

        //TODO: 모드 변경 시 로직 추가
        val styles = when (getDisplayType()) {
            KNDisplayType.KNDisplayType_SEARCH -> {
                // The !! throws if the chosen main style has not been loaded. The sub style may be
                // null.
                Pair(MapDownloadCache.searchStyle!!, MapDownloadCache.searchSubStyle)
            }

            else -> {
                Pair(MapDownloadCache.defaultStyle!!, MapDownloadCache.defaultSubStyle)
            }
        }
        renderer.mapStyle = styles.first
        renderer.programB = styles.second
        renderer.displayType = displayType

        // onPauseState is read when the queued task runs, not when it is posted. A pause in
        // between therefore skips the refresh.
        val completion: (KNError?) -> Unit = {
            if (!onPauseState) {
                runBlocking {
                    renderer.refresh()
                }
            }
        }
        // If the task queue is null, the styles are set but no refresh is queued.
        EngineContext.taskQueue?.post(CallbackTask(completion))
    }

    internal fun renderInChangeStyleImpl(displayType: KNDisplayType) {
        val mapRenderer = activeRenderer()

        if (mapRenderer == null || KNSDK.mapManager?.mapController == null) {
            return
        }

        // KNDisplayType_SEARCH selects the search style pair. Every other display type selects the
        // default pair.
        val styles = when (displayType) {
            KNDisplayType.KNDisplayType_SEARCH -> {
                Pair(MapDownloadCache.searchStyle!!, MapDownloadCache.searchSubStyle)
            }

            else -> {
                Pair(MapDownloadCache.defaultStyle!!, MapDownloadCache.defaultSubStyle)
            }
        }

        mapRenderer.mapStyle = styles.first
        mapRenderer.programB = styles.second
        mapRenderer.displayType = displayType

        val completion: (KNError?) -> Unit = {
            if (!onPauseState) {
                runBlocking {
                    mapRenderer.refresh()
                }
            }
        }
        EngineContext.taskQueue?.post(CallbackTask(completion))
    }

    internal fun rotateToCamera(
        screenSpacePivotX: Float,
        screenSpacePivotY: Float,
        aDegree: Float,
        isAnimated: Boolean
    ) {
        val cameraState = currentCamera
        // unprojectPoint writes the converted screen pivot into this object.
        // pivotPointInHeightmap keeps pointing at it after pivotPoint is reassigned below.
        var pivotPoint = FloatPoint()
        val pivotPointInHeightmap = pivotPoint
        activeRenderer()?.unprojectPoint(
            screenSpacePivotX,
            screenSpacePivotY,
            pivotPoint, false
        )

        // Trigonometry works in radians, but the camera rotation is raised by aDegree in degrees.
        val rotateRadian = Math.toRadians(aDegree.toDouble()).toFloat()

        pivotPoint = cameraState.position.minus(pivotPointInHeightmap)
        pivotPoint = FloatPoint(
            FloatPointMath.calculate(
                pivotPoint,
                sin(rotateRadian.toDouble()).toFloat(),
                pivotPoint.x * cos(rotateRadian.toDouble()).toFloat()
            ),
            pivotPoint.y *
                    cos(rotateRadian.toDouble())
                        .toFloat() - pivotPoint.x *
                    sin(rotateRadian.toDouble())
                        .toFloat()
        ).plus(pivotPointInHeightmap)
        // The camera position is set before moveToCamera, so cameraState.position.y in the call
        // already holds the rotated y.
        cameraState.position = pivotPoint
        moveToCamera(
            pivotPoint.x,
            cameraState.position.y,
            currentCamera.zoom,
            currentCamera.rotation + aDegree,
            currentCamera.tilt,
            isAnimated,
            useNorthHeadingMode = false
        )
    }


    override fun routeSizeUpdate(themeId: Int, isMain: Boolean) {
        // Width updates for any other theme are ignored.
        if (routeTheme.id != themeId) {
            return
        }

        // The main route passes its line and stroke widths in the first two slots and -1 in the
        // alternative-route slots. The alternative route does the reverse.
        if (isMain) {
            activeRenderer()?.updateRouteBounds(
                routeTheme.lineWidth,
                routeTheme.strokeWidth,
                -1F, -1F, needRedraw = false
            )
        } else { // 대안경로
            activeRenderer()?.updateRouteBounds(
                -1F, -1F,
                routeTheme.alterRouteInfo.lineWidth,
                routeTheme.alterRouteInfo.strokeWidth,
                needRedraw = false
            )
        }
    }

    /**
     * Returns the `FloatPoint` created on the next line unchanged when no renderer is active;
     * otherwise unprojects directly inside the view, or extrapolates outside it.
     */
    override fun screenToKatec(screen: FloatPoint): FloatPoint {
        val coordinate = FloatPoint()
        onUpdateRenderer(120)

        activeRenderer()?.run {
            val maxWidth = viewWidth
            val maxHeight = viewHeight
            val margin = 0.0f

            // Both ranges are inclusive, so a point exactly on the right or bottom edge (x ==
            // viewWidth) is still unprojected directly.
            if (screen.x in margin..maxWidth && screen.y in margin..maxHeight) {
                unprojectPoint(screen.x, screen.y, coordinate, false)
                onUpdateRenderer(60)
                return coordinate
            }

            // Points outside the view are extrapolated from whole view spans plus the remainder.
            val point = FloatPoint()
            val lastCoordinate = FloatPoint()
            // An axis inside the view is unprojected at the nearest in-view point.
            unprojectPoint(Math.min(Math.max(screen.x, margin), maxWidth), Math.min(Math.max(screen.y, margin), maxHeight), lastCoordinate, false)

            // For a point left of the view, `divideFactor` is negative; with viewWidth 1000 and x
            // = -2500, `toInt()` gives -2 and 2500 % 1000 = 500, so the result is two whole spans
            // left of the left edge plus the map distance between x = 0 and x = 500.
            if (screen.x < margin) {
                val divideFactor = screen.x / viewWidth
                val absX = abs(screen.x)
                unprojectPoint(viewWidth, screen.y, point, false)
                val widthX = point.x
                unprojectPoint(absX % viewWidth, screen.y, point, false)
                val absXPointX = point.x
                unprojectPoint(margin, screen.y, point, false)
                val screenBoundsX = point.x

                // `point` still holds the unprojection at x = 0, so `point.x` equals
                // `screenBoundsX` here; the whole-span count comes from the truncated
                // `divideFactor`, and the remainder comes from the modulo pixel.
                lastCoordinate.x = point.x + ((widthX - screenBoundsX) * divideFactor.toInt() + (screenBoundsX - absXPointX))
            }

            if (screen.y < margin) {
                val divideFactor = screen.y / viewHeight
                val absY = abs(screen.y)
                unprojectPoint(screen.x, viewHeight, point, false)
                val heightY = point.y
                unprojectPoint(screen.x, absY % viewHeight, point, false)
                val absYPointY = point.y
                unprojectPoint(screen.x, margin, point, false)
                val screenBoundsY = point.y

                lastCoordinate.y = point.y + ((heightY - screenBoundsY) * divideFactor.toInt() + (screenBoundsY - absYPointY))
            }

            // Mirror of the left case: for x = 2500 in a 1000-wide view, `divideFactor` truncates
            // to 2 and the remainder pixel is 500. The result is the left edge plus two full spans
            // plus the offset from x = 0 to x = 500, with the remainder added rather than
            // subtracted.
            if (screen.x > maxWidth) {
                val divideFactor = screen.x / viewWidth
                val absX = abs(screen.x)
                unprojectPoint(viewWidth, screen.y, point, false)
                val widthX = point.x
                unprojectPoint(absX % viewWidth, screen.y, point, false)
                val absXPointX = point.x
                unprojectPoint(margin, screen.y, point, false)
                val screenBoundsX = point.x

                lastCoordinate.x = point.x + ((widthX - screenBoundsX) * divideFactor.toInt() + (absXPointX - screenBoundsX))
            }

            // Same span-plus-remainder rule as the horizontal cases, applied to y with
            // `viewHeight`.
            if (screen.y > maxHeight) {
                val divideFactor = screen.y / viewHeight
                val absY = abs(screen.y)
                unprojectPoint(screen.x, viewHeight, point, false)
                val heightY = point.y
                unprojectPoint(screen.x, absY % viewHeight, point, false)
                val absYPointY = point.y
                unprojectPoint(screen.x, margin, point, false)
                val screenBoundsY = point.y

                lastCoordinate.y = point.y + ((heightY - screenBoundsY) * divideFactor.toInt() + (absYPointY - screenBoundsY))
            }

            coordinate.x = lastCoordinate.x
            coordinate.y = lastCoordinate.y
        }

        onUpdateRenderer(60)
        return coordinate
    }


    fun setAnchorX(anchorX: Float) {
        onUpdateRenderer(120)

        activeRenderer()?.run {
            // The renderer offset is clamped to [0.1, 0.9] (1.2 becomes 0.9), while `anchor.x`
            // below keeps the raw value. `glReady` is raised only when the clamped offset actually
            // changes.
            val offsetX = min(max(anchorX, 0.1f), 0.9f)
            if (anchorOffsetX != offsetX) {
                anchorOffsetX = offsetX
                glReady.set(true)
            }
        }

        anchor.x = anchorX

        onUpdateRenderer(120)
    }

    fun setAnchorY(anchorY: Float) {
        onUpdateRenderer(120)

        activeRenderer()?.run {
            // Same clamp and change test as `setAnchorX`, applied to the vertical offset.
            val offsetY = min(max(anchorY, 0.1f), 0.9f)
            if (anchorOffsetY != offsetY) {
                anchorOffsetY = offsetY
                glReady.set(true)
            }
        }

        anchor.y = anchorY

        onUpdateRenderer(120)
    }

    internal fun setBearing(value: Float) {
        bearing = value
    }

    /**
     * Zooms about the focus point. The level is divided by `scaleFactor`, and the center moves
     * toward the focus by (scaleFactor − 1) of their map distance. For example, center (0,0),
     * focus (100,0) and factor 1.5 give a delta of 50, so the new center is (50,0) and the level
     * is divided by 1.5.
     */
    internal fun setCameraForScale(focusX: Float, focusY: Float, scaleFactor: Float, isAnimated: Boolean) {
        val cameraState = getCurrentCamera()
        val deltaGoal = FloatPoint()

        activeRenderer()?.run {
            unprojectPoint(focusX, focusY, deltaGoal, false)
        }

        val distance = deltaGoal - cameraState.position
        val scale = scaleFactor - 1f
        val delta = FloatPoint(distance.x * scale, distance.y * scale)

        // These lines change the object returned by `getCurrentCamera()` directly instead of
        // building a new camera.
        cameraState.zoom /= scaleFactor
        cameraState.position = cameraState.position + delta

        onUpdateRenderer(120)
        moveToCamera(getCurrentCamera(), isAnimated, null, isUserGesture = true, isForceUpdate = false)
        onDelayedRenderUpdate(240L)
    }

    /**
     * The center is recomputed from the camera saved at motion start, not added up frame by frame.
     * If the map distance from `e1` to `e2` is (30,−10) and the start center was (500,500), the
     * new center is (470,510). A null `e1` is treated as screen point (0,0).
     */
    internal fun setCameraForScroll(e1: MotionEvent?, e2: MotionEvent) {
        val distanceCoordinate = FloatPoint()

        activeRenderer()?.run {
            unprojectPoint(e1?.x ?: 0f, e1?.y ?: 0f, distanceCoordinate, false)
            val startCoordinate = FloatPoint(distanceCoordinate.x, distanceCoordinate.y)
            unprojectPoint(e2.x, e2.y, distanceCoordinate, false)
            val distance = FloatPoint(distanceCoordinate.x - startCoordinate.x, distanceCoordinate.y - startCoordinate.y)
            getCurrentCamera().position.x = (getCameraOnStartMotion().position.x - distance.x)
            getCurrentCamera().position.y = (getCameraOnStartMotion().position.y - distance.y)

            onUpdateRenderer(120)
            moveToCamera(getCurrentCamera(), false, listener = null, isUserGesture = true, isForceUpdate = false)
            onDelayedRenderUpdate(240L)
        }
    }

    internal fun setCameraOnDown() {
        pendingCameraState.copyFrom(camera)
    }

    fun setComparableRouteLink(comparableRouteLink: List<List<Long>>?) {
        routeIdGroups = comparableRouteLink?.toMutableList()
    }


    internal fun setCoordinate(value: FloatPoint) {
        coordinate = value
    }

    internal fun setDebugGpsCircleMap(queue: Queue<KNMapCircle>?) {
        circleQueue = queue
    }


    internal fun setFlingEventDestCoordinate(value: FloatPoint) {
        flingEventDestCoordinate = value
    }

    /**
     * Returns at once when no renderer is active. Otherwise it marks the renderer force-paused,
     * switches to render-when-dirty on the map view (or through `surfaceManager` when there is no
     * view), and stores the pause color with every '#' removed, so "#FF0000" becomes "FF0000". Any
     * exception is swallowed.
     */
    fun setForcePauseView(color: String?, isDirty: Boolean = false) {
        activeRenderer() ?: return

        onUpdateRenderer(960)

        try {
            activeRenderer()?.renderPaused?.set(true)

            mapView?.run {
                renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
            } ?: run {
                surfaceManager?.getOrCreateRenderer(GLSurfaceView.RENDERMODE_WHEN_DIRTY)
            }

            activeRenderer()?.run {
                pauseColor = color?.let {
                    if (it.contains("#")) it.replace("#", "") else it
                }
            }

            onUpdateRenderer(480)
        } catch (e: Exception) {
        }
    }

    /**
     * Switches to continuous rendering and requests a frame only when `isDirty` is false; in both
     * cases the pause color and the force-paused flag are cleared afterwards. Exceptions are
     * swallowed, as in the pause path.
     */
    fun setForceResumeView(isDirty: Boolean = false) {
        activeRenderer() ?: return

        try {
            onUpdateRenderer(960)

            if (!isDirty) {
                mapView?.run {
                    setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY)
                    requestRender()
                } ?: run {
                    surfaceManager?.getOrCreateRenderer(GLSurfaceView.RENDERMODE_CONTINUOUSLY)
                    surfaceManager?.updateRenderer()
                }
            } else {
                onUpdateRenderer(960)
            }

            activeRenderer()?.pauseColor = null
            activeRenderer()?.renderPaused?.set(false)
            onUpdateRenderer(480)
        } catch (e: Exception) {
        }
    }

    /**
     * Works only in debug mode. A renderer line width of exactly 1.0 is changed to 0.35 the first
     * time. A null value clears `gpsMatched` but adds no circle.
     */
    fun setGpsMatched(value: KNGPSData?) {
        if (KN_DEBUG_MODE().not()) return
        if (activeRenderer()?.lineWidth == 1.0f) activeRenderer()?.lineWidth = 0.35f
        gpsMatched = value

        gpsMatched?.run {
            val circle = KNMapCircle(
                center = FloatPoint(pos.x.toFloat(), pos.y.toFloat()),
                strokeWidth = 3.0f,
                strokeColor = -16711936,
                strokeAlpha = 1.0f,
                zOrder = 15
            )

            // Trims before adding, so the queue tops out at 16: at size 16 one circle is polled
            // and removed from the map, then the new one brings it back to 16.
            if (debugMatchedGpsCircleMap!!.size > 15) {
                debugMatchedGpsCircleMap.poll()?.run {
                    removeCircle(this)
                }
            }

            debugMatchedGpsCircleMap?.add(circle)
            addCircle(circle)
        }
    }

    fun setGpsOrigin(value: KNGPSData?) {
        if (KN_DEBUG_MODE().not()) return
        if (activeRenderer()?.lineWidth == 1f) activeRenderer()?.lineWidth = 0.35f
        gpsOrigin = value

        gpsOrigin?.run {
            val circle = KNMapCircle(
                center = FloatPoint(pos.x.toFloat(), pos.y.toFloat()),
                strokeWidth = 3.0f,
                strokeColor = -65536,
                strokeAlpha = 1.0f,
                zOrder = 15
            )

            // Uses the externally supplied `circleQueue`. When it is null, the size counts as 0
            // and the circle is still added to the map but never tracked for removal.
            val queueSize = circleQueue?.size ?: 0
            if (queueSize > 15) {
                circleQueue?.poll()?.run {
                    removeCircle(this)
                }
            }
            circleQueue?.add(circle)
            addCircle(circle)
        }
    }

    internal fun setIndoorRoute(knRoute: KNRoute?) {
        onUpdateRenderer(120)

        if (knRoute == null) {
            activeRenderer()
        } else {
            // A single route is wrapped in a one-element list for `displayRoutes`.
            activeRenderer()?.displayRoutes(listOf(knRoute), { _, _, _ -> }, true)
        }
        onUpdateRenderer(60)
    }

    internal fun setIndoorRouteTheme(routeTheme: KNMapRouteTheme) {
        onUpdateRenderer(120)
        activeRenderer()?.run {
            routeController.indoorRouteTheme = routeTheme
        }
        onUpdateRenderer(60)
    }

    internal fun setIndoorRoutes(knRoute: List<KNRoute>?) {
        val mapView = this.mapView
        // Deferral applies only when paused and the view is not a `KNGlMapView`; a null route list
        // is dropped in both branches.
        val isPausedAndGLSurfaceView = onPauseState && mapView !is KNGlMapView

        if (isPausedAndGLSurfaceView) {
            if (knRoute != null) {
                commandQueue.add(ChannelRequest(257, knRoute, true))
            }
        } else {
            val renderer = activeRenderer()
            if (renderer != null && knRoute != null) {
                // Unlike the other indoor setters, this direct path calls `displayRoutes` without
                // the surrounding `onUpdateRenderer` calls.
                renderer.displayRoutes(knRoute, { _, _, _ -> }, true)
            }
        }
    }

    /**
     * This and the neighbouring indoor setters only flip a `routeController` flag, and do nothing
     * when no renderer is active.
     */
    internal fun setIndoorVisibleFullRoute(isVisibleFullRoute: Boolean) {
        onUpdateRenderer(120)
        activeRenderer()?.run {
            routeController.isVisibleFullRoute = isVisibleFullRoute
        }
        onUpdateRenderer(60)
    }

    internal fun setIndoorVisibleRgArrow(isVisibleRgArrow: Boolean) {
        onUpdateRenderer(120)
        activeRenderer()?.run {
            routeController.isVisibleRgArrow = isVisibleRgArrow
        }
        onUpdateRenderer(60)
    }

    internal fun setIndoorVisibleRoute(isVisibleRoute: Boolean) {
        onUpdateRenderer(120)
        activeRenderer()?.run {
            routeController.isVisibleRoute = isVisibleRoute
        }
        onUpdateRenderer(60)
    }



    fun setKnMarkerEventListener(value: KNMarkerEventListener?) {
        // An equal listener is ignored, so the view and renderer are not touched again. Otherwise
        // the view is kept in sync, and the internal `markerActionListener` is attached to the
        // renderer only while an external listener is set.
        if (markerEventListener == value) return
        markerEventListener = value

        if (mapView?.knMarkerEventListener != markerEventListener) mapView?.knMarkerEventListener = markerEventListener
        if (value != null) {
            activeRenderer()?.markerActionListener = markerActionListener
        } else {
            activeRenderer()?.markerActionListener = null
        }
    }

    internal fun setKnObjectSelector(objectSelector: KNObjectSelector?) {
        this.objectSelector = objectSelector
    }

    internal fun setPerspectiveScale(perspectiveScale: Float, force: Boolean) {
        activeRenderer()?.run {
            glReady.set(true)
        }
    }

    fun setNight(isNight: Boolean) {
        onUpdateRenderer(120)
        activeRenderer()?.isFlat = isNight
        onUpdateRenderer(60)
        // The renderer has already been switched above, so the new preset is marked dummy. The
        // mapTheme setter then only records it, keeping the current displayType, without calling
        // setNightImpl or writing mapView.
        mapTheme = KNMapThemePreset(isNight, (mapTheme as KNMapThemePreset).displayType).apply { isDummy = true }
    }

    internal fun setNightImpl(isNight: Boolean) {
        onUpdateRenderer(120)
        activeRenderer()?.isFlat = isNight
        onUpdateRenderer(120)
    }

    fun setOnKNMapOverlayObjectClickListener(onOverlayObjectClickListener: OnKNMapOverlayObjectClickListener) {
        onUpdateRenderer(120)
        activeRenderer()?.overlayClickListener = onOverlayObjectClickListener
        onUpdateRenderer(120)
    }

    fun setOnOffBuilding(isOnOffBuilding: Boolean) {
        onUpdateRenderer(120)
        activeRenderer()?.buildingsEnabled = isOnOffBuilding
        onUpdateRenderer(120)
    }

    fun setOnOffPoi(isOnOffPoi: Boolean) {
        onUpdateRenderer(120)
        activeRenderer()?.isTiltEnabled = isOnOffPoi
        onUpdateRenderer(120)
    }

    fun setOnOffRoute(isOnOffRoute: Boolean) {
        onUpdateRenderer(120)
        activeRenderer()?.routeController?.needsRebuild = isOnOffRoute
        // The flag is written back to a real theme so that it remembers the last visibility; a
        // dummy theme is left unchanged.
        if (!routeTheme.isDummy) {
            routeTheme.isVisibleRoute = isOnOffRoute
        }
        onUpdateRenderer(120)
    }

    fun setOnOffRouteArrow(isOnOffRouteArrow: Boolean) {
        // 120 * 4 gives 480 before the change, against 120 after it.
        onUpdateRenderer(120 * 4)
        activeRenderer()?.routeController?.mainEnabled = isOnOffRouteArrow
        if (!routeTheme.isDummy) {
            routeTheme.isVisibleRGArrow = isOnOffRouteArrow
        }
        onUpdateRenderer(120)
    }

    fun setScreenMask(pixelColor : Int, repeatTime : Long, isOnOffPoi : Boolean){
        activeRenderer()?.let { renderer ->
            val renderState = renderer.renderState
            // A render listener is installed only once, taken from the renderer's
            // renderUpdateCommand, and is reused on later calls.
            if (renderState.listener == null) {
                renderState.listener = activeRenderer()?.renderUpdateCommand
            }
            if (renderState.visible != isOnOffPoi) {
                renderState.visible = isOnOffPoi
            }

            // Each ARGB channel is scaled to 0..1. For example, 0x80FF0000 gives red 255/255 =
            // 1.0, green and blue 0.0, and alpha 128/255 ≈ 0.502.
            renderState.color = floatArrayOf(
                    Color.red(pixelColor) / 255.0f,
                    Color.green(pixelColor) / 255.0f,
                    Color.blue(pixelColor) / 255.0f,
                    Color.alpha(pixelColor) / 255.0f
            )

            renderState.apply {
                // The interval is chosen from the renderState's current repeatInterval. When that
                // is zero or below, it becomes -1.0. Otherwise a repeatTime of 500 gives 50.0.
                // repeatTimer then restarts from the new interval.
                repeatInterval = if (repeatInterval <= 0.0f) -1.0f else repeatTime.toFloat() / 10.0f
                repeatTimer = repeatInterval
                // 120 * 4 / 3 is integer arithmetic and gives 160.
                listener?.onUpdateRenderer(120 * 4 / 3)
            }
        }
    }

    fun setTestGpsLocation(isTestGpsLocation: Boolean) {
        onUpdateRenderer(120)
        activeRenderer()
        onUpdateRenderer(120 / 2)
    }

    fun setTestLandCombineType(testLandCombineType: Boolean) {
        onUpdateRenderer(120)
        activeRenderer()?.dirty = testLandCombineType
        onUpdateRenderer(120 / 2)
    }

    fun setTraffic(isOnOffTraffic: Boolean) {
        onUpdateRenderer(120)
        activeRenderer()?.hasOverlay = isOnOffTraffic
        onUpdateRenderer(120 / 2)
    }

    override fun setRoute(route: KNRoute) {
        // A single route is wrapped in a one-element list and goes through the same pause check as
        // setRoutes.
        setRoutes(arrayListOf(route))
    }

    override fun setRoutes(routes: List<KNRoute>) {
        // 일시정지 중이면 경로 요청을 큐에 보관한다
        if (onPauseState && mapView !is KNGlMapView) {
            commandQueue.add(ChannelRequest(1, routes, false))
        } else {
            // toList() gives the renderer a new list, so later changes to the caller's list do not
            // reach it.
            activeRenderer()?.setRoutes(routes.toList())
        }
    }
    internal var zoomValue = 0f

    fun setVisibleBuilding(value: Boolean) {
        // The flag is stored first, so the renderer and the map view get the same value; the
        // renderer step is skipped when none is active.
        isRenderEnabled = value
        val renderer = activeRenderer()
        if (renderer != null) {
            renderer.buildingsEnabled = isRenderEnabled
        }
        // The map view is written only when attached and holding a different value.
        if (!(mapView != null && isRenderEnabled == mapView!!.isVisibleBuilding) && mapView != null) {
            mapView!!.isVisibleBuilding = isRenderEnabled
        }
    }
    fun setVisibleTraffic(value: Boolean) {
        isTrafficMode = value
        val renderer = activeRenderer()
        if (renderer != null) {
            renderer.hasOverlay = isTrafficMode
        }
        // The map view is written only when attached and holding a different value.
        if (!(mapView != null &&
                    isTrafficMode == mapView!!.isVisibleTraffic) &&
            mapView != null
        ) {
            mapView!!.isVisibleTraffic = isTrafficMode
        }
    }
    override fun setZoomRange(min: Float, max: Float) {
        // A bound counts as changed only if it is positive and differs from the stored one; zero
        // or a negative value keeps the old bound.
        val ffFirst = min > 0.0f && min != zoomRange.first
        val ffSecond = max > 0.0f && max != zoomRange.second
        zoomRange =
            Pair(if (ffFirst) min else zoomRange.first, if (ffSecond) max else zoomRange.second)
        // Stored limits never go below 0.16 or above 9999; for example, setZoomRange(0.1f, 20000f)
        // stores (0.16, 9999) when both differ from the current bounds.
        zoomRange = Math.max(0.16f, zoomRange.first) to Math.min(9999.0f, zoomRange.second)
        // Reflects only the latest call: a call that changes neither bound turns it off, and
        // applyCameraMove then falls back to clampCameraZoom.
        zoomRangeChanged = ffFirst || ffSecond
    }
    fun showDebugOverlayView() {
        val currentRenderer = activeRenderer()
        // Does nothing when there is no active renderer.
        currentRenderer?.debugEnabled?.set(true)
    }

    /**
     * Requests a snapshot of the map; the result is delivered to [knMiniMapImageLoadListener].
     */
    fun snapView(knMiniMapImageLoadListener: KNMiniMapImageLoadListener) {
        // The renderer is asked to update once before snapshotPending and the listener are set and
        // once after, with the arguments 960 and 480.
        onUpdateRenderer(960)
        val currentRenderer = activeRenderer()
        currentRenderer?.captureRequested?.set(true)
        val snapshotListener = activeRenderer()
        // Each step asks activeRenderer again, so the flag and the listener go to whichever
        // renderer is active at that moment.
        snapshotListener?.miniMapLoadListener = knMiniMapImageLoadListener
        onUpdateRenderer(480)
    }

    internal fun stackWriteOut() {
        onPauseState = false
        while (!commandQueue.isEmpty()) {
            val command = commandQueue.poll()
            // Null commands and commands of type 2 are discarded. A value of false goes to
            // setRoutes; any other value, including true, null or a non-Boolean, goes to
            // setIndoorRoutes.
            if (command != null && command.type != 2) {
                if ((command.rangeMap as? Boolean) == false) {
                    setRoutes(command.routes)
                    continue
                }
                setIndoorRoutes(command.routes)
            }
        }
    }

    /**
     * Starts KPI logging for the given transaction.
     */
    fun startKpiLogging(
        mapViewId: String,
        startLogging: Boolean,
        loggingInterval: Long,
        aTransId: String,
        aStartName: String,
        aGoalName: String
    ) {
        // Nothing is logged while no renderer exists.
        if (renderer == null) return
        // The logger is created once; later calls reuse it and ignore their mapViewId,
        // startLogging and loggingInterval.
        if (kpiLogger == null) {
            kpiLogger = KpiLogger(mapViewId, startLogging, loggingInterval)
        }
        val logger = kpiLogger ?: return
        if (!logger.enabled) return
        if (logger.logger != null) {
            val key = logger.key
            val records = KpiRecorder.records
            // A record already stored under the logger's key is reused and its trans id, calendar,
            // start and goal names are overwritten. A new Record(0) also gets the one-time
            // snapshot below and is then stored.
            val record = if (records.containsKey(key)) records[key] else KpiRecorder.Record(0)
            if (record != null) {
                record.transId = aTransId
                record.calendar = Calendar.getInstance(Locale.getDefault())
                record.startName = aStartName
                record.goalName = aGoalName
                if (!records.containsKey(key)) {
                    record.startTime = TimeProvider.currentTime()
                    // Passing a null receiver returns the sticky battery broadcast without
                    // registering anything.
                    val batteryStatus: Intent? = KNSDK.appContext.registerReceiver(null, IntentFilter("android.intent.action.BATTERY_CHANGED"))
                    // The level is divided by the scale; for example, 45 of 90 gives 0.5, and a
                    // missing intent gives 100/100 = 1.0.
                    val level = (batteryStatus?.getIntExtra("level", -1) ?: 100).toFloat() / (batteryStatus?.getIntExtra("scale", -1) ?: 100)
                    record.batteryLevel = level
                    record.cpuInfo = KpiRecorder.readCpuInfo(record)
                    record.memInfo = KpiRecorder.readMemInfo(record)
                    record.netInfo = KpiRecorder.readNetInfo(record)
                    record.deviceInfo = KpiRecorder.readDeviceInfo()
                    records[key] = record
                }
            }
        }
        // A new timer task replaces any still pending one and is scheduled after logger.delay
        // whenever the logger is enabled, whether or not a record was written.
        val timer = logger.timer
        if (timer != null) {
            logger.timerTask?.cancel()
            logger.timerTask = logger.newTimerTask()
            timer.schedule(logger.timerTask, logger.delay)
        }
    }

    fun storeKpiLog() {
        val renderer = renderer ?: return
        val logger = kpiLogger ?: return
        val currentState = renderer.animationState
        // Nothing is written unless the logger is enabled and has an inner logger.
        if (!logger.enabled || logger.logger == null) return
        val keyString = logger.key
        val fps = currentState.getFps()
        // A non-positive fps is recorded as 0.
        val averageFps = if (fps <= 0.0f) 0.0f else fps
        val badFrameCount = currentState.badFrameCount
        // The key, fps and bad-frame count are read first; the file write then runs on the
        // AppDispatchers dispatcher instead of the calling thread.
        CoroutineScope(AppDispatchers.getDispatcher()).launch(CoroutineName("writeLogFile")) {
            KpiLogWriter.write(keyString, averageFps, badFrameCount, currentState)
        }.start()
    }

    /**
     * Walks consecutive route points as segments, feeds each segment with (x, y) to
     * NearestPointFinder and returns the first nearest point the finder marks as found. It returns
     * a point, not a distance, and returns (0, 0) when the route has no geometry or no segment
     * matches.
     */
    fun targetToRouteDistance(x: Float, y: Float, knroute: KNRoute): FloatPoint {
        val finder = NearestPointFinder()
        val point = FloatPoint(0.0f, 0.0f)
        val pts = knroute.routeGeometry?.polyline?.points ?: return point
        var size = 0
        for (cursor in pts) {
            // For the point at index size, next is the following index; while that index exists,
            // the segment is pts[size] to pts[next].
            val next = size + 1
            if (next < pts.size) {
                finder.update(x, y, cursor.x, cursor.y, pts[next].x, pts[next].y)
                if (finder.found == 1) {
                    return FloatPoint(finder.nearest.x.toFloat(), finder.nearest.y.toFloat())
                }
            } else if (--size > 0) {
                finder.update(x, y, pts[size].x, pts[size].y, cursor.x, cursor.y)
                if (finder.found == 1) {
                    return FloatPoint(finder.nearest.x.toFloat(), finder.nearest.y.toFloat())
                }
            }
            size = next
        }
        return point
    }

    /**
     * 가능한 zoom 값 범위안에 들어오도록 zoom value를 수정한다.
     */
    fun clampCameraZoom(cameraState: CameraState) {
        // The zoom is left unchanged when there is no map manager or map session.
        val mapManager = KNSDK.mapManager
        if (mapManager == null || mapManager.mapController == null) return
        // The bounds run from the last level's minZoom to the first level's maxZoom. Missing level
        // data, or level data with no levels, gives 0.16 to 2000.
        val ff =
            if (MapSession.levelData == null || MapSession.levelData!!.hasLevels()) {
                val ld = MapSession.levelData
                if (ld != null) Pair(ld.levels[ld.levels.size - 1].minScale, ld.levels[0].maxScale)
                else Pair(0.16f, 2000.0f)
            } else {
                Pair(0.16f, 2000.0f)
            }
        // Outside GL the zoom is clamped into the level bounds; for example, with bounds (0.16,
        // 2000), a zoom of 0.05 becomes 0.16 and a zoom of 3000 becomes 2000.
        if (!(mapView != null && mapView is KNGlMapView) && !localDipUtils.isGlEnabled) {
            cameraState.zoom =
                Math.min(ff.second, Math.max(ff.first, Math.max(0.16f, cameraState.zoom)))
        } else {
            // The GL branch takes its upper bound from maxZoomValue, not from the level data;
            // it is raised to 9999 only when it equals 5000 on a KNGlMapView.
            var max = maxZoomValue
            if (max == 5000f && mapView is KNGlMapView) {
                max = 9999.0f
            }
            cameraState.zoom = Math.min(max, Math.max(ff.first, Math.max(0.16f, cameraState.zoom)))
        }
    }

    /** A gesture's camera: moved at once as a user gesture, or animated. */
    internal fun moveToCamera(camera: CameraState, isAnimated: Boolean, listener: OnKNMoveCameraListener?, isUserGesture: Boolean, isForceUpdate: Boolean) {
        moveToCamera(camera, isAnimated, null, listener, 0L, false, directMove = isForceUpdate, anchor = FloatPoint(-1f, -1f),
            fittingUpdate = null, useNorthHeadingMode = isUserGesture)
    }

    private fun applyCameraMove(
        cameraState: CameraState,
        point: FloatPoint,
        renderer: MapRenderer,
        isAnimate: Boolean,
        isFling: Boolean,
        isDirectMove: Boolean,
        animTime: Long,
        animationFlags: BooleanArray,
        onMoveListener: OnKNMoveCameraListener?,
        onFinishListener: OnKNMoveCameraListener?,
        useNorthHeadingMode: Boolean,
        isUserGesture: Boolean,
        update: KNMapCameraUpdate?,
        moveMode: Int
    ) {
        synchronized(camera) {
            // Clamping works on the shared copy; syncCamera then receives the clamped camera and
            // the caller's point.
            camera.copyFrom(cameraState)
            changeMapCamera(camera)
            clampCoordinate(camera)
            // After setZoomRange has changed a bound, the user limits replace the level-based zoom
            // bounds.
            if (zoomRangeChanged) {
                clampZoomToRange(camera)
            } else {
                clampCameraZoom(camera)
            }
            // Tilt is kept within 0 to 50; for example, 65 becomes 50 and -5 becomes 0.
            camera.tilt = Math.min(50.0f, Math.max(0.0f, camera.tilt))
            syncCamera(camera, point)

            // Resolve visible tiles for the new camera state.
            val cameraTileInfo = renderer.resolveLevels(camera)

            // The renderer receives the clamped camera together with the tiles computed for it,
            // and all flags and listeners pass through unchanged.
            renderer.moveCamera(
                camera,
                cameraTileInfo,
                isAnimate,
                isFling,
                isDirectMove,
                animTime,
                animationFlags,
                onMoveListener,
                onFinishListener,
                useNorthHeadingMode,
                point,
                isUserGesture,
                update,
                moveMode
            )
        }
    }

    internal fun moveToCamera(
        mapPositionX: Float = -1.0f,
        mapPositionY: Float = -1.0f,
        scale: Float = -1.0f,
        yawDegree: Float = -1.0f,
        pitchDegree: Float = -1.0f,
        isAnimate: Boolean = true,
        animTime: Long = 0L,
        onKnMoveCameraListener: OnKNMoveCameraListener? = null,
        isFling: Boolean = false,
        onMoveAnimationPoint: MoveAnimationPoint? = null,
        isDirectMove: Boolean = false,
        useNorthHeadingMode: Boolean
    ) {
        if (activeRenderer() == null) return
        // A position of zero or less falls back to coordinate and a zoom needs to be positive,
        // while a tilt of 0 is accepted. The bearing falls back only on exactly -1, so other
        // negative bearings pass through.
        val x = if (mapPositionX <= 0.0f) coordinate.x else mapPositionX
        val y = if (mapPositionY <= 0.0f) coordinate.y else mapPositionY
        val z = if (scale > 0.0f) scale else getZoom()
        val tilt = if (pitchDegree >= 0.0f) pitchDegree else getTilt()
        val builder = KNMapCameraUpdate.Creator
        val update = builder.targetTo(FloatPoint(x, y))
            .zoomTo(z)
            .tiltTo(tilt)
            .bearingTo(if (yawDegree == -1.0f) bearing else yawDegree)
        // The animated path ignores onKnMoveCameraListener, isFling and isDirectMove.
        // cameraAnimator must already be set, or the !! throws.
        if (isAnimate) {
            cameraAnimator!!.animate(
                update,
                null,
                false,
                animTime,
                onMoveAnimationPoint,
                null
            )
                .start()
        } else {
            // The non-animated path hands the built update and the listener to moveCameraLegacy.
            moveCameraLegacy(
                update,
                false,
                onKnMoveCameraListener,
                onMoveAnimationPoint,
                isDirectMove
            )
        }
    }

    fun addCanvasItem(item: List<KNCarCanvas>) {
        val renderer = activeRenderer()
        if (renderer != null) {
            // carCanvasMap is locked while items are added; keys are hash codes, so adding the
            // same item again replaces its entry.
            synchronized(renderer.carCanvasMap) {
                for (canvas in item) {
                    // Each canvas gets the renderer's update command before it is stored.
                    canvas.renderUpdateCommand = renderer.renderUpdateCommand
                    renderer.carCanvasMap.put(canvas.hashCode(), canvas)
                }
            }
        }
        // An update is requested even when no renderer is active.
        onUpdateRenderer(160)
    }

    fun removeCanvasItem(item: List<KNCarCanvas>) {
        // Each item is passed, in list order, to the single-item removeCanvasItem.
        val iterator: Iterator<KNCarCanvas> = item.iterator()
        while (iterator.hasNext()) {
            removeCanvasItem(iterator.next())
        }
    }

    var cameraListener: CameraMbrListener? = null

    internal fun setCameraForScroll(startPoint: FloatPoint, endPoint: FloatPoint) {
        // Map-space offset between two screen points
        fun move(renderer: MapRenderer, from: FloatPoint, to: FloatPoint): FloatPoint {
            val originPoint = FloatPoint(0f, 0f)
            renderer.unprojectPoint(from.x, from.y, originPoint, allowNegative = true)
            // originPoint is reused as the output buffer, so its value is copied out here before
            // the second unprojection overwrites it.
            val prevDestPoint = FloatPoint(originPoint.x, originPoint.y)

            renderer.unprojectPoint(to.x, to.y, originPoint, allowNegative = true)
            val destPoint = FloatPoint(originPoint.x, originPoint.y)
            return FloatPoint(destPoint.x - prevDestPoint.x, destPoint.y - prevDestPoint.y)
        }

        activeRenderer()?.let { renderer ->
            val scroll = move(renderer, startPoint, endPoint)
            // The offset is subtracted, so the camera moves opposite to the drag in map space. For
            // example, an offset of (3, -2) moves a center at (10, 10) to (7, 12). currentCamera
            // is changed in place, and moveToCamera then receives that same object.
            currentCamera.position.let {
                it.x -= scroll.x
                it.y -= scroll.y
            }

            onUpdateRenderer(120)

            moveToCamera(
                currentCamera,
                isAnimated = false,
                listener = null,
                isUserGesture = true,
                isForceUpdate = false
            )

            onDelayedRenderUpdate(240L)
        }
    }

    // Keeps the camera scale inside the zoom range that applies to the current map view
    fun clampZoomToRange(camera: CameraState) {
        KNSDK.mapManager?.mapController ?: return
        // The explicit zoomRange applies for a KNGlMapView, when custom scale is enabled, or after
        // the range was changed; in every other case the limits come from the level data.
        if ((mapView is KNGlMapView) || localDipUtils.isCustomScaleEnabled || zoomRangeChanged) {
            // For a KNGlMapView, an upper bound left at 5000 becomes 9999 and a lower bound left
            // at 0.1 becomes 0.16. Any other bound, or any other view, keeps the value as given.
            val maxZoom = if (zoomRange.second != 5000f) {
                zoomRange.second
            } else {
                if (mapView is KNGlMapView) {
                    9999f
                } else {
                    zoomRange.second
                }
            }

            val minZoom = if (zoomRange.first != 0.1f) {
                zoomRange.first
            } else {
                if (mapView is KNGlMapView) {
                    0.16f
                } else {
                    zoomRange.first
                }
            }

            val scale = camera.zoom
            // Clamping example: with a range of 0.16 to 9999, a scale of 0.05 becomes 0.16 and
            // 12000 becomes 9999.
            camera.zoom = if (scale <= maxZoom) {
                if (scale >= minZoom) scale else minZoom
            } else {
                maxZoom
            }
        } else {
            val levelData = MapSession.levelData
            val zoomRangeToApply =
                (if (levelData?.isLoaded() == false) 0.16f to 2000f else levelData?.let {
                    val minZoom = it.levels[it.levels.size - 1].minScale
                    val maxZoom = it.levels[0].maxScale
                    minZoom to maxZoom
                }) ?: (0.16f to 2000f)

            // The inner maxOf keeps 0.16 as a floor even when the level range allows less. For
            // example, with levels spanning 0.2 to 1500, a scale of 0.1 becomes 0.2.
            camera.zoom = minOf(
                zoomRangeToApply.second,
                maxOf(zoomRangeToApply.first, maxOf(0.16f, camera.zoom))
            )
        }
    }

    fun scheduleThemeUpdate() {
        // True only when all five states differ from READY; a null eventData or null states leaves
        // it false.
        val shouldUpdate = eventData?.states?.run {
            markerState != EventData.StateType.READY &&
                    userLocationState != EventData.StateType.READY &&
                    poiState != EventData.StateType.READY &&
                    routeState != EventData.StateType.READY &&
                    touchState != EventData.StateType.READY
        } ?: false
        if (shouldUpdate) {
            // onEventDataProcessed runs later on the main thread, not within this call.
            Handler(Looper.getMainLooper()).post {
                updateThemeState()
            }
        }
    }

    internal fun setCameraForScale(
        detector: ScaleGestureDetector,
        scroll: FloatPoint,
        isAnimated: Boolean
    ) {
        // camera is the shared currentCamera object, so calculate changes it in place and the
        // later moveToCamera call receives the same instance.
        val camera = currentCamera

        fun calculate(): CameraState {
            val activeRenderer = activeRenderer()

            val rc = FloatPoint()
            activeRenderer?.unprojectPoint(detector.focusX, detector.focusY, rc, false)
            val g = rc

            // With panning on zoom, the center is shifted by the difference between where the
            // focus maps now and where it mapped before the gesture's scroll offset. This makes
            // the map follow the fingers as they move.
            if (mapView?.isPanningEnabledOnZoom() == true) {
                val prevRc = FloatPoint()
                activeRenderer?.unprojectPoint(
                    detector.focusX - scroll.x,
                    detector.focusY - scroll.y,
                    prevRc, false
                )
                val prevG = prevRc
                camera.position = camera.position - (g - prevG)
            }

            // Move the center so that the focus point stays fixed while scaling
            val d = g - camera.position
            // For scaleFactor 1.25, f is 0.25, so the center moves a quarter of the way toward the
            // focus and a scale of 5 becomes 4.
            val f = detector.scaleFactor - 1f
            camera.position = camera.position + FloatPoint(f * d.x, f * d.y)
            camera.zoom = camera.zoom / detector.scaleFactor

            return camera
        }

        calculate()
        onUpdateRenderer(120)

        moveToCamera(
            currentCamera,
            isAnimated = isAnimated,
            listener = null,
            isUserGesture = true,
            isForceUpdate = false
        )

        onDelayedRenderUpdate(240L)
    }

    internal fun setCameraForScroll(
        animTime: Long,
        frameRate: Float,
        prev: FloatPoint,
        densityScreen: FloatPoint,
        gestureListener: CameraScrollListener?,
        useNorthHeadingMode: Boolean
    ) {
        activeRenderer()?.let { mapRenderer ->
            mapRenderer.isRenderPending.set(false)
            mapRenderer.renderCount = 0
            cameraAnimator.stopAnimation()
            cameraAnimator.cameraInertiaListener = null
            cameraAnimator.cameraAnimationMoveListener = null
            cameraAnimator.isInertiaAnimating = false
            flingEventDestCoordinate = FloatPoint()
            // The launched job is kept in the renderer's scrollJob, replacing the reference to any
            // earlier job, and it runs on the computation dispatcher.
            mapRenderer.scrollJob =
                CoroutineScope(CoroutineDispatchers.computation()).launch(CoroutineName("setCameraForScroll")) {
                    runFlingAnimation(
                        prev,
                        frameRate,
                        animTime,
                        mapRenderer,
                        gestureListener,
                        this@KNMapControlManager,
                        useNorthHeadingMode
                    )
                }
        }
    }

    private fun notifyCameraAnimationEnded(update: KNMapCameraUpdate?) {
        // The listener receives the view only when it is a KNMapView; any other view is passed as
        // null.
        mapViewEventListener?.onCameraAnimationEnded(mapView as? KNMapView, update)
    }

    private fun requestRenderUpdate() {
        onUpdateRenderer(960)
    }

    private fun notifyCameraAnimationChanging(update: KNMapCameraUpdate?) {
        mapViewEventListener?.onCameraAnimationChanging(mapView as? KNMapView, update)
    }

  private var knAnimateCamera: CameraAnimator
    get() = cameraAnimator
    set(value) { cameraAnimator = value }

  /**
   * The priority dispatcher the hit listeners report to (eventDispatcher).
   */
  private val priorityClickListener: KNMapPriorityClickListener get() = eventDispatcher

  constructor(context: Context, surfaceManager: KNMapSurfaceManager,
                          width: Float, height: Float, isCarApp: Boolean) {

    this.context = context
    this.surfaceManager = surfaceManager

    // Car setup runs before `surfaceManager.initialize`. With car canvas support, a hidden 250×250
    // canvas is added, and the text paint is sized at 15 scaled by the local density.
    if (isCarApp) {
      setupCarMode()
      setupCarCamera()

      if (CarCanvasSupport.isEnabled()) {
        surfaceManager.currentRenderer()?.let { renderer ->
          renderer.addCanvas(KNCarCanvas(250, 250, true).apply { setVisible(false) })
        }
        surfaceManager.currentRenderer()?.let {
          it.setTextPaint(Paint().apply {
            typeface = Typeface.SERIF
            textSize = localDipUtils.scale * 15
            color = Color.WHITE
            isAntiAlias = true
          })
        }
      }
    }

    // These replace the -1 defaults. Until this point, the view size is unset.
    viewWidth = width
    viewHeight = height

    // Registration uses `hashCode()` as the key, the same value used in both handler thread names.
    // The render observer is added only if a renderer is already active.
    surfaceManager.initialize(context, isCarApp)
    KNSDK.knStylePublisher?.addStyleObserver(this, hashCode())
    activeRenderer()?.addRenderObserver(this)
  }
    constructor(
    context: Context,
    renderer: MapRenderer,
    width: Float,
    height: Float,
    isSubView: Boolean = false,
) {
        this.context = context
        this.mapRenderer = renderer
        viewWidth = width
        viewHeight = height
    }

    /**
     * Copies each camera component from targetCamera into this manager and the attached view. A
     * component is written when the local value differs from the target or the view differs from
     * the local value, and only if the target passes that component's range check. For example, a
     * target zoom of 0 leaves both zoom values unchanged.
     */
    fun syncCamera(targetCamera: CameraState, newAnchor: FloatPoint) {
        // With no view attached, the safe call yields null, which never equals a float, so the
        // branch is entered and only the local field is written.
        if (coordinate.x != targetCamera.position.x
            || mapView?.coordinate?.x != coordinate.x
        ) {
            // Coordinates of zero or below are treated as not set and ignored, so an x of 0f never
            // reaches the fields.
            if (targetCamera.position.x > 0) {
                coordinate.x = targetCamera.position.x
                mapView?.coordinate?.x = coordinate.x
            }
        }
        if (coordinate.y != targetCamera.position.y
            || mapView?.coordinate?.y != coordinate.y
        ) {
            if (targetCamera.position.y > 0) {
                coordinate.y = targetCamera.position.y
                mapView?.coordinate?.y = coordinate.y
            }
        }
        // Bearing has no range check, so zero and negative angles are copied as they are.
        if (bearing != targetCamera.rotation
            || mapView?.bearing != bearing
        ) {
            bearing = targetCamera.rotation
            mapView?.bearing = bearing
        }
        if (tilt != targetCamera.tilt
            || mapView?.tilt != tilt
        ) {
            // Tilt accepts zero, while zoom below needs a strictly positive value.
            if (targetCamera.tilt >= 0) {
                tilt = targetCamera.tilt
                mapView?.tilt = tilt
            }
        }
        if (zoom != targetCamera.zoom
            || mapView?.zoom != zoom
        ) {
            if (targetCamera.zoom > 0) {
                zoom = targetCamera.zoom
                mapView?.zoom = zoom
            }
        }
        // An anchor component of -1f means leave that axis as it is; any other value, including
        // 0f, is applied.
        if (newAnchor.x != -1f &&
            (anchor.x != newAnchor.x
                    || mapView?.anchor?.x != anchor.x)
        ) {
            anchor.x = newAnchor.x
            mapView?.anchor?.x = anchor.x
        }
        if (newAnchor.y != -1f &&
            (anchor.y != newAnchor.y
                    || mapView?.anchor?.y != anchor.y)
        ) {
            anchor.y = newAnchor.y
            mapView?.anchor?.y = anchor.y
        }
    }

    /**
     * Builds one line per frame of the calling thread's stack in the form "class: method : line",
     * including the frames of this method and of getStackTrace itself.
     */
    fun getStackTraceText(): String {
        val s = StringBuilder()
        Thread.currentThread().stackTrace.forEach {
            s.append("${it.className}: ${it.methodName} : ${it.lineNumber}")
            s.append("\n")
        }
        return s.toString()
    }

    /**
     * Applies a requested camera at once. Nothing happens for a null targetCamera, not even the
     * isCameraMoving flag or the callback. Otherwise it stores the bit patterns first, then the
     * plain fields, and when withAnim is true it queues onCameraUpdateApplied on the main looper,
     * so the callback runs after this call returns rather than inside it.
     */
    fun applyCamera(
        targetCamera: CameraState?,
        targetOption: KNMapCameraUpdate?,
        withAnim: Boolean
    ) {
        targetCamera?.let {
            isCameraMoving = true

            // The same values are written both as int bits here and as floats below, so readers of
            // either form see the requested camera after this block.
            coordinateXBits.bits.set(floatToIntBits(targetCamera.position.x))
            coordinateYBits.bits.set(floatToIntBits(targetCamera.position.y))
            zoomBits.bits.set(floatToIntBits(targetCamera.zoom))
            tiltBits.bits.set(floatToIntBits(targetCamera.tilt))
            bearingBits.bits.set(floatToIntBits(targetCamera.rotation))

            coordinate = targetCamera.position
            zoom = targetCamera.zoom
            tilt = targetCamera.tilt
            bearing = targetCamera.rotation

            // Posting through a new main-looper Handler delivers the callback on the main thread
            // even when applyCamera is called from another thread.
            if (withAnim) {
                Handler(Looper.getMainLooper()).post {
                    notifyCameraAnimationChanging(targetOption)
                }
            }
        }
    }

    var backUpdata: BackUpData?
        get() = null
        set(value) {}

    /**
     * Groups at most one pending event of each kind together with a per-kind state flag.
     */
    class EventData {
        var marker: EventDataClickInfo? = null
        var userLocation: EventDataUserLocation? = null
        var poi: EventDataPoi? = null
        var route: EventDataRoute? = null
        var touch: EventDataTouch? = null

        /**
         * The states object is created once and never replaced; reset changes its fields in place.
         */
        val states = EventDataStates()

        /**
         * Clears every event slot to null and every state flag to NONE, so after reset an instance
         * equals any other fresh EventData.
         */
        fun reset() {
            marker = null
            userLocation = null
            poi = null
            route = null
            touch = null

            states.run {
                markerState = StateType.NONE
                userLocationState = StateType.NONE
                poiState = StateType.NONE
                routeState = StateType.NONE
                touchState = StateType.NONE
            }
        }

        /**
         * Equality compares only the five event slots; the states flags are not part of it, so two
         * instances with the same events and different states are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is EventData) return false

            if (marker != other.marker) return false
            if (userLocation != other.userLocation) return false
            if (poi != other.poi) return false
            if (route != other.route) return false
            if (touch != other.touch) return false

            return true
        }

        /**
         * Combines the slot hashes with multiplier 31 and 0 for null, so an instance with every
         * slot null hashes to 0.
         */
        override fun hashCode(): Int {
            var result = marker?.hashCode() ?: 0
            result = 31 * result + (userLocation?.hashCode() ?: 0)
            result = 31 * result + (poi?.hashCode() ?: 0)
            result = 31 * result + (route?.hashCode() ?: 0)
            result = 31 * result + (touch?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "EventData(marker=$marker, userLocation=$userLocation, poi=$poi, route=$route, touch=$touch)"
        }

        class EventDataStates {
            var markerState: StateType = StateType.NONE
            var userLocationState: StateType = StateType.NONE
            var poiState: StateType = StateType.NONE
            var routeState: StateType = StateType.NONE
            var touchState: StateType = StateType.NONE

            override fun toString(): String {
                return "markerState: $markerState, userLocationState: $userLocationState, poiState: $poiState, routeState: $routeState, touchState: $touchState"
            }
        }

        enum class StateType {
            NONE,
            READY,
            RECEIVING
        }
    }

    /**
     * A marker click event; callType takes part in equality and hashing, so the same marker
     * clicked with two call types gives two unequal events.
     */
    class EventDataClickInfo(val mapView: KNMapView?, val marker: KNMapMarker?, val callType: Int) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is EventDataClickInfo) return false

            if (mapView != other.mapView) return false
            if (marker != other.marker) return false
            if (callType != other.callType) return false

            return true
        }

        override fun hashCode(): Int {
            var result = mapView?.hashCode() ?: 0
            result = 31 * result + (marker?.hashCode() ?: 0)
            result = 31 * result + callType.hashCode()
            return result
        }

        override fun toString(): String {
            return "EventDataMarker(mapView=$mapView, marker=$marker, callType=$callType)"
        }
    }

    /**
     * A user-location click event, compared by its view and user-location object.
     */
    class EventDataUserLocation(val mapView: KNMapView?, val userLocation: KNMapUserLocation?) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is EventDataUserLocation) return false

            if (mapView != other.mapView) return false
            if (userLocation != other.userLocation) return false

            return true
        }

        override fun hashCode(): Int {
            var result = mapView?.hashCode() ?: 0
            result = 31 * result + (userLocation?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "EventDataUserLocation(mapView=$mapView, userLocation=$userLocation)"
        }
    }

    /**
     * A POI hit given by id, optional name array and map coordinate; toString prints the names
     * through contentToString so they read as text.
     */
    class EventDataPoi(val poiId: Long, val poiName: Array<String>?, val coordinate: FloatPoint) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is EventDataPoi) return false

            if (poiId != other.poiId) return false
            if (poiName != other.poiName) return false
            if (coordinate != other.coordinate) return false

            return true
        }

        override fun hashCode(): Int {
            var result = poiId.hashCode()
            result = 31 * result + (poiName?.contentHashCode() ?: 0)
            result = 31 * result + coordinate.hashCode()
            return result
        }

        override fun toString(): String {
            return "EventDataPOI(poiId=$poiId, poiName=${poiName?.contentToString()}, coordinate=$coordinate)"
        }
    }

    /**
     * A plain touch event carrying both the screen point and the map coordinate it maps to, plus
     * the touch type.
     */
    class EventDataTouch(val mapView: KNMapView?, val screenPoint: IntPoint, val coordinate: FloatPoint, val touchType: TouchType) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is EventDataTouch) return false

            if (mapView != other.mapView) return false
            if (screenPoint != other.screenPoint) return false
            if (coordinate != other.coordinate) return false
            if (touchType != other.touchType) return false

            return true
        }

        override fun hashCode(): Int {
            var result = mapView?.hashCode() ?: 0
            result = 31 * result + screenPoint.hashCode()
            result = 31 * result + coordinate.hashCode()
            result = 31 * result + touchType.hashCode()
            return result
        }

        override fun toString(): String {
            return "EventDataTouch(mapView=$mapView, screenPoint=$screenPoint, coordinate=$coordinate, touchType=$touchType)"
        }
    }

    /**
     * The codes follow declaration order from 0 to 4.
     */
    enum class EventTargetType(code: Int) {
        MARKER(0),
        USER_LOCATION(1),
        POI(2),
        ROUTE_LINE(3),
        NORMAL_TOUCH(4)
    }

    companion object {
        /**
         * Passes all of its arguments unchanged and in the same order to applyCameraMove on the
         * receiving manager.
         */
        private fun KNMapControlManager.runCameraAnimation(
            targetCameraState: CameraState,
            targetCenter: FloatPoint,
            applyCamera: MapRenderer,
            andAddToSession: Boolean,
            useReservation: Boolean,
            isRestoreMode: Boolean,
            cameraDuration: Long,
            jobState: BooleanArray,
            cancelListener: OnKNMoveCameraListener?,
            finishListener: OnKNMoveCameraListener?,
            sequenceStop: Boolean,
            isSingleAnimation: Boolean,
            targetOption: KNMapCameraUpdate?,
            auto: Int
        ) {
            applyCameraMove(targetCameraState, targetCenter, applyCamera,
                andAddToSession,
                useReservation,
                isRestoreMode,
                cameraDuration,
                jobState,
                cancelListener,
                finishListener,
                sequenceStop,
                isSingleAnimation,
                targetOption, auto)
        }

        // Keeps the requested coordinate inside the bounds of the loaded level data.
        @JvmStatic
        fun clampCoordinate(requestCameraState: CameraState) {
            // Clamping runs only when the SDK's map manager and its map surface exist; otherwise
            // the request is left as it is.
            KNSDK.mapManager?.mapController?.let {
                requestCameraState.position.apply {
                    // Raises x to the level's minimum and then lowers it to the maximum; with
                    // bounds 100 to 200, an x of 250 becomes 200 and an x of 50 becomes 100. When
                    // level data is missing, both limits fall back to the same constant, so x is
                    // set to that constant.
                    x = minOf(maxOf(x, MapSession.levelData?.bounds?.min?.x?.toFloat() ?: 400000f), MapSession.levelData?.bounds?.max?.x?.toFloat() ?: 400000f)
                    y = minOf(maxOf(y, MapSession.levelData?.bounds?.min?.y?.toFloat() ?: 400000f), MapSession.levelData?.bounds?.max?.y?.toFloat() ?: 400000f)
                }
            }
        }

        /**
         * Only flushes the dispatcher's pending touch, which needs eventDispatcher to be
         * initialized first.
         */
        private fun KNMapControlManager.updateThemeState() {
            eventDispatcher.dispatchPendingEvent()
        }

        /**
         * The safe cast passes null to the listener when the attached view is not a KNMapView, and
         * no notice is sent when no listener is set.
         */
        private fun KNMapControlManager.notifyCameraAnimationCanceled(targetOption: KNMapCameraUpdate?) {
            mapViewEventListener?.onCameraAnimationCanceled(mapView as? KNMapView, targetOption)
        }
    }

    /**
     * Runs on the shared app dispatcher. When skipPrepoloadPort is true, the text plus a newline
     * is appended to mapName and true is passed to writeMessage. Otherwise the text replaces
     * mapName and false is passed.
     */
    suspend fun debugLogLauncher(
        skipPrepoloadPort: Boolean,
        mapControlManager: KNMapControlManager,
        logText: String
    ) {
        val dispatcher = CoroutineScope(AppDispatchers.getDispatcher())
        val context = dispatcher.coroutineContext
        withContext(context) {
            if (skipPrepoloadPort) {
                mapControlManager.mapName = mapControlManager.mapName + logText + "\n"
                KNLogWriter.writeMessage(true, logText + "\n", mapControlManager.logFileName)
            } else {
                mapControlManager.mapName = logText
                KNLogWriter.writeMessage(false, logText, mapControlManager.logFileName)
            }
            // With the debug view on, drawing also needs LogViewFlags.logViewEnabled and a
            // non-null canvas, and either one missing ends the block without drawing. With the
            // debug view off, a tick with a null callback is posted to the main looper instead.
            if (mapControlManager.localDipUtils.isDebugViewEnabled()) {
                if (!LogViewFlags.logViewEnabled) {
                    return@withContext
                }
                val carCanvas = KNCarCanvas(250, 250, true)
                val canvas = carCanvas.canvas
                if (canvas == null) {
                    return@withContext
                }
                // Splitting on newlines means an appended log such as "a\n" yields ["a", ""], so
                // the trailing empty entry counts among the six lines shown.
                val messageList = ArrayList<String>(mapControlManager.mapName.split("\n"))
                var yPos = 0.0f
                val bounds = Rect()
                canvas.drawColor(Color.parseColor("#aa333333"))

                // Draws the last six log lines, wrapping each to the canvas width
                for ((messageIndex, displayText) in messageList.asReversed().take(6).withIndex()) {
                    // With ten messages the newest line (messageIndex 0) is labelled [4], so
                    // labels count up while lines run from newest to oldest.
                    val formattedText = "[" + (messageList.size - 6 + messageIndex) + "] " + displayText
                    val paint = mapControlManager.renderer?.paint
                    if (paint != null) {
                        var startIndex = 0
                        while (startIndex < formattedText.length) {
                            val remainingText = formattedText.substring(startIndex)
                            // breakText counts how many characters fit the canvas width, or 800
                            // when the width is unknown. Each pass draws that slice and advances
                            // startIndex by it, so the loop ends once the whole string is
                            // consumed.
                            val breakCount = paint.breakText(remainingText, true, carCanvas.canvas?.width?.toFloat() ?: 800.0f, null)
                            val endIndex = startIndex + breakCount
                            val lineText = formattedText.substring(startIndex, endIndex)
                            paint.getTextBounds(formattedText, startIndex, endIndex, bounds)
                            canvas.drawText(lineText, 5.0f, yPos, paint)
                            // Each wrapped line moves the baseline down by its measured height
                            // plus 2 pixels.
                            yPos += bounds.height() + 2.0f
                            startIndex = endIndex
                        }
                    }
                }

                carCanvas.setDrawPosition(400.0f, 50.0f)
                // Both ids come from the log text's hash, so identical text gives the same image
                // id.
                carCanvas.setId(logText.hashCode(), logText.hashCode())
                val imageInfo = carCanvas.makeInfo
                if (imageInfo != null) {
                    // Places the renderer's canvas 32 plus half the image height down; for
                    // example, an image 250 high gives 32 + 125 = 157.
                    mapControlManager.renderer?.carCanvas?.setDrawPosition(400.0f, 32 + imageInfo.height / 2.0f)
                    mapControlManager.renderer?.carCanvas?.updateImage(imageInfo, carCanvas.imageId)
                }
            } else {
                Handler(Looper.getMainLooper()).post { this@KNMapControlManager.onMainThreadTick(null, mapControlManager) }
            }
        }
    }

    fun onMainThreadTick(renderParams: ControlCallback?, mapControlManager: KNMapControlManager) {
    }

    /**
     * Each frame offsets the starting center by one step (maxProgress / totalFrames) scaled by a
     * sine-based factor. It copies scale, yaw and pitch from the manager and pushes the state
     * through moveToCamera.
     */
    suspend fun runFlingAnimation(
        maxProgress: FloatPoint,
        totalFrames: Float,
        depth: Long,
        mapRenderer: MapRenderer,
        animationParamsContainer: CameraScrollListener?,
        manager: KNMapControlManager,
        pushCameraToCar: Boolean
    ) {
        // Stops when the listener's active flag is false, when the renderer's stop flag is set, or
        // when its render job is cancelled. A null listener or a null flag never stops the run.
        fun stopFlag(): Boolean {
            if (animationParamsContainer?.activeFlag?.get() == false || mapRenderer.stopFlag.get()) {
                return true
            }
            return mapRenderer.renderJob?.isCancelled == true
        }

        val cameraState = CameraState()

        val stepX = maxProgress.x / totalFrames
        val stepY = maxProgress.y / totalFrames
        // Frame interval in milliseconds. With depth 1000 and totalFrames 10 it is (990 / 10) /
        // 1.5 = 66, and toLong then truncates it.
        val adjustedDepth = ((depth - totalFrames) / totalFrames) / 1.5f
        val ceilFrameCount = adjustedDepth.toLong()
        val initialCenter = mapRenderer.cameraState.position
        val animationStartTime = System.currentTimeMillis()
        var animationStepIndex = 0
        val stepCount = totalFrames.toInt()

        // With zero or fewer frames, or a stop already requested, no frame is drawn and control
        // goes straight to the fling-end handling.
        if (animationStepIndex < stepCount && !stopFlag()) {
            val delayTime = if (animationStartTime > ceilFrameCount) 0L else ceilFrameCount - animationStartTime
            delay(delayTime)
            while (true) {
                val frameStartTime = System.currentTimeMillis()
                // Remaining share of the offset shrinks with the step angle, but never below 10%
                val lerpFactorCalculated = (1.0f - sin(Math.toRadians(animationStepIndex.toDouble())).toFloat()).coerceAtLeast(0.1f)
                // The factor is 1 at step 0 and 0.5 at step 30. It is clamped to 0.1 at step 90
                // and rises again past it as the sine falls, for example back to 0.5 at step 150.
                cameraState.position.x = initialCenter.x - stepX * lerpFactorCalculated
                cameraState.position.y = initialCenter.y - lerpFactorCalculated * stepY
                cameraState.zoom = manager.getZoom()
                cameraState.rotation = manager.bearing
                cameraState.tilt = manager.getTilt()

                // The frame index is published before the stop checks, so a stopped run still
                // leaves the last attempted index set.
                mapRenderer.frameIndex.set(animationStepIndex)

                if (mapRenderer.stopFlag.get()) {
                    break
                }
                if (mapRenderer.renderJob?.isCancelled == true) {
                    break
                }

                manager.onUpdateRenderer(120)
                manager.moveToCamera(cameraState, false, null, null, 0L, false, booleanArrayOf(), true, null, true, FloatPoint(-1f, -1f), null, null, pushCameraToCar, 0)

                val frameDuration = System.currentTimeMillis() - frameStartTime
                manager.onDelayedRenderUpdate(240L)
                animationStepIndex++
                if (animationStepIndex >= stepCount) {
                    break
                }
                if (stopFlag()) {
                    break
                }
                // The time spent moving the camera is subtracted from the interval to keep a
                // steady pace. A frame slower than the interval waits zero.
                val delayTimeInner = if (frameDuration > ceilFrameCount) 0L else ceilFrameCount - frameDuration
                delay(delayTimeInner)
            }
        }

        // Finalizes only while the manager is in fling-move and the last touch state is idle. The
        // current coordinate becomes the fling destination and is projected to screen space by the
        // active renderer, staying at the default point if there is none. It is reported through
        // onPanningEnded, and then the destination, touch type and renderer move state are reset.
        if (manager.nowTouchType == TouchType.TOUCH_FLING_MOVE && manager.upToTouchType == TouchType.TOUCH_IDLE) {
            manager.nowTouchType = TouchType.TOUCH_FLING_END
            manager.flingEventDestCoordinate = manager.coordinate

            val knPoint2 = FloatPoint()
            val activeRenderer = manager.activeRenderer()
            if (activeRenderer != null) {
                activeRenderer.worldToScreenPoint(manager.flingEventDestCoordinate!!.x, manager.flingEventDestCoordinate!!.y, knPoint2)
            }

            val panningEndedTouchView = manager.mapViewEventListener
            panningEndedTouchView?.onPanningEnded(
                manager.knMapView as? KNMapView,
                IntPoint(knPoint2),
                manager.coordinate
            )

            manager.flingEventDestCoordinate = FloatPoint()
            manager.nowTouchType = TouchType.TOUCH_IDLE
            manager.renderer?.resetMoveState()
        }

        // The pending flag is cleared only while the listener is still active, so an inactive
        // listener keeps its pending state.
        if (animationParamsContainer != null && animationParamsContainer.activeFlag?.get() == true && animationParamsContainer.pendingFlag.get()) {
            animationParamsContainer.pendingFlag.set(false)
        }
    }

    init {
        /**
         * Uses the default locale and minute resolution, so two managers created within the same
         * minute get the same log file name.
         */
        this.logFileName = "localLog_" + SimpleDateFormat("yy.MM.dd HH:mm", Locale.getDefault()).format(Date(System.currentTimeMillis()))
        /**
         * Minimum number of render passes per update burst; at one pass every 14 ms this is
         * roughly 630 ms of redraws, plus the time spent rendering.
         */
        this.renderRetryCount = 45

        /**
         * The thread name carries this instance's hash code, so each manager's render thread can
         * be told apart.
         */
        val renderThread = HandlerThread("render_update_handler_" + this.hashCode())
        renderThread.start()
        /**
         * Each message renders one frame and then decides whether to post itself again, so one
         * message starts a burst of frames instead of a single redraw.
         */
        this.renderUpdateHandler = Handler(renderThread.looper, object: Handler.Callback{
            override fun handleMessage(msg: Message): Boolean {
                val manager = this@KNMapControlManager
                // Any exception while checking readiness consumes the message without rendering or
                // re-posting, which ends the current burst.
                val currentMapView = try {
                    val view = manager.knMapView
                    // Unless the view renders on demand, render only once the surface is ready.
                    if (!(view != null && view.renderMode == 0)) {
                        // Ready means a surface manager exists and its state flag is 0, read under
                        // the shared surface lock; a missing surface state counts as flag 1, that
                        // is, not ready.
                        val surfaceManager = manager.surfaceManager
                        val surfaceReady = if (surfaceManager != null) {
                            val surfaceState = surfaceManager.surfaceState
                            val stateFlag = if (surfaceState != null) {
                                synchronized(KNMapSurfaceManager.surfaceLock) { surfaceState.stateFlag }
                            } else {
                                1
                            }
                            stateFlag == 0
                        } else {
                            false
                        }
                        // When the surface is not ready the message is consumed and not posted
                        // again, so the burst stops here rather than spinning.
                        if (!surfaceReady) return true
                    }
                    // Read again after the checks; a null view falls back to driving the surface
                    // manager directly below.
                    manager.knMapView
                } catch (e: Exception) {
                    return true
                }

                // Start at 0 so that, if rendering throws, the re-post decision below is skipped
                // by the early return.
                var sendCount = 0
                var count = 0
                try {
                    // Without a view the surface manager draws the frame itself; with a view the
                    // redraw is requested through the view.
                    if (currentMapView == null)
                        manager.surfaceManager?.renderFrame()
                    else
                        manager.knMapView?.requestRender()

                    // The message's Int payload can only raise the pass count. For example, 10
                    // gives 45 and 60 gives 60. Re-posted messages carry no payload, so later
                    // passes compare against 45.
                    sendCount = ((msg.obj as? Int) ?: renderRetryCount).coerceAtLeast(renderRetryCount)
                    // Once a burst has finished, a new message renders exactly one frame and stops
                    // without counting, until completeUpdate is cleared again.
                    if(completeUpdate) return true
                    retryCount += 1
                    count = retryCount
                } catch (e: Exception) {
                    return true
                }
                try {
                    // Keeps posting while fewer than sendCount passes have run; with 45, passes 1
                    // to 44 re-post and pass 45 ends the burst.
                    if (count < sendCount) {
                        renderUpdateHandler?.sendEmptyMessageDelayed(0, 14L)
                    }
                    else {
                        // Marks the burst finished and resets the counter so the next burst starts
                        // counting from zero.
                        completeUpdate = true
                        retryCount = 0
                    }
                } catch (e: Exception) {
                }
                return true
            }

        })
        this.renderUpdateThread = renderThread

        /**
         * The user-location marker gets the largest possible priority value, starts hidden
         * together with its guide line, and sends its render-update requests to this manager.
         */
        this.user_location = KNMapUserLocation()
        this.user_location.priority = Int.MAX_VALUE
        this.user_location.isVisible = false
        this.user_location.isVisibleGuideLine = false
        this.user_location.renderUpdateCommand = this

        /**
         * The scalar x and y values and the coordinate point start from the same pair, so they
         * agree before the first camera update.
         */
        this.coordinateXBits = KNMapScaleValue(309840.0F)
        this.coordinateYBits = KNMapScaleValue(552483.0F)
        this.coordinate = FloatPoint(309840.0F, 552483.0F)
        this.offset = FloatPoint(0.0F, 0.0F)
        this.updateFlag = AtomicBoolean(false)
        this.anchor = FloatPoint(0.5F, 0.5F)
        this.bearingBits = KNMapScaleValue(0.0F)
        this.tiltBits = KNMapScaleValue(0.0F)
        this.zoomBits = KNMapScaleValue(1.0F)
        this.defaultDuration = 1.0F
        this.isActive = true

        /**
         * Drive display picks the drive themes and any other display picks the search themes;
         * night selects the night variant. The result is flagged isDummy.
         */
        this.mapTheme = (if(getDisplayType() == KNDisplayType.KNDisplayType_DRIVE) {
            (if(this.night) KNMapTheme.driveNight() else KNMapTheme.driveDay())
        } else {
            (if(this.night) KNMapTheme.searchNight() else KNMapTheme.searchDay())
        }).apply { this.isDummy = true }

        /**
         * Outside traffic mode the drive route themes are used, in traffic mode the traffic route
         * themes; night selects the night variant in both cases.
         */
        this.routeTheme = (if(!this.isTrafficMode) {
            (if(this.night) KNMapRouteTheme.driveNight() else KNMapRouteTheme.driveDay())
        } else if(this.night) KNMapRouteTheme.trafficNight() else KNMapRouteTheme.trafficDay()).apply { this.isDummy = true }

        this.useTiltGesture = true
        this.useZoomGesture = true
        this.useBearingGesture = true
        this.usePanningGesture = true
        this.usePanningGestureOnZoom = true

        /**
         * A missing configuration takes the same branch as a disabled-parking configuration.
         */
        val sdk: KNBaseSDK = KNSDK
        val configuration = sdk.configuration
        this.parkingLotProperties = if (configuration != null && configuration.parkingEnabled) {
            KNMapParkingLotProperties(this)
        } else {
            null
        }

        /**
         * The debug circle queues exist only in debug mode; elsewhere they stay null, so users
         * must null-check them.
         */
        this.circleQueue = if (KN_DEBUG_MODE()) LinkedList() else null
        this.debugMatchedGpsCircleMap = if (KN_DEBUG_MODE()) LinkedList() else null

        this.boundingBox = MBR(IntPoint(), IntPoint())

        /**
         * Created and started before its looper is read on the next line; the looper is null until
         * the thread starts.
         */
        this.cameraSyncThread = HandlerThread("sync_camera_handler_thread[${this.hashCode()}]").apply { start() }
        this.cameraSyncHandler = Handler(this.cameraSyncThread!!.looper,  object: Handler.Callback {
            // Counts pose messages within one camera move; message 1 resets it, so each move
            // starts on an even count.
            var messageCount = 0
            override fun handleMessage(msg: Message): Boolean {
                when(msg.what) {
                    // The payload must be a Pair; each side is cast on its own, so a wrong type
                    // reaches applyCamera as null. The flag is true on the 1st, 3rd, 5th message
                    // and so on.
                    0 -> {
                        (msg.obj as? Pair<*, *>)?.let { pair ->
                            applyCamera(
                                pair.first as? CameraState,
                                pair.second as? KNMapCameraUpdate,
                                messageCount % 2 == 0
                            )
                        }
                        // Incremented even when the payload is not a Pair, so a malformed message
                        // still shifts the even and odd pattern.
                        messageCount++
                    }
                    // Ends a move: the finish callback runs first, then isCameraMoving clears and
                    // the pose counter resets for the next move.
                    1 -> {
                        onMoveFinish(msg.obj as? KNMapCameraUpdate)
                        isCameraMoving = false
                        messageCount = 0
                    }
                    2 -> knAnimateCamera.animationCallback?.cancel()
                }
                return true
            }
        })

        /**
         * Copies mapDrawMbr into boundingBox before forwarding, so the forwarded finish callback
         * already sees the new box.
         */
        this.moveCameraListener = object: OnKNMoveCameraListener {
            override fun onMoveFinish() {
                boundingBox = getMapDrawMbr()
                callbackDelay?.onMoveFinish()
            }
        }

        /**
         * Bridges marker hits and misses into the priority dispatcher and reports finished marker
         * animations to the marker event listener.
         */
        this.markerActionListener = object: KNMarkerActionObserver {
            override fun onClick(marker: KNMapMarker, isCalloutBubbleSelected: Boolean) {
                val manager = this@KNMapControlManager
                // Forwards only when the view is a KNMapView or absent; callType 0 means the
                // callout bubble was hit and 1 means the marker body, which dispatchPendingEvent
                // uses to choose the callback.
                if(manager.knMapView is KNMapView || manager.knMapView == null)
                    manager.priorityClickListener.onMarkerClick(manager.knMapView as? KNMapView, marker, if(!isCalloutBubbleSelected) 1 else 0)
            }

            // A miss marks the marker slot as received with no data, so dispatch can go on without
            // waiting for a marker hit.
            override fun onMissClick() {
                val states = eventData?.states
                if (states != null) {
                    states.markerState = EventData.StateType.RECEIVING
                    scheduleThemeUpdate()
                }
            }

            // Reports only markers that still have a marker object, under the same view-type check
            // as onClick.
            override fun finishMoveMarker(marker: KNMapMarker) {
                val manager = this@KNMapControlManager
                if (marker.markerObject != null && (manager.knMapView is KNMapView || manager.knMapView == null)) manager.markerEventListener?.onMarkerAnimateEnded(manager.knMapView as? KNMapView, marker)
            }

        }

        /**
         * Unlike the marker path, the view is cast without a type check, so a view of another type
         * is passed on as null.
         */
        this.renderCallback = object: KNMapUserLocationClickListener {
            override fun onUserLocationSelected(userLocation: KNMapUserLocation) {
                val manager = this@KNMapControlManager
                manager.priorityClickListener.onUserLocationClick(manager.knMapView as? KNMapView, userLocation)
            }

            // Marks the user-location slot as received with no hit; safe calls make this a no-op
            // on the state when eventData is null, but dispatchEvent still runs.
            override fun onMissClick() {
                eventData?.states?.userLocationState = EventData.StateType.RECEIVING
                scheduleThemeUpdate()
            }

        }

        /**
         * POI hits go straight to the priority dispatcher; misses mark the POI slot as received.
         */
        this.poiClickListener = object: KNMapPoiClickListener {
            override fun onPoiSelected(poiId: Long, poiName: Array<String>?, coordinate: FloatPoint) {
                priorityClickListener.onPoiClick(poiId, poiName, coordinate)
            }

            override fun onMissClick() {
                eventData?.states?.poiState = EventData.StateType.RECEIVING
                scheduleThemeUpdate()
            }
        }

        /**
         * Route-line hits and misses follow the same pattern as POIs: a hit forwards the route and
         * index, a miss marks the route slot as received.
         */
        this.routeClickListener = object: AngleUtils {
            override fun onRouteSelected(route: KNRoute, index: Int) {
                priorityClickListener.onRouteClick(route, index)
            }

            override fun onMissClick() {
                eventData?.states?.routeState = EventData.StateType.RECEIVING
                scheduleThemeUpdate()
            }
        }

        /**
         * Pushes the rotate setting to the active renderer; when there is no active renderer the
         * change is dropped, not stored.
         */
        this.poiPropertiesListener = object: KNMapPOIProperties.PropertyChangeListener {
            override fun onRotateEnabledChanged(useRotateEnabled: Boolean) {
                activeRenderer()?.isRotateEnabled = useRotateEnabled
            }
        }

        /**
         * Visibility changes are written into the current route theme, so they are lost if
         * routeProperties or its theme is null at that moment.
         */
        this.routePropertiesListener = object: KNMapRouteProperties.PropertyChangeListener {
            override fun onVisibleRouteChanged(isVisible: Boolean) {
                routeProperties?.theme?.isVisibleRoute = isVisible
            }

            override fun onVisibleRGArrowChanged(isVisibleArrow: Boolean) {
                routeProperties?.theme?.isVisibleRGArrow = isVisibleArrow
            }

            // Sets the prepared flag on the active renderer's route controller, and only when a
            // renderer is active.
            override fun onPreparedChanged(isPrepared: Boolean) {
                val renderer = activeRenderer()
                if (renderer != null) {
                    renderer.routeController.prepared = isPrepared
                }
            }

            // Replaces the whole route theme, which also drops any visibility flags set on the
            // previous theme object.
            override fun onThemeChanged(theme: KNMapRouteTheme) {
                routeTheme = theme
            }

        }

        this.gestureFlag = AtomicBoolean(false)

        this.upToTouchType = TouchType.TOUCH_IDLE
        this.upToDoubleTapTouchType = TouchType.TOUCH_IDLE
        this.lastTouchType = TouchType.TOUCH_IDLE

        /**
         * Both start at -1, so no measured size can equal the initial value.
         */
        this.viewWidth = -1.0F
        this.viewHeight = -1.0F

        this.cameraAnimator = CameraAnimator(this)

        /**
         * Bound to the main looper, so work posted here runs on the UI thread, apart from the two
         * background threads.
         */
        this.mainHandler = Handler(Looper.getMainLooper())
        this.cameraLiveData = MutableLiveData<CameraState>()
        this.pendingUpdates = LinkedList()
        this.routeIdGroups = ArrayList()
        /**
         * Equal to the upper bound of zoomRange.
         */
        this.maxZoomValue = 5000.0F
        this.zoomRange = Pair(0.16F, 5000.0F)
        AtomicBoolean(false)
        /**
         * Created non-null here; the dispatcher writes every field through safe calls, so setting
         * it to null later makes touch dispatch do nothing.
         */
        this.eventData = EventData()
    }
}
