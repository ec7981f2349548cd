/*
 * Hosts the map as a GLSurfaceView and hands nearly every map operation, camera value and overlay
 * call to one KNMapControlManager. When that manager is null, each call returns a fixed fallback
 * instead. Setters store the value in a local backing field and also push it to the manager.
 * Camera getters read the manager first, so the local field only matters once the manager is gone.
 * initMapView must run once with a renderer before drawing starts: it picks the GL ES client
 * version, installs the renderer, and copies the user location and parking lot properties out of
 * the manager. Window attach, detach, configuration and host-activity callbacks decide the
 * manager's fate: in multi-window mode with a live activity it is kept and flagged for a renderer
 * reset, otherwise it is destroyed and set to null, after which every call is a no-op.
 */
package com.brisavik.knsdk.map.knmapview

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.graphics.RectF
import android.opengl.EGL14
import android.opengl.GLSurfaceView
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.View
import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.KNLanguageType
import com.brisavik.knsdk.KNSDK
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import com.brisavik.knsdk.gesture.MapGestureHandler
import com.brisavik.knsdk.label.KNObjectSelector
import com.brisavik.knsdk.KN_DEBUG_MODE
import com.brisavik.knsdk.common.gps.KNGPSData
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.gesture.BackToFrontListener
import com.brisavik.knsdk.gesture.HostActivityListener
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.actor.DipConverter
import com.brisavik.knsdk.actor.PointPropertiesListener
import com.brisavik.knsdk.core.CameraState
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.maprender.ResetRendererJob
import com.brisavik.knsdk.map.knmaploader.parking.settings.KNMapParkingLotProperties
import com.brisavik.knsdk.map.knmaprenderer.MoveAnimationPoint
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCameraUpdate
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCoordinateRegion
import com.brisavik.knsdk.map.knmaprenderer.renderer.idl.KNMapControlManager
import com.brisavik.knsdk.map.knmapview.idl.KNMapPOIProperties
import com.brisavik.knsdk.map.knmapview.idl.KNMapRouteProperties
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewEventListener
import com.brisavik.knsdk.map.knmapview.idl.KNMarkerEventListener
import com.brisavik.knsdk.map.knmapview.idl.KNMiniMapImageLoadListener
import com.brisavik.knsdk.map.knmapview.idl.OnKNMoveCameraListener
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapCircle
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapMarker
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolygon
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolyline
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapSegmentPolyline
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapUserLocation
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.KNMapThemePreset
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapTheme
import com.brisavik.knsdk.render.GlEs3Renderer
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.glview.FpsDisplay
import com.brisavik.knsdk.glmap.KNGlMapView
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.network.NetworkThreadControl
import com.brisavik.knsdk.network.ResumeRequest
import java.io.FileNotFoundException
import java.lang.ref.WeakReference
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * [KNMapViewApi] 인터페이스를 내부에서 구현한다.
 *
 */
