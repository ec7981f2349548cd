/*
 * Keeps one map view's render loop, camera, themes and touch events in step. A background handler
 * thread keeps asking for frames every 14 ms until an update completes or a retry limit is
 * reached. A second thread runs camera sync, move-finish and cancel messages in order. Click and
 * miss callbacks from markers, the user location, POIs and route lines write into the shared
 * `eventData` and call `notifyEventData`; `dispatchEvent` then passes the collected event to at
 * most one target. The last init block runs after every property initializer above it, so all
 * handlers and listeners exist before the surface manager is initialized and observers are
 * registered.
 */
package com.brisavik.knsdk.map.knmaprenderer.renderer.idl

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import androidx.lifecycle.MutableLiveData
import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.KN_DEBUG_MODE
import com.brisavik.knsdk.label.CameraAnimator
import com.brisavik.knsdk.camera.CameraState
import com.brisavik.knsdk.listener.KNMapPoiClickListener
import com.brisavik.knsdk.listener.KNMapPriorityClickListener
import com.brisavik.knsdk.click.KNMapRouteClickListener
import com.brisavik.knsdk.listener.KNMapUserLocationClickListener
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.map.knmaploader.parking.settings.KNMapParkingLotProperties
import com.brisavik.knsdk.map.knmaprenderer.objects.KNCarCanvas
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCameraUpdate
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
import com.brisavik.knsdk.maprender.AnimationStopListener
import com.brisavik.knsdk.maprender.KNMapSurfaceManager
import com.brisavik.knsdk.gesture.RenderListener
import com.brisavik.knsdk.support.CarCanvasSupport
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.value.KNMapScaleValue
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.Queue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.Pair

