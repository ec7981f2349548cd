/*
 * Holds the camera, theme, gesture and touch-dispatch state of one map view, and keeps two
 * background HandlerThreads that drive it. The render-update thread redraws the map in repeated
 * passes, posting itself again every 14 ms until a retry count is used up. The camera-sync thread
 * applies queued camera states and handles move-finish and animation-cancel messages. Hits on
 * markers, the user location, POIs, route lines and the plain map are gathered into eventData by
 * the listener objects built in the constructor. dispatchPendingEvent then hands the touch to the
 * first target in priority order that accepts it.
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
import com.brisavik.knsdk.value.KNMapScaleValue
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

/**
 * Serves as the map-view API and also observes camera animations, route-theme changes, animation
 * stops and render events, so one instance links the view, its renderer and the caller's
 * listeners.
 */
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
    internal data class EventDataRoute(
        val route: KNRoute,
        val index: Int
    )

    /**
     * Builds the threads, listeners and default camera values first and takes the view's context
     * and the view itself last; the style observer is registered at the very end.
     */
    public constructor(knMapView: KNBaseMapView) {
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
        this.coordinateX = KNMapScaleValue(309840.0F)
        this.coordinateY = KNMapScaleValue(552483.0F)
        this.coordinate = FloatPoint(309840.0F, 552483.0F)
        this.offset = FloatPoint(0.0F, 0.0F)
        this.updateFlag = AtomicBoolean(false)
        this.anchor = FloatPoint(0.5F, 0.5F)
        this.bearing = KNMapScaleValue(0.0F)
        this.tilt = KNMapScaleValue(0.0F)
        this.zoom = KNMapScaleValue(1.0F)
        this.defaultDuration = 1.0F
        this.isActive = true

        /**
         * Drive display picks the drive themes and any other display picks the search themes;
         * night selects the night variant. The result is flagged isDummy.
         */
        this.mapTheme = (if(this.displayType == KNDisplayType.KNDisplayType_DRIVE) {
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
        this.parkingLotProperties = if (configuration == null || configuration.getIsParkingDisabled()) {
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
                boundingBox = mapDrawMbr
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
                    dispatchEvent()
                }
            }

            // Reports only markers that still have a marker object, under the same view-type check
            // as onClick.
            override fun finishMoveMarker(marker: KNMapMarker) {
                val manager = this@KNMapControlManager
                if (marker.markerObject != null && (manager.knMapView is KNMapView || manager.knMapView == null)) manager.knMarkerEventListener?.onMarkerAnimateEnded(manager.knMapView as? KNMapView, marker)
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
                dispatchEvent()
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
                dispatchEvent()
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
                dispatchEvent()
            }
        }

        /**
         * Pushes the rotate setting to the active renderer; when there is no active renderer the
         * change is dropped, not stored.
         */
        this.poiPropertiesListener = object: KNMapPOIProperties.PropertyChangeListener {
            override fun onRotateEnabledChanged(useRotateEnabled: Boolean) {
                activeRenderer()?.rotateEnabled = useRotateEnabled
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

        this.context = knMapView.context
        this.mapView = knMapView

        /**
         * Registered last, so a style callback that arrives right away finds every field already
         * set; the hash code is passed as the observer key.
         */
        sdk.knStylePublisher?.addStyleObserver(this, this.hashCode())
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

    internal val coordinateX: KNMapScaleValue

    internal val coordinateY: KNMapScaleValue

    public var coordinate: FloatPoint

    internal var offset: FloatPoint

    /**
     * Atomic because it is read and written across the UI, render and camera-sync threads.
     */
    internal val updateFlag: AtomicBoolean

    internal var anchor: FloatPoint

    public val bearing: KNMapScaleValue

    public val tilt: KNMapScaleValue

    public val zoom: KNMapScaleValue

    internal var defaultDuration: Float

    internal var isActive: Boolean

    public var mapTheme: KNMapTheme

    internal var routeTheme: KNMapRouteTheme

    /**
     * The gesture switches can be read by anyone but changed only inside the module; all of them
     * start enabled.
     */
    public var useZoomGesture: Boolean = true
        internal set

    public var usePanningGesture: Boolean = true
        internal set

    public var usePanningGestureOnZoom: Boolean = true
        internal set

    public var useTiltGesture: Boolean = true
        internal set

    public var useBearingGesture: Boolean = true
        internal set

    /**
     * Non-null only when the configuration is missing or reports parking as disabled.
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
            dispatchEvent()
        }

        override fun onUserLocationClick(
            mapView: KNMapView?,
            location: KNMapUserLocation?
        ) {
            eventData?.userLocation = EventDataUserLocation(mapView, location)
            eventData?.states?.userLocationState = EventData.StateType.RECEIVING
            dispatchEvent()
        }

        override fun onPoiClick(
            poiId: Long,
            poiName: Array<String>?,
            coordinate: FloatPoint
        ) {
            eventData?.poi = EventDataPoi(poiId, poiName, coordinate)
            eventData?.states?.poiState = EventData.StateType.RECEIVING
            dispatchEvent()
        }

        override fun onRouteClick(route: KNRoute, index: Int) {
            eventData?.route = EventDataRoute(route, index)
            eventData?.states?.routeState = EventData.StateType.RECEIVING
            dispatchEvent()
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
            dispatchEvent()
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

            loop@ for (target in priority) {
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
                                knMarkerEventListener?.onDoubleTapped(mapView, marker)
                                eventData?.reset()
                            }
                            TouchType.TOUCH_LONG_PRESS -> {
                                if (!marker.useLongPressed) continue@loop
                                knMarkerEventListener?.onLongPressed(mapView, marker)
                                eventData?.reset()
                            }
                            else -> {
                                // callType 0 comes from a callout-bubble hit and fires the bubble
                                // callback without checking useSingleTapped.
                                if (clickInfo.callType == 0) {
                                    knMarkerEventListener?.onCalloutBubbleSelected(
                                        mapView,
                                        marker
                                    )
                                } else if (marker.useSingleTapped) knMarkerEventListener?.onSingleTapped(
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

    internal var routeIdGroups: List<List<Long>>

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
    internal var mapView: KNBaseMapView

}
