/*
 * Drives one map renderer's camera and lifecycle. Camera moves become a full CameraState: fields
 * the request leaves unset are filled from the current camera, and the move then runs directly or
 * on a worker coroutine, depending on the calling thread. Animation progress comes back through
 * the observer methods: move updates go to cameraSyncHandler as messages keyed by finishMove,
 * while finish and cancel are posted to the main looper. Pause, resume, resize, language and
 * display changes act on activeRenderer(). onDestroy tears down the animator, sync thread, KPI
 * timers and renderer, in that order.
 */
package com.brisavik.knsdk.map.knmaprenderer.renderer.idl

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import androidx.lifecycle.MutableLiveData
import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.KNLanguageType
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.camera.CameraState
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.objects.error
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.gesture.RenderListener
import com.brisavik.knsdk.kpi.KpiLogger
import com.brisavik.knsdk.label.CameraAnimator
import com.brisavik.knsdk.language.LanguageManager
import com.brisavik.knsdk.language.LanguageUpdateCallback
import com.brisavik.knsdk.map.knmaploader.parking.settings.KNMapParkingLotProperties
import com.brisavik.knsdk.map.knmaprenderer.MoveAnimationPoint
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCameraUpdate
import com.brisavik.knsdk.map.knmapview.KNBaseMapView
import com.brisavik.knsdk.map.knmapview.KNMapView
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.knmapview.idl.KNRouteThemeStateObserver
import com.brisavik.knsdk.map.knmapview.idl.OnKNMoveCameraListener
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapUserLocation
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme
import com.brisavik.knsdk.mapdata.MapDataManager
import com.brisavik.knsdk.maprender.AnimationStopListener
import com.brisavik.knsdk.maprender.KNMapSurfaceManager
import com.brisavik.knsdk.mapscale.KNMapScaleValue
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import java.util.LinkedList
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * KNMapControlManager는 각종 변경에 따라 렌더러 라이프사이클을 컨트롤하는 클래스입니다.
 */
class KNMapControlManager: KNMapViewApi, KNCameraUpdateAnimationObserver, KNRouteThemeStateObserver, AnimationStopListener, RenderListener {

    var renderUpdateHandler: RenderUpdateHandler? = null

    /**
     * Set by onPause and cleared by onResume, but only when onResume finds an active renderer;
     * with no renderer it stays true.
     */
    var onPauseState = false

    var kpiLogger: KpiLogger? = null

    val userLocation = KNMapUserLocation()
    val coordinateXBits = KNMapScaleValue()
    var mapCenter = FloatPoint()

    /**
     * 카메라 이동 시 anchor 값이 지정되지 않았을 때 사용하는 기본 anchor
     */
    var anchor = FloatPoint()

    val bearingBits = KNMapScaleValue()
    val tiltBits = KNMapScaleValue()

    var routeTheme: KNMapRouteTheme? = null

    var parkingLotProperties: KNMapParkingLotProperties? = null

    /**
     * The thread and handler live and die together; onDestroy clears the handler's pending
     * messages, sets it to null and then quits the thread, so later onMoveUpdate calls are
     * dropped.
     */
    var cameraSyncThread: HandlerThread? = null
    var cameraSyncHandler: CameraSyncHandler? = null
    /**
     * Move CameraListener
     */
    val moveCameraListener = MoveCameraListener()

    /**
     * Updated only by onUpdateMapSize, and only when both sizes are positive and a renderer
     * exists.
     */
    var viewWidth = 0f
    var viewHeight = 0f

