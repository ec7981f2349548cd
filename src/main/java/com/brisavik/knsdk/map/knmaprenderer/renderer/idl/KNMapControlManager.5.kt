/*
 * Turns touch gestures from the car app library's SurfaceCallback (click, scroll, fling, scale)
 * into camera moves through setCameraForScroll and setCameraForScale. It sends route theme color
 * changes to the active renderer's route controller on background coroutines. It also exposes
 * camera state, debug circles, canvases and clamped view bounds to callers. When the camera is
 * moving, reads of coordinate and bearing on the camera sync thread come from atomic bit stores
 * rather than the backing fields. setupSurfaceCallback needs surfaceManager to be set first, and
 * most getters return defaults when no renderer is active.
 */
package com.brisavik.knsdk.map.knmaprenderer.renderer.idl

import android.content.Context
import android.graphics.Rect
import android.opengl.GLSurfaceView
import android.view.ViewConfiguration

import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.lifecycle.MutableLiveData
import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.common.gps.KNGPSData
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.core.CameraState
import com.brisavik.knsdk.atomic.KNMapScaleValue
import com.brisavik.knsdk.gesture.RenderListener
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.label.CameraAnimator
import com.brisavik.knsdk.label.KNObjectSelector
import com.brisavik.knsdk.maprender.AnimationStopListener
import com.brisavik.knsdk.maprender.KNMapSurfaceManager
import com.brisavik.knsdk.map.knmaprenderer.objects.KNCarCanvas
import com.brisavik.knsdk.map.knmapview.KNBaseMapView
import com.brisavik.knsdk.map.knmapview.KNMapView
import com.brisavik.knsdk.map.knmapview.TouchType
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.knmapview.idl.KNMarkerEventListener
import com.brisavik.knsdk.map.knmapview.idl.KNRouteThemeStateObserver
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapCircle
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.converter.KNRouteColorToGLCode
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.actor.DipConverter
import com.brisavik.knsdk.actor.LogViewFlags
import com.brisavik.knsdk.coroutine.AppDispatchers
import java.util.LinkedList
import java.util.Queue
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class KNMapControlManager : KNMapViewApi, KNRouteThemeStateObserver, AnimationStopListener,
    KNCameraUpdateAnimationObserver, RenderListener {

    internal var eventData: EventData? = null

    /**
     * Each target takes an integer code through the constructor; the code is not kept as a
     * property.
     */
    enum class TouchTarget(code: Int) {
        MARKER(0), USER_LOCATION(1), POI(2), ROUTE_LINE(3), NORMAL_TOUCH(4)
    }

    /**
     * When true, coordinate and bearing getters running on a thread whose name contains the sync
     * thread name read the atomic bit stores instead of the backing fields.
     */
    private var isCameraMoving = false

    var coordinate: FloatPoint? = null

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

    /**
     * These are lateinit, so reading them before assignment throws
     * UninitializedPropertyAccessException, but only when a getter takes the sync-thread branch.
     */
    private lateinit var coordinateYBits: KNMapScaleValue
    private lateinit var coordinateXBits: KNMapScaleValue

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

    private lateinit var bearingBits: KNMapScaleValue

    var lastUpdateDelay = 0

    var completeUpdate = false

    /**
     * 경로 컬러 설정을 위한 인터페이스
     */
    private lateinit var routeTheme: KNMapRouteTheme

    var gpsOrigin: KNGPSData? = null
    var gpsMatched: KNGPSData? = null
    /**
     * Nullable, and returned as-is by getDebugGpsCircleMap.
     */
    private var circleQueue: Queue<KNMapCircle>? = null
    /**
     * Lateinit, so getDebugMatchedGpsCircleMap throws if it is called before this is assigned.
     */
    private lateinit var debugMatchedGpsCircleMap: LinkedList<KNMapCircle>

    private var cameraAnimator: CameraAnimator? = null

    /**
     * Can be assigned only inside this class; getCameraOnStartMotion throws until it is set.
     */
    internal lateinit var cameraOnStartMotion: CameraState
        private set

    /**
     * Read directly by getCameraCenter and as the fallback in getMapCameraPosition, so both throw
     * until it is assigned.
     */
    internal lateinit var currentCamera: CameraState
        private set


    private var routeIdGroups: List<List<Long>>? = null


    private var mapView: KNBaseMapView? = null

    /**
     * Filled by changeMapCamera and handed out by getMapCamera.
     */
    private val cameraLiveData: MutableLiveData<CameraState> = MutableLiveData<CameraState>()
    var anchor: FloatPoint? = null
    internal var flingEventDestCoordinate:FloatPoint? = null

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
                                    this@KNMapControlManager.setCameraForScroll(800L, KNSDK.FLING_FPS, t, FloatPoint(dX, dY))
                                }
                            }
                        }
                    }

                    override fun onScale(fX: Float, fY: Float, wX: Float) {
                        super.onScale(fX, fY, wX)
                        // Focus point and scale factor are passed straight to the camera with no
                        // jump filtering.
                        this@KNMapControlManager.setCameraForScale(fX, fY, wX)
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

    data class EventDataRoute(val route:KNRoute, val index: Int)

    internal lateinit var context: Context
        private set
    // 안드로이드 오토 서피스 관리
    private var surfaceManager: KNMapSurfaceManager? = null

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

    override fun getCircles(): List<KNMapCircle> {
        // Returns an empty list when no renderer is active.
        return activeRenderer()?.let { it.getCirclesById(it.circleIds) } ?: emptyList<KNMapCircle>()
    }

    fun getComparableRouteLink(): List<List<Long>>? {
        return routeIdGroups
    }

    internal fun getDebugGpsCircleMap(): Queue<KNMapCircle>? {
        return circleQueue
    }

    internal fun getDebugMatchedGpsCircleMap(): Queue<KNMapCircle> {
        return debugMatchedGpsCircleMap
    }

    fun getDebugOverlayViewStatus(): Boolean {
        // Reports false when no renderer is active.
        val manager = activeRenderer() ?: return false

        return manager.debugOverlayEnabled.get()
    }

    fun getDisplayType(): KNDisplayType {
        // Defaults to the drive display type without a renderer.
        return activeRenderer()?.displayType ?: KNDisplayType.KNDisplayType_DRIVE
    }

    internal fun getKnAnimateCamera(): CameraAnimator? {
        return cameraAnimator
    }

    fun getKnMapView(): KNBaseMapView? {
        return mapView
    }

    fun getKnMarkerEventListener(): KNMarkerEventListener? {
        return markerEventListener
    }

    private var markerEventListener: KNMarkerEventListener? = null

    internal fun getKnObjectSelector(): KNObjectSelector? {
        return objectSelector
    }

    internal fun getLocalDipUtils(): DipConverter {
        // Uses the map view's converter first, then the surface manager's, and finally builds a
        // new one from context, which throws if context was never assigned.
        return mapView?.knDipUtils ?: surfaceManager?.dipConverter ?: DipConverter(context, false)
    }

    private var objectSelector: KNObjectSelector? = null

    fun getMapCamera(): MutableLiveData<CameraState> {
        return cameraLiveData
    }

    fun getMapCameraPitch(): Float {
        return activeRenderer()?.cameraState?.pitch ?: 0f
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
        return activeRenderer()?.cameraState?.scale ?: 0.5f
    }

    fun getMapCameraYaw(): Float {
        return activeRenderer()?.cameraState?.yaw ?: 0f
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


}