open class KNBaseMapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    GLSurfaceView(context, attrs), KNMapViewApi,
    BackToFrontListener, HostActivityListener {

    // 카메라 위치
    var coordinate = FloatPoint(309840f, 552483f)
        get() {
            // The manager's value wins while the manager exists. The backing field changes only
            // through this setter, so once the manager is set to null this getter returns the last
            // value assigned here, not the last position the manager reached.
            return knMapControlManager?.coordinate ?: field
        }
        /**
         * Writes both copies so the value survives if the manager is later released. The
         * initializer writes straight to the field, so the starting coordinate never reaches the
         * manager through this setter.
         */
        internal set(value) {
            field = value
            knMapControlManager?.coordinate = value
        }

    /**
     * MapView에서 사용하는 API의 기능을 하나로 모은 클래스.
     *
     */
    internal var knMapControlManager: KNMapControlManager? = KNMapControlManager(this)

    // GL ES 렌더러 인터페이스
    var renderer: MapRenderer? = null

    // 초기화 유무
    @Volatile
    var isInitialize = false
        /**
         * Becomes true only after a successful initMapView and false when the renderer check
         * fails. It is volatile, so a read on another thread sees the latest write.
         */
        private set

    /**
     * Filled from the manager inside initMapView. It stays null if the manager was already gone
     * when initialization ran.
     */
    var userLocation: KNMapUserLocation? = null
        private set

    // 카메라 방위각
    var bearing = 0f
        get() {
            // Same pattern as coordinate: the manager's value first, the last locally assigned
            // value as the fallback.
            return knMapControlManager?.bearing ?: field
        }
        internal set(value) {
            field = value
            knMapControlManager?.bearing = value
        }

    // 카메라 틸트
    var tilt = 0f
        get() {
            return knMapControlManager?.tilt ?: field
        }
        internal set(value) {
            field = value
            knMapControlManager?.tilt = value
        }

    // 카메라 줌
    var zoom = 1f
        get() {
            // With no manager and no assignment, this returns 1f, the field's starting value.
            return knMapControlManager?.zoom ?: field
        }
        internal set(value) {
            field = value
            knMapControlManager?.zoom = value
        }

    // 교통 정보 표출
    var isVisibleTraffic = false
        set(value) {
            field = value
            // There is no custom getter, so reads always return the local field; a change made
            // directly on the manager is not reflected here.
            knMapControlManager?.setVisibleTraffic(value)
        }

    // 3D 빌딩 표출
    var isVisibleBuilding = true
        set(value) {
            field = value
            // Reads come from the local field, as with isVisibleTraffic. The starting true is
            // pushed to the manager only once the property is assigned.
            knMapControlManager?.setVisibleBuilding(value)
        }

    /**
     * The default is the drive day preset with dummy set through apply. It is handed to the
     * manager only when the property is assigned.
     */
    var mapTheme: KNMapTheme = KNMapThemePreset.driveDayPreset.apply { isDummy = true }
        set(value) {
        field = value
        knMapControlManager?.mapTheme = value
    }

    /**
     * 지도 내 경로 테마 set get
     *
     */
    @Suppress("DEPRECATION")
    @Deprecated(message = "KNBaseMapView.routeProperties 사용을 권장합니다.")
    internal var routeTheme: KNMapRouteTheme =
        (knMapControlManager?.routeTheme ?: KNMapRouteTheme.driveDay()).apply { isDummy = true }

        /**
         * The initial value is read from the manager during construction. This works because
         * knMapControlManager is declared, and so initialized, earlier in the class. With no
         * manager, the drive day theme is used; either way dummy is set to true.
         */
        internal set(value) {
            field = value
            knMapControlManager?.routeTheme = value
        }

    // 기울기 제스처 사용 여부
    var useTiltGesture = true
        set(value) {
            field = value
            knMapControlManager?.useTiltGesture = value
        }

    // 줌 제스처 사용 여부
    var useZoomGesture = true
        set(value) {
            field = value
            knMapControlManager?.useZoomGesture = value
        }

    // 방위각 제스처 사용 여부
    var useBearingGesture = true
        set(value) {
            field = value
            knMapControlManager?.useBearingGesture = value
        }

    // 이동 제스처 사용 여부
    var usePanningGesture = true
        set(value) {
            field = value
            knMapControlManager?.usePanningGesture = value
        }

    // 줌 시 이동 제스처 사용 여부 ( 이동 여부가 true 인 경우만 만작동 )
    var usePanningGestureOnZoom = true
        set(value) {
            field = value
            // Kept apart from usePanningGesture. isPanningEnabledOnZoom combines the two, so this
            // flag only has an effect there while panning is also enabled.
            knMapControlManager?.usePanningGestureOnZoom = value
        }

    /**
     * 주차장 속성에 관한 interface에 대한 정보.
     *
     */
    var parkingLotProperties: KNMapParkingLotProperties? = null

    /**
     * POI 속성에 대한 정보.
     *
     */
    var poiProperties: KNMapPOIProperties? = null
        set(value) {
            field = value
            // Forwarded as-is, including null.
            knMapControlManager?.poiProperties = value
        }

    /**
     * 경로 속성에 대한 정보.
     *
     */
    var routeProperties: KNMapRouteProperties? = null
        set(value) {
            field = value
            knMapControlManager?.routeProperties = value
        }

    var gpsOrigin: KNGPSData? = null
        set(value) {
            // Ignored entirely unless KN_DEBUG_MODE() returns true. Otherwise the field stays null
            // and the manager gets no GPS data from this setter.
            if (!KN_DEBUG_MODE()) return

            field = value
            knMapControlManager?.setGpsOrigin(value)
        }

    var gpsMatched: KNGPSData? = null
        set(value) {
            // The same debug-only guard as gpsOrigin.
            if (!KN_DEBUG_MODE()) return

            field = value
            knMapControlManager?.setGpsMatched(value)
        }

    // 마커 관련 [KNMarkerEventListener]
    var knMarkerEventListener: KNMarkerEventListener? = null
        set(value) {
            field = value
            // Kept locally too, so it can be read back after the manager is released, although
            // nothing delivers events to it then. The manager also hooks its marker hits up to the
            // renderer while a listener is set.
            knMapControlManager?.setKnMarkerEventListener(value)
        }

    // 지도 뷰 관련 [KNMapViewEventListener]
    var mapViewEventListener: KNMapViewEventListener? = null
        set(value) {
            field = value
            knMapControlManager?.mapViewEventListener = value
        }

    // dp 단위 처리 유틸
    var knDipUtils: DipConverter = DipConverter(context)

    /**
     * 지도의 anchor point
     *
     */
    var anchor = FloatPoint(0.5f, 0.5f)
        /**
         * Attaches a PointPropertiesListener to the new point, so a later change to its x or y
         * alone is copied onto the manager's anchor. The setter then hands the whole point to the
         * manager.
         */
        internal set(value) {
            field = value
            field.setPointPropertiesListener(object : PointPropertiesListener<Any?> {
                override fun updateX(pF: Any?) {
                    // The listener gets an untyped value and casts it to Number, so only numeric
                    // updates are expected; an Int 1 becomes 1f.
                    knMapControlManager?.anchor?.x = (pF as Number).toFloat()
                }

                override fun updateY(pF: Any?) {
                    knMapControlManager?.anchor?.y = (pF as Number).toFloat()
                }
            })

            // Assigned after the listener is attached, so the manager receives a point that
            // already reports per-axis changes.
            knMapControlManager?.anchor = field
        }

    init {
        // Asks GLSurfaceView to keep the EGL context, and the GL resources loaded in it, across
        // onPause when the device allows it.
        setPreserveEGLContextOnPause(true)

        // EGL 설정 선택기 (RGB 8비트, 멀티샘플 2, 깊이 16)
        val eglConfigChooser = GLSurfaceView.EGLConfigChooser { egl, display ->
            val configAttributes = intArrayOf(
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_SAMPLES, 2,
                EGL10.EGL_DEPTH_SIZE, 16,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_NONE
            )

            // Room for one config. eglChooseConfig fills at most this one slot and writes the
            // number of matches into numConfigs[0].
            val configs = arrayOfNulls<EGLConfig>(1)
            val numConfigs = IntArray(1)

            // A null egl object is treated the same as a failed call.
            val configsResult = egl?.eglChooseConfig(
                display,
                configAttributes,
                configs,
                1,
                numConfigs
            ) ?: false

            // Gives null when nothing matched or the call failed, otherwise the first matching
            // config.
            if (numConfigs[0] == 0 || !configsResult) {
                null
            } else {
                configs[0]
            }
        }
    }

    /**
     * Each getter below goes through the manager when present. Without a manager it returns a
     * fresh default, such as an empty CameraState, an empty list or zeros, and never null.
     */
    internal val cameraOnStartMotion: CameraState
        get() {
            return knMapControlManager?.cameraOnStartMotion ?: CameraState()
        }

    override val circles: List<KNMapCircle>
        get() {
            return knMapControlManager?.circles ?: listOf()
        }
    internal val currentCamera: CameraState
        get() {
            return knMapControlManager?.currentCamera ?: CameraState()
        }

    val debugOverlayViewStatus: Boolean
        get() {
            return knMapControlManager?.getDebugOverlayViewStatus() ?: false
        }

    internal val mapCameraPitchMultiply: Float
        get() {
            return knMapControlManager?.getMapCameraPitchMultiply() ?: 0f
        }

    internal val mapCameraPosition: FloatPoint
        get() {
            return knMapControlManager?.getMapCameraPosition() ?: FloatPoint(0f, 0f)
        }

    val mapCameraScale: Float
        get() {
            // Falls back to 0.5f, the same scale onConfigurationChanged writes when it resets the
            // camera.
            return knMapControlManager?.getMapCameraScale() ?: 0.5f
        }

    val mapDrawMbr: MBR
        get() {
            // The fallback is a degenerate rectangle with both corners at (0, 0).
            return knMapControlManager?.getMapDrawMbr() ?: MBR(IntPoint(0, 0), IntPoint(0, 0))
        }

    val mapToCenter: FloatPoint
        get() {
            return knMapControlManager?.mapToCenter ?: FloatPoint(0f, 0f)
        }

    override val markers: List<KNMapMarker>
        get() {
            return knMapControlManager?.markers ?: listOf()
        }

    val night: Boolean
        get() {
            return knMapControlManager?.night ?: false
        }

    override val polygons: List<KNMapPolygon>
        get() {
            return knMapControlManager?.polygons ?: listOf()
        }

    override val polylines: List<KNMapPolyline>
        get() {
            return knMapControlManager?.polylines ?: listOf()
        }

    override val routes: List<KNRoute>
        get() {
            return knMapControlManager?.routes ?: listOf()
        }

    override fun getScreenRect(region: KNMapCoordinateRegion): RectF {
        // Without a manager, an empty RectF with every edge at 0 is returned.
        return knMapControlManager?.getScreenRect(region) ?: RectF()
    }

    override val segmentPolylines: List<KNMapSegmentPolyline>
        get() {
            return knMapControlManager?.segmentPolylines ?: listOf()
        }

    internal val viewRect: RectF
        get() {
            // Without a manager, the rectangle spans the view's current size, e.g. (0, 0, 1080,
            // 1920) for a 1080 by 1920 view. Before layout it is all zeros.
            return knMapControlManager?.viewRect ?: RectF(0f, 0f, width.toFloat(), height.toFloat())
        }

    //실제 초기화 작업
    open fun initMapView(
        aRenderer: MapRenderer,
        aCompletion: ((KNError?) -> Unit)? = null
    ) {
        // Any exception in this block is turned into a C110 error passed to aCompletion, and
        // isInitialize is left as it was.
        try {
            renderer = aRenderer
            // A GlEs3Renderer needs a GL ES 3 context; every other renderer gets version 2.
            // GLSurfaceView requires this call before setRenderer.
            if (aRenderer is GlEs3Renderer) {
                setEGLContextClientVersion(3)
            } else {
                setEGLContextClientVersion(2)
            }

            // GLSurfaceView accepts setRenderer only once per view, so a second initMapView on the
            // same view throws IllegalStateException and ends in the C110 branch. The cast also
            // throws if the renderer does not implement GLSurfaceView.Renderer.
            setRenderer(renderer as GLSurfaceView.Renderer)
            knMapControlManager?.let {
                // The manager is initialized first, so the user location and parking lot
                // properties read next are the ones it has just set up.
                it.initMapView()
                userLocation = knMapControlManager?.let { manager ->
                    parkingLotProperties?.destroyInstance()
                    parkingLotProperties = manager.parkingLotProperties
                    manager.userLocation
                }
            }
            if (renderer != null) {
                // The DipConverter is rebuilt from the current context. The display type falls
                // back to drive when the manager is absent.
                knDipUtils = DipConverter(context)
                val displayType = knMapControlManager?.getDisplayType() ?: KNDisplayType.KNDisplayType_DRIVE
                knMapControlManager?.renderInChangeStyle(displayType)
                // aCompletion runs before isInitialize becomes true, so code inside the callback
                // still reads isInitialize as false.
                aCompletion?.invoke(null)
                isInitialize = true
            } else {
                // C106 is reported when the renderer is null at this point; the completion is
                // called and isInitialize is cleared.
                aCompletion?.invoke(KNError("C106", "SDK Map initialize Failed"))
                isInitialize = false
            }

            // Portrait, square and undefined orientations all give wideFov true; only landscape
            // gives false. This is set after the completion callback has already run.
            renderer?.wideFov = resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE
            if (renderer != null) {
                val isGlMapView = this is KNGlMapView
            }

            // Raises the priority of whichever thread calls initMapView, for the rest of that
            // thread's life.
            Thread.currentThread().priority = Thread.MAX_PRIORITY

            // Registers for back-to-front events. onAttachedToWindow registers again on every
            // attach.
            KNSDK.knActivityRootLifecylceCallback.addBackToFrontListener(this)

        } catch (e: Exception) {
            aCompletion?.invoke(KNError("C110", "C110 ,\n cause by: ${e.message ?: "Unknown Error"}"))
        }
    }

    /**
     * The view's touches: a one-finger drag pans the camera from where it was at touch-down, a
     * fling lets it glide on, a pinch zooms about the fingers (panning with them when allowed),
     * and a KNMapView's two-finger drags tilt or turn it (MapGestureHandler). Taps, double taps and
     * long presses are hit-tested on the map's objects and handed to the listeners in priority order.
     */
    private val tapDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            knMapControlManager?.setCameraOnDown()
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = selectAt(e, TouchType.TOUCH_SINGLE_TAP)

        override fun onDoubleTap(e: MotionEvent): Boolean = selectAt(e, TouchType.TOUCH_DOUBLE_TAP)

        override fun onLongPress(e: MotionEvent) {
            selectAt(e, TouchType.TOUCH_LONG_PRESS)
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (e2.pointerCount == 1 && usePanningGesture) knMapControlManager?.setCameraForScroll(e1, e2)
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val manager = knMapControlManager ?: return false
            val renderer = manager.activeRenderer() ?: return false
            if (e2.pointerCount != 1 || !usePanningGesture) return false
            // The world distance the view would cover in a tenth of a second at this speed.
            val from = FloatPoint()
            val to = FloatPoint()
            renderer.unprojectPoint(e2.x, e2.y, from, false)
            renderer.unprojectPoint(e2.x + velocityX * 0.1f, e2.y + velocityY * 0.1f, to, false)
            manager.setCameraForScroll(800L, KNSDK.FLING_FPS.toFloat(), FloatPoint(to.x - from.x, to.y - from.y),
                FloatPoint(velocityX, velocityY), null, false)
            return true
        }
    })

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        private val lastFocus = FloatPoint()

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            lastFocus.x = detector.focusX
            lastFocus.y = detector.focusY
            return useZoomGesture
        }

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val moved = FloatPoint(detector.focusX - lastFocus.x, detector.focusY - lastFocus.y)
            lastFocus.x = detector.focusX
            lastFocus.y = detector.focusY
            knMapControlManager?.setCameraForScale(detector, moved, false)
            return true
        }
    })

    private val twoFingerDetector: GestureDetector? =
        (this as? KNMapView)?.let { GestureDetector(context, MapGestureHandler(it)) }

    private fun selectAt(e: MotionEvent, touchType: TouchType): Boolean {
        val manager = knMapControlManager ?: return false
        KNObjectSelector(this as? KNMapView, manager).handleTouch(e.x, e.y, touchType)
        return true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        knMapControlManager?.touchCount = event.pointerCount
        scaleDetector.onTouchEvent(event)
        // The two-finger handler reads two pointers on each move, so it gets the first touch-down
        // and then only the events that carry two fingers.
        if ((event.actionMasked == MotionEvent.ACTION_DOWN || event.pointerCount >= 2) && (useTiltGesture || useBearingGesture)) {
            twoFingerDetector?.onTouchEvent(event)
        }
        tapDetector.onTouchEvent(event)
        return true
    }

    fun isInMultiWindowMode(): Boolean {
        // Walks the ContextWrapper chain until it reaches an Activity. A context with no Activity
        // behind it, or any exception, yields false.
        try {
            var context = context
            var activity: Activity? = null
            while (context is ContextWrapper) {
                if (context is Activity) {
                    activity = context
                    break
                }
                context = context.baseContext
            }
            if (activity != null) {
                val isMultiWindow = activity.isInMultiWindowMode
                return isMultiWindow
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    fun isActivityAlive(): Boolean {
        // The same Activity search as isInMultiWindowMode; without an Activity, the answer is
        // false.
        var context = context
        var activity: Activity? = null
        while (context is ContextWrapper) {
            if (context is Activity) {
                activity = context
                break
            }
            context = context.baseContext
        }
        if (activity == null) {
            return false
        }
        try {
            // The activity counts as alive only if it is not finishing, not destroyed and not mid
            // configuration change. A rotation in progress therefore reports false.
            if (!activity.isFinishing && !activity.isDestroyed && !activity.isChangingConfigurations) {
                return true
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return false
    }

    override fun addCircle(circle: KNMapCircle) {
        knMapControlManager?.addCircle(circle)
    }

    override fun addMarker(marker: KNMapMarker) {
        knMapControlManager?.addMarker(marker)
    }

    override fun addMarkers(markers: List<KNMapMarker>) {
        knMapControlManager?.addMarkers(markers)
    }

    override fun addPolygon(polygon: KNMapPolygon) {
        knMapControlManager?.addPolygon(polygon)
    }

    override fun addPolyline(polyLine: KNMapPolyline) {
        knMapControlManager?.addPolyline(polyLine)
    }

    override fun addSegmentPolyline(segmentPolyline: KNMapSegmentPolyline) {
        knMapControlManager?.addSegmentPolyline(segmentPolyline)
    }

    override fun animateCamera(
        cameraUpdate: KNMapCameraUpdate,
        duration: Long,
        withUserLocation: Boolean,
        useNorthHeadingMode: Boolean
    ) {
        knMapControlManager?.animateCamera(cameraUpdate, duration, withUserLocation, useNorthHeadingMode)
    }

    internal fun changeMapCamera(camera: CameraState) {
        knMapControlManager?.changeMapCamera(camera)
    }

    override fun cullPassedRoute(guideLocation: KNLocation, isAnimate: Boolean) {
        knMapControlManager?.cullPassedRoute(guideLocation, isAnimate)
    }

    fun hideDebugOverlayView() {
        knMapControlManager?.hideDebugOverlayView()
    }

    internal fun isPanningEnabledOnZoom(): Boolean {
        // Panning during a zoom needs both flags; e.g. usePanningGesture false with
        // usePanningGestureOnZoom true gives false.
        return usePanningGesture && usePanningGestureOnZoom
    }

    override fun isOverlappedWithScreenPoint(
        screenPoint: FloatPoint,
        region: KNMapCoordinateRegion
    ): Boolean {
        return knMapControlManager?.isOverlappedWithScreenPoint(screenPoint, region) ?: false
    }

    override fun isOverlappedWithScreenRect(
        screenRect: RectF,
        region: KNMapCoordinateRegion
    ): Boolean {
        return knMapControlManager?.isOverlappedWithScreenRect(screenRect, region) ?: false
    }

    override fun katecToScreen(katec: FloatPoint): FloatPoint {
        // Without a manager, every conversion maps to (0, 0).
        return knMapControlManager?.katecToScreen(katec) ?: FloatPoint(0f, 0f)
    }

    override fun isHostActivity(activity: Activity): Boolean {
        // The same Activity search again. If the context chain holds no Activity, the result is
        // false, because the given activity is non-null. Activity does not override equals, so ==
        // compares identity.
        var context = context
        var activityRef: Activity? = null

        while (context is ContextWrapper) {
            if (context is Activity) {
                activityRef = context
                break
            }
            context = context.baseContext
        }

        return (activityRef == activity)
    }

    override fun moveCamera(
        cameraUpdate: KNMapCameraUpdate,
        withUserLocation: Boolean,
        useNorthHeadingMode: Boolean
    ) {
        knMapControlManager?.moveCamera(cameraUpdate, withUserLocation, useNorthHeadingMode)
    }

    internal fun moveToCamera(
        mapPositionX: Float = -1f,
        mapPositionY: Float = -1f,
        scale: Float = -1f,
        yawDegree: Float = -1f,
        pitchDegree: Float = -1f,
        isAnimate: Boolean = true,
        animTime: Long = 0L,
        onKnMoveCameraListener: OnKNMoveCameraListener? = null,
        isFling: Boolean = false,
        onMoveAnimationPoint: MoveAnimationPoint? = null,
        isDirectMove: Boolean = false
    ) {
        // Every numeric default is -1f and is passed through unchanged, so the manager decides how
        // a -1 is handled. The final argument from this overload is always false.
        knMapControlManager?.moveToCamera(
            mapPositionX,
            mapPositionY,
            scale,
            yawDegree,
            pitchDegree,
            isAnimate,
            animTime,
            onKnMoveCameraListener,
            isFling,
            onMoveAnimationPoint,
            isDirectMove,
            false
        )
    }

    internal fun moveToCamera(
        aCamera: CameraState,
        isAnimate: Boolean = true,
        onKnMoveCameraListener: OnKNMoveCameraListener? = null,
        animTime: Long = 0L,
        withVehicle: Boolean = false,
        isCamState: BooleanArray = booleanArrayOf(true, true, true, true),
        isFling: Boolean = false,
        animationPoint: MoveAnimationPoint? = null,
        isDirectMove: Boolean = false,
        useNorthHeadingMode: Boolean = false
    ) {
        // The third manager argument is always null here, and isCamState defaults to four true
        // flags.
        knMapControlManager?.moveToCamera(
            aCamera,
            isAnimate,
            null,
            onKnMoveCameraListener,
            animTime,
            withVehicle,
            isCamState,
            isFling,
            animationPoint,
            isDirectMove,
            useNorthHeadingMode = useNorthHeadingMode
        )
    }

    public override fun onAttachedToWindow() {
        // Registers as host-activity and back-to-front listener on every attach. This includes a
        // re-attach after a multi-window detach that kept the manager.
        KNSDK.knActivityRootLifecylceCallback.addHostActivityListener(this)
        KNSDK.knActivityRootLifecylceCallback.addBackToFrontListener(this)

        // The manager is resumed before super.onAttachedToWindow lets GLSurfaceView restart its GL
        // thread.
        rendererResume()
        super.onAttachedToWindow()
    }

    override fun onBackToFrontApp() {
        // Returning from the background requests one renderer update and one delayed update. Both
        // are skipped if the manager has been released.
        knMapControlManager?.onUpdateRenderer(4800)
        knMapControlManager?.onDelayedRenderUpdate(6720L)
    }

    public final override fun onConfigurationChanged(newConfig: Configuration?) {
        // super runs first, so the view already holds the new configuration before the renderer is
        // adjusted.
        super.onConfigurationChanged(newConfig)

        val oldAnimating = renderer?.animating
        // animating follows orientation: true for anything but landscape.
        renderer?.animating = newConfig?.orientation != Configuration.ORIENTATION_LANDSCAPE
        // Only a real change resets the camera; e.g. portrait to landscape turns animating from
        // true to false, so scale returns to 0.5f and resetCamera runs. A change that is not about
        // orientation keeps the camera. With no renderer both sides are null and nothing happens.
        if (oldAnimating != renderer?.animating) {
            renderer?.let {
                it.cameraState.zoom = 0.5f
                it.resetCameraParams()
            }
        }

        val isMultiWindowMode = isInMultiWindowMode()
        if (isMultiWindowMode) {
            // The flag is set by onDetachedFromWindow when the view left its window in
            // multi-window mode with a live activity. Only the first configuration change after
            // that consumes it.
            knMapControlManager?.isMultiWindowEnter()?.let { enter ->
                if (enter.get()) {
                    enter.set(false)

                    val renderer = knMapControlManager?.activeRenderer()
                    if (renderer != null) {
                        // isResizing stays true for the whole reset. runBlocking holds the calling
                        // thread until ResetRendererJob completes.
                        renderer.isResizing.set(true)
                        runBlocking(block = ResetRendererJob(renderer))
                        renderer.isResizing.set(false)
                    }

                }
            }
        } else {
            // Outside multi-window mode, a pending reset is dropped without running.
            knMapControlManager?.isMultiWindowEnter()?.set(false)
        }
    }

    public override fun onDetachedFromWindow() {

        // isActivityAlive is only evaluated in multi-window mode; outside it, the view is always
        // torn down.
        val isMultiWindowMode = isInMultiWindowMode()
        val isActivityAlive = isMultiWindowMode && isActivityAlive()
        if (isMultiWindowMode && isActivityAlive) {
            // Marks the kept manager so the next multi-window configuration change resets its
            // renderer.
            knMapControlManager?.isMultiWindowEnter()?.set(true)
        }

        // The back-to-front listener is removed in both branches; onAttachedToWindow adds it back.
        KNSDK.knActivityRootLifecylceCallback.removeBackToFrontListener(this)
        if (isMultiWindowMode && isActivityAlive) {
            // 해제된 참조를 정리한 뒤, 아직 등록되지 않았다면 약한 참조로 등록
            val tracker = KNSDK.knActivityRootLifecylceCallback
            // In the kept case, the view is added to listenerRefs as a weak reference. Entries
            // whose targets were collected are pruned first, and the view is added only if not
            // already present. The lock on the list covers the whole check-then-add. Any exception
            // here is ignored and detach carries on.
            try {
                synchronized(tracker.listenerRefs) {
                    tracker.listenerRefs.removeAll { it.get() == null }
                    if (tracker.listenerRefs.none { it.get() == this }) {
                        tracker.listenerRefs.add(WeakReference(this))
                    }
                }
            } catch (e: Exception) {
            }
        } else {
            // In the teardown case, the host-activity listener is registered and the manager is
            // destroyed. This happens before super.onDetachedFromWindow stops the GL thread.
            KNSDK.knActivityRootLifecylceCallback.addHostActivityListener(this)
            knMapControlManager?.onDestroy()
        }
        super.onDetachedFromWindow()

        if (!isMultiWindowMode || !isActivityAlive) {
            // Cleared only after super returns. From then on every call on this view is a no-op,
            // and re-attaching does not create a new manager.
            knMapControlManager = null
        }
    }

    override fun onFontUpdateApp() {
        knMapControlManager?.onUpdateRenderer(1920)
        knMapControlManager?.onDelayedRenderUpdate(1920L)
    }

    fun onFps(fpsDisplay: FpsDisplay) {
        knMapControlManager?.activeRenderer()
    }

    @Throws(InterruptedException::class)
    override fun onHostActivityDestroyed() {
        // When the host activity is destroyed, the view unregisters, destroys the manager and
        // drops it, whatever the multi-window state. Later calls fall back to defaults.
        KNSDK.knActivityRootLifecylceCallback.removeBackToFrontListener(this)

        knMapControlManager?.onDestroy()
        knMapControlManager = null
    }

    internal fun onLanguageType(langType: KNLanguageType) {
        knMapControlManager?.onLanguageType(langType)
    }

    /**
     * 측정된 너비와 높이를 지도 크기로 전달한다.
     */
    public final override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        // Sizes come straight from the measure specs, whatever their mode. An AT_MOST spec of 1080
        // passes 1080 even if the measured width ends up different.
        val w = View.MeasureSpec.getSize(widthMeasureSpec)
        val h = View.MeasureSpec.getSize(heightMeasureSpec)
        knMapControlManager?.onUpdateMapSize(w, h)
    }

    override fun onResume() {
        // super resumes GL rendering, then a renderer update is requested.
        super.onResume()
        knMapControlManager?.onUpdateRenderer(1920)
    }

    open fun onUpdateTextApp(delay: Long) {
        // The delayed update waits twice the given delay; e.g. 500 gives an update of 500 and a
        // delayed one of 1000. The Long is narrowed to Int for the first call.
        knMapControlManager?.onUpdateRenderer(delay.toInt())
        knMapControlManager?.onDelayedRenderUpdate(delay * 2)
    }

    @Throws(FileNotFoundException::class)
    fun printGraph() {
        knMapControlManager?.printGraph()
    }

    override fun removeCircle(circle: KNMapCircle) {
        knMapControlManager?.removeCircle(circle)
    }

    override fun removeCirclesAll() {
        knMapControlManager?.removeCirclesAll()
    }

    override fun removeIndoorRoutesAll() {
        knMapControlManager?.removeIndoorRoutesAll()
    }

    override fun removeMarker(marker: KNMapMarker) {
        knMapControlManager?.removeMarker(marker)
    }

    @Throws(CloneNotSupportedException::class)
    override fun removeMarkersAll() {
        knMapControlManager?.removeMarkersAll()
    }

    override fun removePolygon(polygon: KNMapPolygon) {
        knMapControlManager?.removePolygon(polygon)
    }

    override fun removePolygonsAll() {
        knMapControlManager?.removePolygonsAll()
    }

    override fun removePolyline(polyline: KNMapPolyline) {
        knMapControlManager?.removePolyline(polyline)
    }

    override fun removePolylinesAll() {
        knMapControlManager?.removePolylinesAll()
    }

    override fun removeRoutesAll() {
        knMapControlManager?.removeRoutesAll()
    }

    override fun removeSegmentPolyline(segmentPolyline: KNMapSegmentPolyline) {
        knMapControlManager?.removeSegmentPolyline(segmentPolyline)
    }

    override fun removeSegmentPolylinesAll() {
        knMapControlManager?.removeSegmentPolylinesAll()
    }

    internal fun renderDestroy() {
        // Clears only this view's reference; the renderer installed by setRenderer stays with
        // GLSurfaceView. Branches here that test renderer, such as in onConfigurationChanged, are
        // then skipped.
        renderer = null
    }

    // 화면 작동 중단
    internal fun rendererPause(color: String? = null): Unit? {
        // Returns null when there is no manager, so a caller can tell whether the pause was
        // forwarded.
        return knMapControlManager?.onPause(false, color)
    }

    // 화면 작동 재개
    internal fun rendererResume() {
        knMapControlManager?.onResume(
            if (isInMultiWindowMode()) {
                // In multi-window mode, the current camera position is passed shifted by 0.5 on
                // each axis, e.g. (100, 200) becomes (100.5, 200.5). Otherwise (-1, -1) is passed.
                FloatPoint(currentCamera.position.x + 0.5f, currentCamera.position.y + 0.5f)
            } else {
                FloatPoint(-1f, -1f)
            }
        )
    }

    override fun screenToKatec(screen: FloatPoint): FloatPoint {
        return knMapControlManager?.screenToKatec(screen) ?: FloatPoint(0f, 0f)
    }

    override fun setRoute(route: KNRoute) {
        // A single route is wrapped in a one-element list and takes the same path as setRoutes.
        knMapControlManager?.setRoutes(listOf(route))
    }

    override fun setRoutes(routes: List<KNRoute>) {
        // toList passes a copy, so later changes to the caller's mutable list do not reach the
        // manager.
        knMapControlManager?.setRoutes(routes.toList())
    }

    internal fun setCameraOnDown() {
        knMapControlManager?.setCameraOnDown()
    }

    fun setForcePauseView(color: String?) {
        knMapControlManager?.setForcePauseView(color)
    }

    fun setForceResumeView() {
        knMapControlManager?.setForceResumeView()
    }

    internal fun setOnPauseState() {
        // Always forwards true.
        knMapControlManager?.onPauseState = true
    }

    internal fun setPerspectiveScale(scale: Float, isFixFOVY: Boolean = false) {
        knMapControlManager?.setPerspectiveScale(scale, isFixFOVY)
    }

    internal fun setTestGpsLocation(isTestGpsLocation: Boolean) {
        knMapControlManager?.setTestGpsLocation(isTestGpsLocation)
    }

    internal fun setTestLandCombineType(isLandCombineType: Boolean) {
        knMapControlManager?.setTestLandCombineType(isLandCombineType)
    }

    override fun setZoomRange(min: Float, max: Float) {
        // Forwarded unchanged, with no check that min is below max.
        knMapControlManager?.setZoomRange(min, max)
    }

    fun showDebugOverlayView() {
        knMapControlManager?.showDebugOverlayView()
    }

    fun snapView(knMiniMapImageLoadListener: KNMiniMapImageLoadListener) {
        // Without a manager the listener is never called, so a caller waiting on it gets no
        // result.
        knMapControlManager?.snapView(knMiniMapImageLoadListener)
    }

    fun startKpiLogging(
        mapViewId: String,
        startLogging: Boolean = false,
        loggingInterval: Long, // 로그 간격
        aTransId: String,
        aStartName: String,
        aGoalName: String
    ) {
        knMapControlManager?.startKpiLogging(
            mapViewId,
            startLogging,
            loggingInterval,
            aTransId,
            aStartName,
            aGoalName
        )
    }

    fun storeKpiLog() {
        knMapControlManager?.storeKpiLog()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {
        super.surfaceChanged(holder, format, w, h)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        super.surfaceCreated(holder)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        super.surfaceDestroyed(holder)
    }

    override fun surfaceRedrawNeededAsync(holder: SurfaceHolder, finishDrawing: Runnable) {
        // super completes first. A refresh is then posted to the main looper, to run after 2880
        // ms. The manager is looked up when the post runs, so if it was released in the meantime
        // the refresh does nothing.
        super.surfaceRedrawNeededAsync(holder, finishDrawing)
        // Render 데이터 리프레쉬
        Handler(Looper.getMainLooper()).postDelayed(
            { knMapControlManager?.onUpdateRenderer(1440) },
            2880L
        )
    }

    fun targetToRouteDistance(x: Float, y: Float, knroute: KNRoute): FloatPoint {
        // Without a manager the result is (0, 0).
        return knMapControlManager?.targetToRouteDistance(x, y, knroute) ?: FloatPoint(0f, 0f)
    }

    internal fun testPauseNetworkThread(isSuspending: Boolean) {
        // false calls NetworkThreadControl.resume() directly. true launches ResumeRequest(null) in
        // a new CoroutineScope on the background dispatcher, and that scope is not tied to the
        // view's lifetime.
        if (!isSuspending) {
            NetworkThreadControl.resume()
        } else {
            CoroutineScope(AppDispatchers.getDispatcher()).launch(
                CoroutineName("resumeRequest"),
                block = ResumeRequest(null)
            )
        }
    }

    fun getMapDrawMbr(callback: (MBR) -> Unit) {
        // Without a manager the callback is never invoked.
        knMapControlManager?.getMapDrawMbr()?.let(callback)
    }

}
