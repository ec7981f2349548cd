/*
 * Holds the state of a map controller that serves as the map view API and also receives
 * camera-update animation, route-theme, animation-stop and render callbacks. Its fields group
 * listeners, themes and properties, a main Handler with two optional handler threads, a command
 * queue, gesture switches, camera values and counters. Camera state is kept as a current and a
 * pending CameraState, and is published through a LiveData. Every lateinit property must be
 * assigned before it is first read.
 */
package com.brisavik.knsdk.map.knmaprenderer.renderer.idl

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import androidx.lifecycle.MutableLiveData
import com.brisavik.knsdk.common.gps.KNGPSData
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.label.CameraAnimator
import com.brisavik.knsdk.label.KNObjectSelector
import com.brisavik.knsdk.core.CameraState
import com.brisavik.knsdk.scale.KNMapScaleValue
import com.brisavik.knsdk.kpi.KpiLogger
import com.brisavik.knsdk.gesture.RenderListener
import com.brisavik.knsdk.maprender.AnimationStopListener
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.map.knmaploader.parking.settings.KNMapParkingLotProperties
import com.brisavik.knsdk.map.knmapview.KNBaseMapView
import com.brisavik.knsdk.map.knmapview.TouchType
import com.brisavik.knsdk.map.knmapview.idl.KNMapPOIProperties
import com.brisavik.knsdk.map.knmapview.idl.KNMapRouteProperties
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewEventListener
import com.brisavik.knsdk.map.knmapview.idl.KNMarkerEventListener
import com.brisavik.knsdk.map.knmapview.idl.KNRouteThemeStateObserver
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapCircle
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapUserLocation
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapTheme
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * One instance implements all five interfaces, so the same object that serves the map view API is
 * also the receiver for each of these callback types.
 */
class KNMapControlManager : KNMapViewApi, KNCameraUpdateAnimationObserver, KNRouteThemeStateObserver, AnimationStopListener, RenderListener {

    /**
     * Being lateinit, reading mapView before it is assigned throws
     * UninitializedPropertyAccessException rather than returning null.
     */
    lateinit var mapView: KNBaseMapView

    val context: Context
    val markerActionListener: MarkerActionListener
    val renderCallback: UserLocationActionListener
    val poiClickListener: PoiActionListener
    val routeClickListener: RouteActionListener
    val poiPropertiesListener: PoiPropertiesListener
    val routePropertiesListener: RoutePropertiesListener
    val surfaceManager: SurfaceManager
    val moveCameraListener: MoveCameraListener
    lateinit var parkingLotProperties: KNMapParkingLotProperties

    lateinit var poiProperties: KNMapPOIProperties
    lateinit var routeProperties: KNMapRouteProperties

    var markerEventListener: KNMarkerEventListener? = null
    var mapViewEventListener: KNMapViewEventListener? = null

    var objectSelector: KNObjectSelector? = null
    var mapRenderer: MapRenderer? = null

    val userLocation: KNMapUserLocation

    lateinit var mapTheme: KNMapTheme
    lateinit var routeTheme: KNMapRouteTheme

    val mainHandler: Handler

    /**
     * Elements are typed as Any, so code that takes a command out must check or cast its type
     * before using it.
     */
    val commandQueue: LinkedList<Any>

    /**
     * Each thread and its handler are nullable and start as null, so code using them must handle
     * the case where they have not been created yet.
     */
    var renderUpdateThread: HandlerThread? = null
    var renderUpdateHandler: RenderUpdateHandler? = null

    var cameraSyncThread: HandlerThread? = null
    var cameraSyncHandler: CameraSyncHandler? = null

    var eventData: EventData? = null
    var eventDispatcher: EventDispatcher? = null

    lateinit var coordinate: FloatPoint
    lateinit var flingEventDestCoordinate: FloatPoint
    val coordinateXBits: KNMapScaleValue
    val coordinateYBits: KNMapScaleValue

    /**
     * AtomicBoolean lets this flag be read and changed from different threads without a lock.
     */
    val isMapBusy: AtomicBoolean

    lateinit var anchor: FloatPoint
    val zoomBits: KNMapScaleValue
    val tiltBits: KNMapScaleValue
    val bearingBits: KNMapScaleValue

    var useTiltGesture: Boolean = false
    var useZoomGesture: Boolean = false
    var useBearingGesture: Boolean = false
    var usePanningGesture: Boolean = false
    var usePanningGestureOnZoom: Boolean = false

    /**
     * Nullable, so code reading the zoom range has to handle a missing pair as well as its first
     * and second values.
     */
    var zoomRange: Pair<Float, Float>? = null

    /**
     * Here the AtomicBoolean reference itself may be null, which is a separate case from it
     * holding false.
     */
    var multiWindowEnter: AtomicBoolean? = null

    var circleQueue: Queue<KNMapCircle>? = null
    var routeIdGroups: List<List<Long>>? = null
    val debugMatchedGpsCircleMap: LinkedList<KNMapCircle>
    var boundingBox: MBR? = null

    var logFileName: String? = null

    val mapName: String

    lateinit var kpiLogger: KpiLogger

    /**
     * These three touch-type fields are lateinit too, so each must be assigned before it is read.
     */
    lateinit var nowTouchType: TouchType
    lateinit var upToTouchType: TouchType
    lateinit var upToDoubleTapTouchType: TouchType
    var zoom: Float = 0.0f
    var bearing: Float = 0.0f
    var tilt: Float = 0.0f
    /**
     * Counters and flags such as these start at zero or false when the object is created.
     */
    var lastUpdateDelay = 0
    var zoomRangeChanged = false
    var useZoomRangeToLevel = false

    var isRenderEnabled = false
    val zoomOutLimitOnTrafficMode: Float

    var viewWidth = 0.0f
    var viewHeight = 0.0f

    var gpsOrigin: KNGPSData? = null
    var gpsMatched: KNGPSData? = null

    lateinit var cameraAnimator: CameraAnimator

    var touchEventPointCount = 0
    var touchCount = 0
    var onPauseState = false

    /**
     * retryCount is mutable and starts at 0, while maxRetryCount is read-only, so the limit it is
     * compared with cannot change later.
     */
    var retryCount = 0
    val maxRetryCount: Int
    var completeUpdate = false

    var isCameraMoving = false

    /**
     * Both camera-state references are read-only, so the current and pending states stay as two
     * separate objects for the controller's lifetime.
     */
    val currentCameraState: CameraState
    val pendingCameraState: CameraState
    /**
     * Observers of this MutableLiveData receive the CameraState values that are set or posted on
     * it.
     */
    val cameraLiveData: MutableLiveData<CameraState>
}
