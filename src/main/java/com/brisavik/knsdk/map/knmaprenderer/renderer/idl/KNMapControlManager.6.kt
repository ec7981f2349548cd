/*
 * Connects a map view to its active renderer, camera state and user-location marker. Map view
 * queries go to whichever renderer activeRenderer() returns; with no renderer they fall back to
 * empty lists, zero points, empty rectangles or false. initMapView wires the user-location marker,
 * its destination line, the parking fail-check receiver and this object's listener roles into the
 * renderer, so mapView, userLocation and parkingLotProperties must be ready before it runs. Many
 * calls bracket renderer work between onUpdateRenderer(120) and onUpdateRenderer(60), or schedule
 * onDelayedRenderUpdate afterwards. Camera requests merge with the current camera values in
 * moveCamera, and updates that carry bounds are handed on to MapCameraFitter.
 */
package com.brisavik.knsdk.map.knmaprenderer.renderer.idl

import android.content.Context
import android.graphics.RectF
import android.view.View
import androidx.car.app.SurfaceCallback
import com.brisavik.knsdk.actor.DipConverter
import com.brisavik.knsdk.atomic.KNMapScaleValue
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.core.CameraState
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.kpi.KpiLogger
import com.brisavik.knsdk.label.CameraAnimator
import com.brisavik.knsdk.listener.KNMapPriorityClickListener
import com.brisavik.knsdk.maprender.AnimationStopListener
import com.brisavik.knsdk.maprender.KNMapSurfaceManager
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.map.knmaprenderer.renderer.idl.UserLocationActionListener
import com.brisavik.knsdk.camera.MapCameraFitter
import com.brisavik.knsdk.gesture.RenderListener
import com.brisavik.knsdk.map.knmaploader.parking.settings.KNMapParkingLotProperties
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCameraUpdate
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCoordinateRegion
import com.brisavik.knsdk.map.knmapview.KNBaseMapView
import com.brisavik.knsdk.map.knmapview.KNMapView
import com.brisavik.knsdk.map.knmapview.TouchType
import com.brisavik.knsdk.map.knmapview.idl.KNMapPOIProperties
import com.brisavik.knsdk.map.knmapview.idl.KNMapRouteProperties
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewEventListener
import com.brisavik.knsdk.map.knmapview.idl.KNRouteThemeStateObserver
import com.brisavik.knsdk.map.knmapview.idl.OnKNMoveCameraListener
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapMarker
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolygon
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolyline
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapSegmentPolyline
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapUserLocation
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapTheme
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * In initMapView the renderer receives this instance as its animationStopListener and
 * controlManagerListener, so renderer callbacks arrive through the interfaces implemented here.
 */
class KNMapControlManager : KNMapViewApi, KNCameraUpdateAnimationObserver, KNRouteThemeStateObserver, AnimationStopListener, RenderListener {
    var poiProperties: KNMapPOIProperties? = null
    var routeProperties: KNMapRouteProperties? = null
    internal var touchCount = 0
    var retryCount = 0
    internal var touchEventPointCount = 0
    private var isCameraMoving = false
    private var kpiLogger: KpiLogger? = null
    private var tilt = 0f
    var onPauseState = false
    private var isTrafficMode = false
    var mapViewEventListener: KNMapViewEventListener? = null
    val userLocation: KNMapUserLocation
    private var coordinate: FloatPoint? = null
    /**
     * This single AtomicBoolean is handed out by getPanningEndQue, so every holder reads and flips
     * the same flag.
     */
    private val isMapBusy = AtomicBoolean(false)
    private var anchor: FloatPoint? = null
    /**
     * These hold camera values as raw float bit patterns; getTilt and getZoom decode tiltBits and
     * zoomBits with Float.fromBits.
     */
    private val bearingBits = KNMapScaleValue()
    private val tiltBits = KNMapScaleValue()
    private val zoomBits = KNMapScaleValue()
    private var zoom = 0f
    var isVisibleBuilding = false
    var mapTheme: KNMapTheme? = null
    /**
     * isRgArrowVisibleChange and isRouteVisibleChange read routeTheme.id, so they throw
     * UninitializedPropertyAccessException if a theme event arrives before this is assigned.
     */
    internal lateinit var routeTheme: KNMapRouteTheme
    var useTiltGesture = false
    var useZoomGesture = false
    var useBearingGesture = false
    var usePanningGesture = false
    var usePanningGestureOnZoom = false
    var parkingLotProperties: KNMapParkingLotProperties? = null
    private val moveCameraListener: OnKNMoveCameraListener
    private val renderCallback: UserLocationActionListener
    private var multiWindowEnter: AtomicBoolean? = null
    internal var nowTouchType: TouchType? = TouchType.ZERO
    internal var upToTouchType: TouchType? = TouchType.ONE
    internal var upToDoubleTapTouchType: TouchType? = TouchType.ZERO
    internal var viewWidth = 0f
    internal var viewHeight = 0f
    /**
     * moveCamera calls stopAnimation on this first, so it must be assigned before any camera move.
     */
    private lateinit var cameraAnimator: CameraAnimator
    private val eventDispatcher: KNMapPriorityClickListener