    /**
     * Must be assigned before moveCameraLegacy or onAnimStop run; both touch it, and reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var cameraAnimator: CameraAnimator

    var mapName = ""

    val pendingCameraState = CameraState()

    enum class TouchTarget(value: Int) {
        MARKER(0), USER_LOCATION(1), POI(2), ROUTE_LINE(3), NORMAL_TOUCH(4)
    }

    val cameraLiveData = MutableLiveData<CameraState>()

    val commandQueue = LinkedList<Any?>()

    internal var surfaceManager: KNMapSurfaceManager? = null

    var knMapView: KNBaseMapView? = null

    data class EventDataRoute(val route: KNRoute, val index: Int)

    /**
     * Emptied in onDestroy but kept as the same list instance.
     */
    var routeIdGroups: MutableList<List<Long>>? = null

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
        targetCamera.coordinate = FloatPoint(if (camera.coordinate.x > 0f) camera.coordinate.x else coordinate.x,
            if (camera.coordinate.y > 0f) camera.coordinate.y else coordinate.y)
        targetCamera.zoom = if (camera.zoom > 0f) camera.zoom else zoom
        // -999f 는 방위각 미지정 값
        targetCamera.bearing = if (camera.bearing == -999.0f) bearing else camera.bearing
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
        val bounds = camera.bounds
        val targetCamera = CameraState()
        targetCamera.coordinate = FloatPoint(if (camera.coordinate.x > 0f) camera.coordinate.x else coordinate.x,
            if (camera.coordinate.y > 0f) camera.coordinate.y else coordinate.y)
        targetCamera.zoom = if (camera.zoom > 0f) camera.zoom else zoom
        targetCamera.bearing = if (camera.bearing == -999.0f) bearing else camera.bearing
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
        anchor: FloatPoint,
        fittingUpdate: KNMapCameraUpdate?,
        cameraUpdate: KNMapCameraUpdate? = null,
        useNorthHeadingMode: Boolean = false,
        retryCnt: Int = 0
    ) {
        // The check uses the thread's name. The main thread, or any thread whose name contains
        // GLThread, hands the work to a worker coroutine so it does not block. Any other thread
        // runs moveToCameraDirect synchronously and returns.
        if (Thread.currentThread().name != "main" && !Thread.currentThread().name.contains("GLThread")) {
            moveToCameraDirect(aCamera, animate, startListener, moveListener, cameraUpdateTimeout, withUserLocation, isCamState,
                keepState, directMove, anchor, cameraUpdate, useNorthHeadingMode, retryCnt)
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
            return !renderer.isReleased.get()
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
                Handler(Looper.getMainLooper()).post { dispatchCameraCancel(this, cameraUpdate) }
            }
        }
    }

    /**
     * Each call schedules its own post and none is removed, so repeated calls give repeated
     * delayed dispatches.
     */
    override fun onDelayedRenderUpdate(delayTime: Long) {
        Handler(Looper.getMainLooper()).postDelayed({ dispatchDelayedRenderUpdate(this) }, delayTime)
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
        activeRenderer()?.renderStyleClear(null)
        val completion: (KNError?) -> Unit = { err ->
            if (err == null) {
                renderInChangeStyle(displayType)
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
            // The three mesh caches are emptied before reload, so mesh data is loaded again for
            // the new language. The completion runs through LanguageUpdateCallback.
            val memoryCache = MapDataManager.memoryCache
            memoryCache.meshCache?.clear()
            memoryCache.dataMeshCache?.clear()
            memoryCache.subMeshCache?.clear()
            MapDataManager.dataLoader?.reload(LanguageUpdateCallback(completion))
        }
    }

    /**
     * Uses the same view filter as onCancel but without the isMoving check, so every finish is
     * posted to the main thread.
     */
    override fun onMoveFinish(cameraUpdate: KNMapCameraUpdate?) {
        val mapView = knMapView
        if (mapView is KNMapView || mapView == null) {
            Handler(Looper.getMainLooper()).post { dispatchCameraMoveFinish(this, cameraUpdate) }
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
        if (isBackUp) activeRenderer()?.renderStyleClear(color)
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
                it.mapWidth = width
                it.mapHeight = height
            }
            viewWidth = width.toFloat()
            viewHeight = height.toFloat()
        }
    }

}
