/*
 * Holds the map's control state and passes it to the active renderer and the attached map view.
 * This state covers gesture flags, building and traffic visibility, zoom limits, car canvas items
 * and KPI logging. Camera requests start in moveToCamera and go either to the camera animator or
 * to a direct move. applyCameraMove copies each request into one shared CameraState under its
 * lock, clamps it, computes visible tiles and hands everything to the renderer. Route commands
 * queued in commandQueue are replayed by stackWriteOut, which also clears onPauseState.
 */
package com.brisavik.knsdk.map.knmaprenderer.renderer.idl

import android.content.Intent
import android.content.IntentFilter
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.NearestPointFinder
import com.brisavik.knsdk.core.CameraState
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.gesture.RenderListener
import com.brisavik.knsdk.glmap.KNGlMapView
import com.brisavik.knsdk.kpi.KpiLogWriter
import com.brisavik.knsdk.kpi.KpiLogger
import com.brisavik.knsdk.kpi.KpiRecorder
import com.brisavik.knsdk.label.CameraAnimator
import com.brisavik.knsdk.listener.ChannelRequest
import com.brisavik.knsdk.maprender.AnimationStopListener
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.map.knmaprenderer.MoveAnimationPoint
import com.brisavik.knsdk.map.knmaprenderer.objects.KNCarCanvas
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCameraUpdate
import com.brisavik.knsdk.map.knmapview.KNBaseMapView
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.knmapview.idl.KNMiniMapImageLoadListener
import com.brisavik.knsdk.map.knmapview.idl.KNRouteThemeStateObserver
import com.brisavik.knsdk.map.knmapview.idl.OnKNMoveCameraListener
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.time.TimeProvider
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import java.util.Calendar
import java.util.LinkedList
import java.util.Locale
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class KNMapControlManager : KNMapViewApi, KNCameraUpdateAnimationObserver, KNRouteThemeStateObserver, AnimationStopListener, RenderListener {
    private var cameraAnimator: CameraAnimator? = null
    /**
     * Scratch camera reused by every move; applyCameraMove locks on it so the copy, the clamping
     * and the renderer call of two moves cannot interleave.
     */
    private val camera = CameraState()
    /**
     * Route commands waiting for stackWriteOut, which drains them first in, first out.
     */
    private val commandQueue = LinkedList<ChannelRequest>()
    /**
     * Fallback target for moveToCamera when it receives a non-positive x or y.
     */
    var coordinate: FloatPoint = FloatPoint(0f, 0f)
    /**
     * Serves as the starting upper zoom bound in the GL branch of clampCameraZoom.
     */
    private val defaultDuration = 0f
    /**
     * Last value given to setVisibleBuilding, mirrored into renderer.buildingsEnabled.
     */
    private var isRenderEnabled = false
    /**
     * Last value given to setVisibleTraffic, mirrored into renderer.hasOverlay.
     */
    private var isTrafficMode = false
    internal var kpiLogger: KpiLogger? = null
    private val logFileName = ""
    internal var mapView: KNBaseMapView? = null
    /**
     * Cleared by stackWriteOut before queued commands are replayed.
     */
    internal var onPauseState = false
    var renderUpdateHandler: RenderUpdateHandler? = null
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
    private var viewWidth = 0f
    private var viewHeight = 0f
    /**
     * User zoom limits from setZoomRange, starting at KNMapCameraUpdate's own minimum and maximum.
     */
    private var zoomRange: Pair<Float, Float> = Pair(KNMapCameraUpdate.ZOOM_MIN, KNMapCameraUpdate.ZOOM_MAX)
    /**
     * Chooses, in applyCameraMove, between clampZoomToRange and clampCameraZoom.
     */
    private var zoomRangeChanged = false
    internal var zoomValue = 0f

    /**
     * @param route the route
     * @param index index of the route
     */
    data class EventDataRoute(val route: KNRoute, val index: Int)

    /**
     * Indicates which kind of object is at the touch point.
     *
     * @param value what kind of object touched
     */
    enum class TouchTarget(value: Int) {
        /** marker  */
        MARKER(0),

        /** user location object  */
        USER_LOCATION(1),

        /** POI object  */
        POI(2),

        /** route line object  */
        ROUTE_LINE(3),

        /** nothing hitted  */
        NORMAL_TOUCH(4)
    }

    internal fun setViewHeight(viewHeight: Float) {
        this@KNMapControlManager.viewHeight = viewHeight
    }
    internal fun setViewWidth(viewWidth: Float) {
        this@KNMapControlManager.viewWidth = viewWidth
    }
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
    internal fun setZoom(zoom: Float) {
        zoomValue = zoom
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
        currentRenderer?.debugOverlayVisible?.set(true)
    }

    /**
     * Requests a snapshot of the map; the result is delivered to [knMiniMapImageLoadListener].
     */
    fun snapView(knMiniMapImageLoadListener: KNMiniMapImageLoadListener) {
        // The renderer is asked to update once before snapshotPending and the listener are set and
        // once after, with the arguments 960 and 480.
        onUpdateRenderer(960)
        val currentRenderer = activeRenderer()
        currentRenderer?.snapshotPending?.set(true)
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
                if ((command.value as? Boolean) == false) {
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
        // The timer task is scheduled after logger.delay whenever the logger is enabled, whether
        // or not a record was written.
        val timer = logger.timer
        if (timer != null) {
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
        val fps = currentState.averageFps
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
        val pts = knroute.routeGeometry?.pointArray?.points ?: return point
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
        if (mapManager == null || mapManager.mapSession == null) return
        // The bounds run from the last level's minZoom to the first level's maxZoom. Missing level
        // data, or level data with no levels, gives 0.16 to 2000.
        val ff =
            if (MapSession.levelData == null || MapSession.levelData!!.hasLevels()) {
                val ld = MapSession.levelData
                if (ld != null) Pair(ld.levels[ld.count - 1].minZoom, ld.levels[0].maxZoom)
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
            // The GL branch takes its upper bound from defaultDuration, not from the level data;
            // it is raised to 9999 only when it equals 5000 on a KNGlMapView.
            var max = defaultDuration
            if (max == 5000f && mapView is KNGlMapView) {
                max = 9999.0f
            }
            cameraState.zoom = Math.min(max, Math.max(ff.first, Math.max(0.16f, cameraState.zoom)))
        }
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
            // Clamping works on the shared copy; syncCamera then receives the caller's original
            // cameraState and point.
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
            syncCamera(cameraState, point)

            // Resolve visible tiles for the new camera state.
            val cameraTileInfo = renderer.computeCameraTiles(camera)

            // The renderer receives the clamped camera together with the tiles computed for it,
            // and all flags and listeners pass through unchanged.
            renderer.moveCamera2(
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
            .bearingTo(if (yawDegree == -1.0f) getBearing() else yawDegree)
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
                    canvas.setRenderUpdateCommand(renderer.renderUpdateCommand)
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
}
