/*
 * Holds the map view's control surface: it turns route, marker, shape and canvas removal requests,
 * camera pitch and rotation, and style changes into calls on the active renderer. Render refreshes
 * are scheduled through renderUpdateHandler via onUpdateRenderer, and removal paths that touch car
 * canvases call it themselves afterwards. Route clearing and indoor route clearing lock on this
 * manager and block until the renderer's suspend calls finish. Style changes set the renderer's
 * styles first and then post the refresh as a task on the engine queue, so it runs after work
 * already queued there, and it is skipped while onPauseState is true.
 */
package com.brisavik.knsdk.map.knmaprenderer.renderer.idl

import android.graphics.Bitmap
import android.os.Handler
import android.os.Message
import androidx.lifecycle.MutableLiveData
import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.KNGetZipDir
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.actor.ControlCallback
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.core.CameraState
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.engine.EngineContext
import com.brisavik.knsdk.gesture.RenderListener
import com.brisavik.knsdk.listener.FloatPointMath
import com.brisavik.knsdk.map.knmaprenderer.objects.KNCarCanvas
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.knmapview.idl.KNRouteThemeStateObserver
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapCircle
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapMarker
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolygon
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolyline
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapSegmentPolyline
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme
import com.brisavik.knsdk.maprender.AnimationStopListener
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.mapstyle.CallbackTask
import com.brisavik.knsdk.mapstyle.MapDownloadCache
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class KNMapControlManager: KNMapViewApi, KNCameraUpdateAnimationObserver, KNRouteThemeStateObserver,
    AnimationStopListener, RenderListener {

    /**
     * Reset to false on every render request in onUpdateRenderer.
     */
    var completeUpdate = false
    /**
     * The delay last sent to the handler, already doubled when doubleRenderDelay is on.
     */
    var lastUpdateDelay = 0

    var isCameraMoving = false

    var onPauseState = false

    val logFileName = ""

    /**
     * A no-argument Handler binds to the Looper of the thread that builds this manager, so
     * postDelayed runnables run on that thread.
     */
    val mainHandler = Handler()

    val moveCameraListener = MoveCameraListener()

    internal var mapName: String? = null

    internal val cameraLiveData = MutableLiveData<CameraState>()

    //KNMapView에 아직 삭제되지 않은 경로 데이터 Group의 id값을 보관함
    var routeIdGroups: MutableList<MutableList<Long>>? = null

    var renderUpdateHandler: RenderUpdateHandler? = null

    internal lateinit var routeTheme: KNMapRouteTheme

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

        this.completeUpdate = false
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
            currentCamera.scale,
            currentCamera.rotation,
            currentCamera.pitch + aRadian,
            isAnimated,
            notifyObservers = true, forceUpdate = false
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
            DebugLogLauncher(isAppend, log)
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
            renderer.removeMapItem(circle, renderer.circleIds)
        }
    }

    override fun removeCirclesAll() {
        val renderer = activeRenderer()

        if (renderer != null) {
            renderer.removeMapItems(renderer.circleIds)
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
        renderer?.removeMapItem(polygon, renderer.groupIndexMap)
    }

    override fun removePolygonsAll() {
        val renderer = activeRenderer()

        renderer?.removeMapItems(renderer.groupIndexMap)
    }

    override fun removePolyline(polyline: KNMapPolyline) {
        val renderer = activeRenderer()

        renderer?.removeMapItem(polyline, renderer.groupCountMap)
    }

    override fun removePolylinesAll() {
        val renderer = activeRenderer()

        // Passes the same groupCountMap that removeSegmentPolylinesAll passes.
        renderer?.removeMapItems(renderer.groupCountMap)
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

        renderer?.removeMapItem(segmentPolyline, renderer.groupCountMap)
    }

    override fun removeSegmentPolylinesAll() {
        val renderer = activeRenderer()

        renderer?.removeMapItems(renderer.groupCountMap)
    }

    internal fun renderInChangeStyle(displayType: KNDisplayType) {
        val renderer = activeRenderer()

        renderer ?: return

        // Stops early when the map manager or its engine is absent, leaving the renderer's styles
        // unchanged.
        if (KNSDK.mapManager?.m_mapEngine == null) {
            return
        }

        //TODO: 모드 변경 시 로직 추가
        val styles = when (this.displayType) {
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
        renderer.subMapStyle = styles.second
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

        if (mapRenderer == null || KNSDK.mapManager?.m_mapEngine == null) {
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
        mapRenderer.subMapStyle = styles.second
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
        // knPointToKNFloatPoint writes the converted screen pivot into this object.
        // pivotPointInHeightmap keeps pointing at it after pivotPoint is reassigned below.
        var pivotPoint = FloatPoint()
        val pivotPointInHeightmap = pivotPoint
        activeRenderer()?.knPointToKNFloatPoint(
            screenSpacePivotX,
            screenSpacePivotY,
            pivotPoint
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
            currentCamera.scale,
            currentCamera.rotation + aDegree,
            currentCamera.pitch,
            isAnimated,
            notifyObservers = true, forceUpdate = false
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
                -1F, -1F, immediately = false
            )
        } else { // 대안경로
            activeRenderer()?.updateRouteBounds(
                -1F, -1F,
                routeTheme.alterRouteInfo.lineWidth,
                routeTheme.alterRouteInfo.strokeWidth,
                immediately = false
            )
        }
    }

    /**
     * The constructor parameter value is not declared with val, so it is not readable from outside
     * the constructor.
     */
    enum class TouchTarget(value: Int) {
        MARKER(0), // 마커
        USER_LOCATION(1), // 차량 마커
        POI(2), // 기본 데이터 포이
        ROUTE_LINE(3), // 주 경로 선 터치
        NORMAL_TOUCH(4), // 일반 그래픽 터치
    }

    /**
     * Pairs a route with an index, as one event value.
     */
    data class EventDataRoute(val route: KNRoute, val index: Int)

}