    private val context: Context
    internal var surfaceManager: KNMapSurfaceManager? = null

    private var mapView: KNBaseMapView? = null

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
                renderer.unprojectPoint(renderer.viewWidth / 2f, renderer.viewHeight / 2f, result)
                return result
            }
            return FloatPoint(0f, 0f)
        }

    /*
    *
    *   MapApi override Methods
    *
    * */

    override fun getMarkers(): List<KNMapMarker> {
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
            activeRenderer()?.unproject2(katec.x, katec.y, result)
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

    override fun getPolylines(): List<KNMapPolyline> {
        // Polylines are collected from the renderer's groupCountMap, and polygons from its
        // groupIndexMap.
        return activeRenderer()?.let { it.collectGroundObjects(it.groupCountMap) } ?: emptyList()
    }

    override fun getPolygons(): List<KNMapPolygon> {
        return activeRenderer()?.let { it.collectGroundObjects(it.groupIndexMap) } ?: emptyList()
    }

    override fun getRoutes(): List<KNRoute> {
        return activeRenderer()?.routes ?: emptyList()
    }

    override fun getSegmentPolylines(): List<KNMapSegmentPolyline> {
        return activeRenderer()?.let { it.collectGroundObjects(it.groupCountMap) } ?: emptyList()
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

    internal fun indoorRouteSizeUpdate(mainLine: Float, mainOutLine: Float, alterLine: Float, alterOutLine: Float){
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

        d()
        activeRenderer()?.let { renderer ->
            renderer.userLocation = userLocation
            userLocation.let {
                // The user-location marker is registered under its id in both seal maps. Any
                // destination line is registered under its innerId in both ground object maps, and
                // that id becomes activeRouteId.
                renderer.activeMarkerId = it.id
                renderer.markerSeals?.put(it.id, it)
                renderer.markerSeals2?.put(it.id, it)

                it.destLine?.let { destLine ->
                    renderer.activeRouteId = destLine.innerId
                    renderer.groundObjectMap?.put(renderer.activeRouteId, destLine)
                    renderer.groundObjectMapAlt?.put(renderer.activeRouteId, destLine)
                }
            }

            renderer.failCheckReceiver = parkingLotProperties?.getFailCheckReceiver()

            renderer.renderCallback = renderCallback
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
        renderer?.useDebugOverlay?.set(false)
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
        val camera = cameraUpdate.getCamera()
        val useBounds = camera.fitBounds != null || camera.fitRegion != null
        val cameraState = CameraState()
        // Out-of-range fields keep the current camera. A coordinate component of 0 or less, a zoom
        // of 0 or less, a bearing of exactly -999 and a negative tilt all fall back to current
        // values; for example, zoom 0 with a current zoom of 15 keeps 15. A negative anchor
        // component uses the stored anchor, which must then be non-null.
        cameraState.point = FloatPoint(if (camera.coordinate.x > 0f) camera.coordinate.x else getCoordinate().x, if (camera.coordinate.y > 0f) camera.coordinate.y else getCoordinate().y)
        cameraState.zoom = if (camera.zoom > 0f) camera.zoom else getZoom()
        cameraState.bearing = if (camera.bearing == -999.0f) getBearing() else camera.bearing
        cameraState.tilt = if (camera.tilt >= 0) camera.tilt else getTilt()
        val screenCenter = FloatPoint(if (camera.anchor.x >= 0) camera.anchor.x else anchor!!.x, if (camera.anchor.y >= 0) camera.anchor.y else anchor!!.y)

        if(camera.fitBounds != null || camera.fitRegion != null){
            // The user location's fixed angle follows useNorthHeadingMode only for updates that
            // carry bounds.
            userLocation.setFixAngle(useNorthHeadingMode)
        }
        onUpdateRenderer(480)
        // Updates with bounds pass null instead of the update and false as the last flag, so the
        // bounds fitting further down drives the final camera. Plain updates pass the update
        // itself and true.
        moveToCamera(cameraState, false, null, moveCameraListener, 0L, withUserLocation, null, false, null, false, screenCenter, if(useBounds) null else cameraUpdate, cameraUpdate.clone(), useNorthHeadingMode, !useBounds)
        onDelayedRenderUpdate(960L)

        if(camera.fitBounds != null || camera.fitRegion != null){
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

}