class KNMapControlManager(context: Context, surfaceManager: KNMapSurfaceManager,
                          width: Float, height: Float, isCarApp: Boolean) : KNMapViewApi,
  KNCameraUpdateAnimationObserver, KNRouteThemeStateObserver, AnimationStopListener, RenderListener {

  /**
   * Set back to false by camera sync message 1, after `onMoveFinish` returns.
   */
  var isCameraMoving = false
  /**
   * Still false when `routeTheme` is initialized, because it is declared first and the constructor
   * cannot change it before then.
   */
  var isTrafficMode = false

  /**
   * Formatted once, from the time the instance is constructed.
   */
  private val logFileName = "localLog_" + SimpleDateFormat("yy.MM.dd HH:mm", Locale.getDefault()).format(
    Date(System.currentTimeMillis()))

  /**
   * Lowest retry limit for the render loop. A message payload can raise the limit but never lower
   * it below 45.
   */
  private val maxRetryCount = 45

  private var renderUpdateHandler: Handler?
  private var renderUpdateThread: HandlerThread?

  init {
    // The thread name includes `hashCode()`, so each instance gets its own named thread.
    val thread = HandlerThread("render_update_handler_${hashCode()}")
    thread.start()
    renderUpdateHandler = object : Handler(thread.looper) {
      override fun handleMessage(msg: Message) {
        // Any exception is swallowed. The message is then not re-posted, so that retry chain
        // stops.
        try {
          // Outside on-demand rendering, continue only while the surface thread state is 0.
          if (getKnMapView()?.renderMode != GLSurfaceView.RENDERMODE_WHEN_DIRTY) {
            // In continuous render mode, the loop goes on only when the surface thread reports
            // state 0. A null manager, or a missing surface thread (treated as state 1), stops the
            // chain without counting a retry.
            val manager = this@KNMapControlManager.surfaceManager
            val surfaceReady = if (manager != null) {
              val surfaceThread = manager.surfaceThread
              val state = if (surfaceThread != null) {
                // The surface state is read under the shared `surfaceLock` so the value is
                // consistent with the renderer thread.
                synchronized(KNMapSurfaceManager.surfaceLock) { surfaceThread.surfaceState }
              } else {
                1
              }
              state == 0
            } else {
              false
            }
            if (!surfaceReady) return
          }

          // With no view attached, the frame is requested straight from the surface manager.
          if (getKnMapView() == null) {
            this@KNMapControlManager.surfaceManager?.requestRender()
          } else {
            getKnMapView()?.requestRender()
          }

          // Example: a payload of 100 gives a limit of 100, a payload of 10 gives 45, and a
          // missing or non-Int payload gives 45.
          val maxCount = maxOf((msg.obj as? Int) ?: maxRetryCount, maxRetryCount)

          // Checked after the render request, so one more frame is still requested before the loop
          // stops.
          if (getCompleteUpdate()) return

          // Each pass re-posts message 0 after 14 ms. With the default limit, the loop makes 45
          // passes, at least about 630 ms. At the limit, the update is marked complete and the
          // counter is reset for the next run.
          setRetryCount(getRetryCount() + 1)
          if (getRetryCount() < maxCount) {
            this@KNMapControlManager.renderUpdateHandler?.sendEmptyMessageDelayed(0, 14)
          } else {
            setCompleteUpdate(true)
            setRetryCount(0)
          }
        } catch (e: Exception) {
        }
      }
    }
    renderUpdateThread = thread
  }

  /**
   * Given the highest priority and hidden at start. Its render update requests are routed back
   * through this manager.
   */
  val userLocation = KNMapUserLocation().apply {
    setPriority(Integer.MAX_VALUE)
    setVisible(false)
    setVisibleGuideLine(false)
    setRenderUpdateCommand(this@KNMapControlManager)
  }

  /**
   * The scale values and `coordinate` start from the same x/y pair, so they agree before the first
   * camera update.
   */
  private val coordinateXBits = KNMapScaleValue(309840.0f)
  private val coordinateYBits = KNMapScaleValue(552483.0f)
  private var coordinate: FloatPoint = FloatPoint(309840.0f, 552483.0f)
  var flingEventDestCoordinate: FloatPoint = FloatPoint(0f, 0f)
  val isMapBusy = AtomicBoolean(false)
  private var anchor: FloatPoint = FloatPoint(0.5f, 0.5f)
  val bearingBits = KNMapScaleValue(0.0f)
  val tiltBits = KNMapScaleValue(0.0f)
  val zoomBits = KNMapScaleValue(1.0f)

  var zoom = 1.0f
  var isRenderEnabled = true

  /**
   * Drive display uses the drive day or night theme, and every other display type uses search. The
   * theme is flagged as a dummy.
   */
  private var mapTheme: KNMapTheme = when (getDisplayType()) {
    KNDisplayType.KNDisplayType_DRIVE ->
      if (getNight()) KNMapTheme.driveNight() else KNMapTheme.driveDay()
    else -> if (getNight()) KNMapTheme.searchNight() else KNMapTheme.searchDay()
  }.apply { setDummy(true) }

  /**
   * Since `isTrafficMode` is still false here, construction always picks a drive route theme, day
   * or night.
   */
  private var routeTheme : KNMapRouteTheme =
    if (!isTrafficMode) {
      if (getNight()) KNMapRouteTheme.driveNight().apply { setDummy(true) } else KNMapRouteTheme.driveDay().apply { setDummy(true) }
    } else {
      if (getNight()) KNMapRouteTheme.trafficNight().apply { setDummy(true) } else KNMapRouteTheme.trafficDay().apply { setDummy(true) }
    }


  /** Map Setting **/
  //TiltGesture 허용 여부
  var useTiltGesture = true

  //Zoom Gesture 허용 여부
  var useZoomGesture = true

  //Bearing Gesture 허용 여부
  var useBearingGesture = true

  //Panning Gesture 허용 여부
  var usePanningGesture = true

  //Panning Gesture On Zoom 허용 여부
  var usePanningGestureOnZoom = true

  /** Park Lot Setting **/
  var parkingLotProperties = if (KNSDK.configuration?.useParkingLot() != false) KNMapParkingLotProperties(this) else null

  /**
   * Created only in debug mode and null otherwise. Callers must handle null.
   */
  var circleQueue: Queue<KNMapCircle>? = if (KN_DEBUG_MODE()) LinkedList() else null

  val debugMatchedGpsCircleMap: LinkedList<*>? = if (KN_DEBUG_MODE()) LinkedList<KNMatchedGpsCircle>() else null

  /** MapDrawMbr **/
  var boundingBox: MBR =  MBR(IntPoint(), IntPoint())

  /** Camera Update Handler **/
  private var cameraSyncThread: HandlerThread? = HandlerThread("sync_camera_handler_thread[${hashCode()}]").apply { start() }

  // what: 0 = sync camera state, 1 = move finished, 2 = cancel current animation
  private var cameraSyncHandler = object : Handler(cameraSyncThread!!.looper) {
    // Only this handler thread reads and writes the counter. Its parity alternates the last
    // argument to `syncCamera`: the first sync after a reset passes true, the second false, the
    // third true.
    var syncCount = 0

    override fun handleMessage(msg: Message) {
      when (msg.what) {
        0 -> {
          val pair = msg.obj as? Pair<*, *>
          if (pair != null) {
            // A payload that is not a Pair is ignored, but the counter still advances.
            syncCamera((pair.first as? CameraState), (pair.second as? KNMapCameraUpdate), syncCount % 2 == 0)
          }
          syncCount++
        }
        1 -> {
          // Finishing a move resets `syncCount`, so the next sequence of syncs starts again with
          // true.
          onMoveFinish((msg.obj as? KNMapCameraUpdate))
          isCameraMoving = false
          syncCount = 0
        }
        2 -> {
          knAnimateCamera.currentAnimation?.cancel()
        }
      }
    }
  }

  private val moveCameraListener = object : OnKNMoveCameraListener {
    override fun onMoveFinish() {
      // The bounding box is refreshed before `callbackDelay` is told, so the callback sees the
      // final visible area.
      boundingBox = getMapDrawMbr()
      callbackDelay?.onMoveFinish()
    }
  }

  private val markerActionListener = object : KNMarkerActionObserver {
    override fun finishMoveMarker(knMapMarker: KNMapMarker) {
      // Only forwarded when the view is a `KNMapView` or absent, and only for markers that have a
      // marker object.
      if (knMapMarker.getMarkerObject() != null && (getKnMapView() is KNMapView || getKnMapView() == null))
        getKnMarkerEventListener()?.onMarkerAnimateEnded(getKnMapView() as? KNMapView, knMapMarker)
    }

    override fun onClick(marker: KNMapMarker, z: Boolean) {
      if (getKnMapView() is KNMapView || getKnMapView() == null) {
        // Maps the flag to a click type: true becomes 0 and false becomes 1. In `dispatchEvent`,
        // type 0 selects the callout bubble instead of the single-tap callback.
        priorityClickListener.onMarkerClick(getKnMapView() as? KNMapView, marker, if (!z) 1 else 0)
      }
    }

    override fun onMissClick() {
      // Unlike the other miss handlers, this one notifies only when a state object exists.
      eventData?.state?.let {
        it.marker = EventData.StateType.RECEIVING
        notifyEventData()
      }
    }
  }

  private val renderCallback = object: KNMapUserLocationClickListener {
    override fun onClick(userLocation: KNMapUserLocation) {
      priorityClickListener.onUserLocationClick(getKnMapView() as? KNMapView, userLocation)
    }

    override fun onMissClick() {
      // A miss records only the state, leaving the stored click data as it is.
      eventData?.state?.userLocation = EventData.StateType.RECEIVING
      notifyEventData()
    }
  }

  private val poiClickListener = object : KNMapPoiClickListener {
    override fun onClick(knPOIId: Long, poiIdName: Array<out String>?, coordinate: FloatPoint) {
      priorityClickListener.onPoiClick(knPOIId, poiIdName, coordinate)

    }

    override fun onMissClick() {
      eventData?.state?.poi = EventData.StateType.RECEIVING
      notifyEventData()
    }

  }

  private val routeClickListener = object : KNMapRouteClickListener {
    override fun onClick(route: KNRoute, routeIndex: Int) {
      priorityClickListener.onRouteClick(route, routeIndex)
    }

    override fun onMissClick() {
      eventData?.state?.route = EventData.StateType.RECEIVING
      notifyEventData()
    }

  }

  private val poiPropertiesListener = object : KNMapPOIProperties.PropertyObserver {
    override fun onVisibleChanged(visible: Boolean) {
      // Does nothing while no renderer is active.
      activeRenderer()?.let {
        it.poiVisible = visible
      }
    }
  }

  private val routePropertiesListener = object : KNMapRouteProperties.PropertyObserver {
    override fun onVisibleRouteChanged(visible: Boolean) {
      // Route and arrow visibility go to the route theme, while road carto goes to the renderer's
      // route layer.
      getRouteProperties()?.getTheme()?.setVisibleRoute(visible)
    }

    override fun onVisibleRGArrowChanged(visible: Boolean) {
      getRouteProperties()?.getTheme()?.setVisibleRGArrow(visible)
    }

    override fun onRoadCartoChanged(roadCartoEnable: Boolean) {
      activeRenderer()?.let {
        it.routeLayer.roadCartoEnabled = roadCartoEnable
      }
    }

    override fun onThemeChanged(theme: KNMapRouteTheme) {
      setRouteTheme(theme)
    }
  }

  var multiWindowEnter = AtomicBoolean(false)

  var nowTouchType = TouchType.TOUCH_IDLE
  var upToTouchType = TouchType.TOUCH_IDLE
  var upToDoubleTapTouchType = TouchType.TOUCH_IDLE

  private var viewWidth: Float = -1f
  private var viewHeight: Float = -1f

  internal var knAnimateCamera: CameraAnimator = CameraAnimator(this)

  /**
   * Each callback stores its payload, marks that source's state as RECEIVING, and then notifies.
   */
  internal val priorityClickListener = object : KNMapPriorityClickListener {
    override fun onMarkerClick(view: KNMapView?, marker: KNMapMarker?, clickType: Int) {
      eventData?.marker = EventDataClickInfo(view, marker, clickType)
      eventData?.state?.marker = EventData.StateType.RECEIVING
      notifyEventData()
    }

    override fun onUserLocationClick(view: KNMapView?, userLocation: KNMapUserLocation?) {
      eventData?.userLocation = EventDataUserLocation(view, userLocation)
      eventData?.state?.userLocation = EventData.StateType.RECEIVING
      notifyEventData()
    }

    override fun onPoiClick(poiId: Long, name: Array<out String>?, coordinate: FloatPoint) {
      eventData?.poi = EventDataPoi(poiId, name, coordinate)
      eventData?.state?.poi = EventData.StateType.RECEIVING
      notifyEventData()
    }

    override fun onRouteClick(route: KNRoute, routeIndex: Int) {
      eventData?.route = EventDataRoute(route, routeIndex)
      eventData?.state?.route = EventData.StateType.RECEIVING
      notifyEventData()
    }

    override fun onMapTouch(view: KNMapView?, point: IntPoint, coordinate: FloatPoint, t: TouchType) {
      eventData?.touch = EventDataTouch(view, point, coordinate, t)
      eventData?.state?.touch = EventData.StateType.RECEIVING
      notifyEventData()
    }

    // Hands the collected event to the first target in priority order that accepts the touch type.
    fun dispatchEvent() {
      // Multi-touch gestures discard the collected event without dispatching it.
      if (getTouchCount() >= 2) {
        eventData?.clear()
        return
      }

      for (target in priority) {
        // With no touch data, the event is treated as a single tap.
        val touchType = eventData?.touch?.touchType ?: TouchType.TOUCH_SINGLE_TAP

        when (target) {
          TouchTarget.MARKER -> {
            // A target with no data, or one that has not enabled the gesture, falls through to the
            // next target in priority order.
            val info = eventData?.marker ?: continue
            val marker = info.marker
            if (marker == null || !marker.isVisible()) continue

            val view = getKnMapView() as? KNMapView
            activeRenderer()

            if (touchType == TouchType.TOUCH_DOUBLE_TAP) {
              if (!marker.getUseDoubleTapped()) continue
              getKnMarkerEventListener()?.onDoubleTapped(view, marker)
              eventData?.clear()
            } else if (touchType == TouchType.TOUCH_LONG_PRESS) {
              if (!marker.getUseLongPressed()) continue
              getKnMarkerEventListener()?.onLongPressed(view, marker)
              eventData?.clear()
            } else {
              // Example: clickType 0 always fires the callout callback. With clickType 1 and
              // single tap disabled, no callback fires, but the loop still ends at the break
              // below, so lower-priority targets do not get the event.
              if (info.clickType == 0) getKnMarkerEventListener()?.onCalloutBubbleSelected(view, marker) else if (marker.getUseSingleTapped()) getKnMarkerEventListener()?.onSingleTapped(view, marker)
              eventData?.clear()
            }
          }
          TouchTarget.USER_LOCATION -> {
            val info = eventData?.userLocation ?: continue
            val location = info.userLocation
            if (location == null || !location.isVisible()) continue
            val view = getKnMapView() as? KNMapView
            activeRenderer()

            val eventListener = location.getEventListener()
            if (touchType == TouchType.TOUCH_DOUBLE_TAP) {
              if (!location.getUseDoubleTapped()) continue
              eventListener?.onDoubleTapped(view, location)
              eventData?.clear()
            } else if (touchType == TouchType.TOUCH_LONG_PRESS) {
              if (!location.getUseLongPressed()) continue
              eventListener?.onLongPressed(view, location)
              eventData?.clear()
            } else {
              if (!location.getUseSingleTapped()) continue
              eventListener?.onSingleTapped(view, location)
              eventData?.clear()
            }
          }
          TouchTarget.POI -> {
            val info = eventData?.poi ?: continue
            // POI and route targets also need their properties object to be present and visible. A
            // null properties object counts as disabled.
            if (getPoiProperties()?.isVisible() != true) continue
            val view = getKnMapView() as? KNMapView
            activeRenderer()
            val eventListener = getPoiProperties()?.getEventListener()
            if (touchType == TouchType.TOUCH_DOUBLE_TAP) {
              if (getPoiProperties()?.getUseDoubleTapped() != true) continue
              eventListener?.onDoubleTapped(view, info.poiId, info.names, info.coordinate)
              eventData?.clear()
            } else if (touchType == TouchType.TOUCH_LONG_PRESS) {
              if (getPoiProperties()?.getUseLongPressed() != true) continue
              eventListener?.onLongPressed(view, info.poiId, info.names, info.coordinate)
              eventData?.clear()
            } else {
              if (getPoiProperties()?.getUseSingleTapped() != true) continue
              eventListener?.onSingleTapped(view, info.poiId, info.names, info.coordinate)
              eventData?.clear()
            }
          }
          TouchTarget.ROUTE_LINE -> {
            val info = eventData?.route ?: continue
            if (getRouteProperties()?.isVisible() != true) continue

            val view = getKnMapView() as? KNMapView
            activeRenderer()
            val eventListener = getRouteProperties()?.getEventListener()
            if (touchType == TouchType.TOUCH_DOUBLE_TAP) {
              if (getRouteProperties()?.getUseDoubleTapped() != true) continue
              eventListener?.onDoubleTapped(view, info.route, info.index)
              eventData?.clear()
            } else if (touchType == TouchType.TOUCH_LONG_PRESS) {
              if (getRouteProperties()?.getUseLongPressed() != true) continue
              eventListener?.onLongPressed(view, info.route, info.index)
              eventData?.clear()
            } else {
              if (getRouteProperties()?.getUseSingleTapped() != true) continue
              eventListener?.onSingleTapped(view, info.route, info.index)
              eventData?.clear()
            }
          }
          // Plain map touches have no enable flags. They are handled whenever touch data exists,
          // including by a null listener.
          TouchTarget.NORMAL_TOUCH -> {
            val info = eventData?.touch ?: continue
            activeRenderer()
            if (touchType == TouchType.TOUCH_DOUBLE_TAP) {
              getMapViewEventListener()?.onDoubleTapped(info.view, info.screenPoint, info.coordinate)
            } else if (touchType == TouchType.TOUCH_LONG_PRESS) {
              getMapViewEventListener()?.onLongPressed(info.view, info.screenPoint, info.coordinate)
            } else {
              getMapViewEventListener()?.onSingleTapped(info.view, info.screenPoint, info.coordinate)
            }
            eventData?.clear()
          }
        }

        // Reached only by a branch that did not continue, so at most one target handles each
        // event.
        break
      }

      // Always cleared at the end, so an event that no target accepts is dropped.
      eventData?.clear()
    }
  }


  var mapName = ""
  private val mainHandler = Handler(Looper.getMainLooper())

  internal val camera = CameraState()
  internal val pendingCameraState = CameraState()

  internal val cameraLiveData = MutableLiveData<CameraState>()

  val commandQueue = LinkedList<EventUnit>()

  var routeIdGroups: List<List<Long>> = ArrayList()
  val defaultDuration = 5000f

  var zoomRange = Pair(0.16f, 5000.0f)

  /**
   * Nullable, and every use goes through safe calls.
   */
  internal var eventData: EventData? = EventData()

  val context: Context = context
  internal var surfaceManager: KNMapSurfaceManager? = surfaceManager

  /** Route Touched **/
  class EventDataRoute(internal val route: KNRoute, internal val index: Int) {
    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is EventDataRoute) return false

      if (route != other.route) return false
      if (index != other.index) return false

      return true
    }

    override fun hashCode(): Int {
      var result = route.hashCode()
      result = 31 * result + index
      return result
    }

    override fun toString(): String {
      return "EventDataRoute(route=$route, index=$index)"
    }
  }

  /**
   * `value` is only a constructor parameter and is not stored as a property.
   */
  enum class TouchTarget(value: Int) {
    MARKER(0),
    USER_LOCATION(1),
    POI(2),
    ROUTE_LINE(3),
    NORMAL_TOUCH(4)
  }

  init {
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
            textSize = getLocalDipUtils().scale() * 15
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
    KNSDK.knStylePublisher?.register(this, hashCode())
    activeRenderer()?.addRenderObserver(this)
  }
}
