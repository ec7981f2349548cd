/*
 * Draws one map frame per GL callback and keeps the camera, layer and label state that carries
 * from one frame to the next. onDrawFrame first paces the frame. If the SDK's POI ratio has moved,
 * it wipes all label state and skips drawing. Otherwise it syncs cameraState from bufferB,
 * rebuilds the matrices, picks visible and mesh layers through layerController, runs the primary
 * and secondary PoiOverlapSolver, and draws layers, buildings, parking, text, markers and canvas
 * items in an order that depends on tilt. routeTableA and routeTableB double as locks for the
 * label collections that are cleared on reset and updated every frame; bufferB, carCanvasMap,
 * groundObjectConstants and the label flag array are also locked around their use. After drawing
 * it finishes camera moves, drains GL errors and, while pendingFlagA is set, decides from label
 * flags and frame counts when to call notifyRenderComplete.
 */
package com.brisavik.knsdk.maprender

import android.opengl.GLSurfaceView
import com.brisavik.knsdk.KNBaseSDK
import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.cache.TextureCache
import com.brisavik.knsdk.camera.CameraState
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.display.MapController
import com.brisavik.knsdk.display.MapDataManager
import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.gesture.RenderListener
import com.brisavik.knsdk.gl.FrameClock
import com.brisavik.knsdk.gl.FrameScheduler
import com.brisavik.knsdk.label.LabelResources
import com.brisavik.knsdk.label.PoiOverlapSolver
import com.brisavik.knsdk.label.RouteLineState
import com.brisavik.knsdk.label.RouteTable
import com.brisavik.knsdk.layer.LayerData
import com.brisavik.knsdk.layer.parking.ParkingArea
import com.brisavik.knsdk.map.knmaprenderer.objects.KNCarCanvas
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCameraUpdate
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.knmapview.idl.OnKNMoveCameraListener
import com.brisavik.knsdk.map.uicustomsupport.renewal.constants.KNMapGroundObjectConstants
import com.brisavik.knsdk.mapdata.RegionRegistry
import com.brisavik.knsdk.overlays.MapText
import com.brisavik.knsdk.render.RenderListenerHolder
import com.brisavik.knsdk.routing.RouteEntry
import com.brisavik.knsdk.routing.RouteGroup
import com.brisavik.knsdk.routing.RouteItem
import java.util.concurrent.atomic.AtomicBoolean
import javax.microedition.khronos.opengles.GL10
import kotlin.math.max
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import com.brisavik.knsdk.style.MapStyle

/**
 * Renderer bound to one viewId. onDrawFrame calls many inherited or abstract helpers in a fixed
 * order, and the fields below carry their inputs and results between frames.
 */
abstract class MapRenderer(
    val viewId: Int
) : MapViewBase(),
    GLSurfaceView.Renderer,
    RenderListenerHolder,
    KNMapViewApi,
    MapRendererCallback {
    /**
     * Second value of computeArray, applied only when the result has exactly three entries; it is
     * the level passed to visible-layer selection and to the primary solver.
     */
    var cachedState1 = 0
    /**
     * Gets onMoveFinish when the move-finish counter reaches four, but only while isCameraDirty is
     * false; it is then set to null, so each listener fires at most once.
     */
    var cameraMoveListener: OnKNMoveCameraListener? = null
    /**
     * Third value of computeArray; it is the level used for traffic layer selection.
     */
    var cachedState2 = 0
    /**
     * Gets onMoveFinish at the same point as cameraMoveListener whether or not isCameraDirty is
     * set, and is then set to null.
     */
    var cameraMoveEndListener: OnKNMoveCameraListener? = null
    /**
     * When true the frame draws drawMainLayers instead of drawBackLayers and skips drawBuildings
     * in both tilt branches.
     */
    var dirty = false
    /**
     * Scale handed to routeTableA.update and routeTableB.update on every drawn frame.
     */
    var routeTableScale = 0.0f
    /**
     * With meshLevelMin, bounds the animationState2 range inside which the configuration's level
     * filter stays on for mesh layer selection.
     */
    var meshLevelMax = 0
    /**
     * With visibleLevelMin, bounds the cachedState1 range inside which the level filter stays on
     * for visible-layer selection.
     */
    var visibleLevelMax = 0
    /**
     * Asked for a delayed render update of 3500 ms after a POI ratio reset.
     */
    var renderUpdateCommand: RenderListener? = null
    /**
     * Reported to cameraObserver together with pendingCameraUpdateFlag, then set to null so each
     * update is reported once.
     */
    var cameraUpdate: KNMapCameraUpdate? = null
    /**
     * A nonzero value makes cameraUpdate get reported even in frames where the view matrix was not
     * rebuilt; it goes back to 0 after the report.
     */
    var pendingCameraUpdateFlag = 0
    var columnCount = 0
    var layerCount = 0
    /**
     * Refreshed from cameraState.distance() before markers are drawn and again at the end of the
     * frame.
     */
    var cameraDistance = 0.0f
    var markerCount = 0
    var markerScale = 0.0f
    /**
     * Applied copy of isFlat. It picks the background colour and is passed to every selection and
     * solver call. Because it only changes at frame start, all passes in one frame see the same
     * value.
     */
    var cameraMoving = false
    /**
     * Target value for cameraMoving; a difference triggers a background colour change on the next
     * frame.
     */
    var isFlat = false
    /**
     * Parking areas kept by the last mesh pass. On the next pass, entries that no longer match the
     * floor or the view are released through layerController.
     */
    var layerEntries: ArrayList<Pair<*, ParkingArea>>? = null
    /**
     * First list from selectMeshLayers; its size becomes the single entry of meshCounts.
     */
    var layerDataA: List<LayerData>? = null
    var layerDataB: List<LayerData>? = null
    /**
     * When true, traffic layers are selected and drawn each frame; otherwise layer 2 is marked
     * ready straight away.
     */
    var hasOverlay = false
    /**
     * Layers picked for the primary label solve, from either selectLayers or selectVisibleLayers.
     */
    var visibleLayersA: List<LayerData>? = null
    var visibleLayersB: List<LayerData>? = null
    /**
     * Result of selectTrafficLayers for the current frame.
     */
    var visibleLayersC: List<LayerData>? = null
    /**
     * View size in pixels. It goes to both solvers and, truncated to Int, to notifyRenderComplete.
     */
    var viewWidth = 0.0f
    var viewHeight = 0.0f
    /**
     * Counts frames while pendingFlagA is set. Above 10 it enables the text readiness check, above
     * 40 and 80 it forces two of the readiness parts, and it returns to 0 when the text count
     * changes or the render completes.
     */
    var stableFrameCount = 0
    /**
     * Total text count seen at the last readiness check; a change restarts stableFrameCount.
     */
    var endIndex = 0
    /**
     * Set after a POI ratio reset. It forces both solver blocks to run regardless of throttling
     * and is cleared once the primary block has run.
     */
    var forceRedraw = false
    /**
     * Counts passes through the primary solver block, up to 20. From 20 on, solver throttling uses
     * computeDelay instead of 100 ms, unless frameSkipInterval is 2.
     */
    var frameSkip = 0
    /**
     * First value of computeArray; it is the level passed to mesh layer selection.
     */
    var animationState2 = 0
    /**
     * Incremented only when drawText returns without throwing.
     */
    var textCounter = 0
    /**
     * Must be non-null for anything after the matrix update to happen. When it is null, the frame
     * records its time and returns without drawing.
     */
    var layerController: MapController? = null
    /**
     * Supplies the background colour for the current cameraMoving value.
     */
    var mapStyle: MapStyle? = null
    var meshLevelMin = 0
    var visibleLevelMin = 0
    /**
     * Runs solveLabels into circleList and listeners. It is reset under its own lock on a POI
     * ratio change, and its centre is moved to the focused region's centre before solving.
     */
    var primaryCamera: PoiOverlapSolver? = null
    /**
     * Runs solveParkingLabels into layerObjects and secondaryLayerObjects when parking markers are
     * pending.
     */
    var secondaryCamera: PoiOverlapSolver? = null
    /**
     * Parking polygons are drawn from a copy of this list. While it is empty, every kept parking
     * entry is released on the next mesh pass.
     */
    var markerList = ArrayList<RouteItem>()
    val layerObjects = ArrayList<MapText>()
    val secondaryLayerObjects = ArrayList<MapText>()
    /**
     * The secondary solver and drawParkingText run only while this list or markerRemoveList is
     * non-empty.
     */
    var markerRenderList = ArrayList<RouteEntry>()
    var markerRemoveList = ArrayList<RouteEntry>()
    /**
     * Parking symbols are drawn from a copy of this list.
     */
    var groundSymbolItems = ArrayList<RouteItem>()
    /**
     * Must be non-empty, together with a set label flag 0, for the first readiness part, unless
     * more than 80 stable frames have passed.
     */
    var groundTilesBuffer = ArrayList<RouteGroup>()
    var groundTiles = ArrayList<RouteGroup>()
    /**
     * This field and groundObjectRemoveList must both be non-null for the primary solver block to
     * select layers and solve.
     */
    var cachedTiles: ArrayList<RouteGroup>? = null
    var groundObjectRemoveList: ArrayList<RouteGroup>? = null
    /**
     * Filled by the primary solver. Its size plus that of listeners, minus the second value from
     * drawText, gives the total text count used for readiness.
     */
    val circleList = ArrayList<MapText>()
    val listeners = ArrayList<MapText>()
    /**
     * Cleared every frame before preparation and committed with false. It is invalidated when the
     * background mode changes, and isComplete on it gates readiness, with null counting as
     * complete.
     */
    var stringCacheB: TextureCache<String>? = null
    /**
     * Cleared every frame and committed with true after preparation.
     */
    var stringCacheA: TextureCache<String>? = null
    var circleIds2: TextureCache<Int>? = null
    var endHandle: TextureCache<Int>? = null
    var handleCache: TextureCache<Int>? = null
    /**
     * When set, it forces a camera sync and counts as a reason to advance the move-finish counter.
     * It is cleared at the start of that sync.
     */
    val glReady = AtomicBoolean(false)
    /**
     * onDrawFrame renders only while this array does not have exactly one element.
     */
    var projectionMatrix = FloatArray(16) // 4x4 matrix
    var viewMatrix = FloatArray(16)
    val mvpMatrix = FloatArray(16)
    var viewMatrix2 = FloatArray(16)
    /**
     * Handed to both label solvers.
     */
    var inverseMatrix = FloatArray(16)
    val modelMatrix2 = FloatArray(16)
    /**
     * Receives the four colour components from mapStyle when the background mode changes.
     */
    val backgroundColor2 = FloatArray(4)
    /**
     * Camera state used for the whole frame. When it differs from bufferB, it is overwritten from
     * bufferB.
     */
    val cameraState = CameraState()
    /**
     * Source that cameraState is synced from, under bufferB's own lock, together with copying
     * targetTilt into pendingTilt.
     */
    val bufferB = CameraState()
    /**
     * Locked while its values are copied into a list and drawn as canvas items.
     */
    val carCanvasMap = LinkedHashMap<Int, KNCarCanvas>()
    /**
     * Used as the lock around resetMoveState when the debug view is on.
     */
    val groundObjectConstants = LinkedHashMap<Int, KNMapGroundObjectConstants>()
    /**
     * Supplies the traffic category and filter for traffic selection and holds the
     * needsRouteRefresh flag that blocks readiness.
     */
    val routeController = RouteLineState()
    /**
     * View rectangle passed to selection, both solvers and the parking intersection test.
     */
    val viewBounds = MBR(IntPoint(0, 0), IntPoint(0, 0))
    /**
     * Rectangle used only for mesh layer selection.
     */
    val cameraBounds = MBR(IntPoint(0, 0), IntPoint(0, 0))
    val cornerPoints = Array(0) { FloatPoint(0.0f, 0.0f) }
    /**
     * Passed to findParkingAreas.
     */
    val busy = AtomicBoolean(false)
    /**
     * Last tilt for which the projection was rebuilt; the projection is rebuilt when currentTilt
     * differs.
     */
    var lastTilt = 0.0f
    /**
     * Takes the value of targetTilt whenever cameraState is synced from bufferB.
     */
    var pendingTilt = 0.0f
    var currentTilt = 0.0f
    var targetTilt = 0.0f
    /**
     * Restarted at each frame start, so elapsedMillis during pacing measures time since the
     * previous frame began.
     */
    val frameClock = FrameClock()
    var frameScheduler: FrameScheduler? = null
    /**
     * Collects frame times only when more than one mesh layer is loaded and the clock has passed
     * six frames.
     */
    val frameRateCounter = FrameRateCounter()
    /**
     * Copied into displayType2 at frame start, so every pass in one frame uses the same display
     * type.
     */
    var displayType: KNDisplayType? = null
    var displayType2: KNDisplayType? = null
    /**
     * Gates the label solvers and the drawing of user polygons, text, markers and canvas items.
     */
    var isTiltEnabled = false
    var buildingsEnabled = false
    /**
     * Time of the last primary solve. Both solvers are throttled against it, so a secondary-only
     * run does not move it.
     */
    var lastUpdateTime = 0L
    var frameSkipInterval = 0
    /**
     * While true, cameraMoveListener is kept and not finished even when the end listener fires.
     */
    val isCameraDirty = AtomicBoolean(false)
    /**
     * Lock and table for primary label output; routeTableB plays the same role for the secondary
     * solver.
     */
    val routeTableA: RouteTable = RouteTable()
    val routeTableB: RouteTable = RouteTable()
    /**
     * POI ratio the current label state was built for. A mismatch with KNSDK.getPOIRatio()
     * triggers a full reset, and label drawing is skipped while they differ.
     */
    var appliedPoiRatio = 0.0f
    /**
     * Recomputed by computeEndAngle on every frame that has a controller.
     */
    var endAngle = 0.0f

    /**
     * Averages frame durations over windows of roughly one second and exposes a fixed interval and
     * a scaled base rate.
     */
    class FrameRateCounter {
        var totalTime = 0L
        var sampleCount = 0
        var windowStart = 0L
        var averageTime = 0L
        /**
         * Fixed at 40 by init; scaledRate derives from it.
         */
        var baseRate: Float
        val interval: Float

        init {
            System.nanoTime()
            System.nanoTime()
            baseRate = 40.0f
            interval = 1000.0f
        }

        // Averages frame times over a one-second window
        fun recordFrame(elapsed: Long) {
            // The first sample of a window stamps its start time.
            if (sampleCount == 0) {
                windowStart = System.currentTimeMillis()
            }
            // After more than 1000 ms the window restarts, so the average covers only recent
            // frames.
            if (System.currentTimeMillis() - windowStart > 1000L) {
                windowStart = System.currentTimeMillis()
                sampleCount = 0
                totalTime = 0L
            }
            // Running mean of the window, for example samples of 20 and 30 ms give averageTime 25.
            val count = ++sampleCount
            totalTime += elapsed
            averageTime = totalTime / count
        }

        /**
         * Always 1000, set in init.
         */
        fun intervalMillis(): Float {
            return interval
        }

        fun scaledRate(): Float {
            val rate = baseRate
            // With baseRate 40 this gives 0.815 × 40 = 32.6; a base rate of zero or less gives 0.
            return if (!(rate <= 0.0f)) 0.815f * rate else 0.0f
        }
    }

    /**
     * Runs once per GL frame. Every path that renders or waits through the ready checks ends by
     * draining GL errors, except the POI reset path, which returns at once.
     */
    override fun onDrawFrame(gl: GL10?) {
        // A one-element projection matrix skips all rendering and goes straight to the error drain
        // at the end.
        if (projectionMatrix.size != 1) {
            // Render only while there is no current region or it is active and loaded
            val region = RegionRegistry.current()
            // A null current region counts as both active and loaded; otherwise it must be active
            // and then loaded before anything is paced or drawn.
            if (region == null || region.isActive()) {
                val loadedRegion = RegionRegistry.current()
                if (loadedRegion == null || loadedRegion.isLoaded()) {
                    // Time since frameClock.start() on the previous frame.
                    val elapsed = frameClock.elapsedMillis()
                    val frameDeltaMs: Long
                    val fps: Int
                    // Two pacing modes: normal mode uses frameBudget minus 2 ms at a nominal 25
                    // fps, and limited mode uses limitedFrameBudget minus 1 ms at 60 fps and
                    // counts its frames.
                    if (!frameLimitFlag().get()) {
                        frameDeltaMs = frameBudget().toLong() - 2L
                        fps = 25
                    } else {
                        frameCounter = frameCounter + 1
                        frameDeltaMs = limitedFrameBudget().toLong() - 1L
                        fps = 60
                    }

                    // For example, a 40 ms budget in normal mode with 30 ms elapsed gives 38 − 30
                    // = 8 ms to wait; a negative value means no wait.
                    val remaining = frameDeltaMs - elapsed
                    // The remainder is subtracted even when negative, so an overrun raises
                    // lastPartitionTime by the overrun.
                    lastPartitionTime = lastPartitionTime - remaining
                    if (remaining > 0L) {
                        // runBlocking holds the GL thread for the wait, delaying this frame's
                        // drawing.
                        runBlocking { delay(remaining) }
                    }
                    // After 59 limited frames the limit flag is cleared, so limited mode lasts
                    // that long unless it is set again.
                    if (frameCounter >= 59) {
                        frameLimitFlag().set(false)
                        // Reset counter for next limiting cycle
                        frameCounter = 0
                    }
                    // While frame skip is enabled, unflagged and the budget is not yet used up,
                    // the budget shrinks by this frame's wait plus elapsed time. Otherwise it is
                    // refilled.
                    if (!(frameDeltaMillis - frameClock.elapsedMillis() < 0.0f) && isFrameSkipEnabled() && !frameSkipFlag().get()) {
                        val delta = frameDeltaMillis
                        val clockElapsed = frameClock.elapsedMillis()
                        frameDeltaMillis = delta - (max(remaining, 0L) + clockElapsed)
                    } else {
                        frameSkipFlag().set(false)
                        // Refill is four frames' worth: 4 / 25 × 1000 = 160 ms in normal mode, 4 /
                        // 60 × 1000 ≈ 66.7 ms in limited mode.
                        frameDeltaMillis = 4.0f / fps * 1000.0f
                    }
                    val sdk: KNBaseSDK = KNSDK
                    // Floats are compared exactly, so any change in the SDK's ratio triggers the
                    // reset.
                    if (appliedPoiRatio != sdk.getPOIRatio()) {
                        // POI ratio changed: drop all label state and redraw from scratch
                        poiRatioChanged().set(true)
                        val solver = primaryCamera
                        if (solver != null) {
                            // Resets the primary solver under its own lock.
                            synchronized(solver) {
                                primaryCamera?.reset()
                            }
                        }
                        // Primary label outputs and caches are cleared under the routeTableA lock,
                        // the same lock held when that table is updated each frame.
                        synchronized(routeTableA) {
                            listeners.clear()
                            circleList.clear()
                            stringCacheB?.clear()
                            stringCacheA?.clear()
                            cachedTiles?.clear()
                            groundObjectRemoveList?.clear()
                            routeTableA.clear()
                        }
                        // Secondary label outputs are cleared under the routeTableB lock, matching
                        // the per-frame update of that table.
                        synchronized(routeTableB) {
                            layerObjects.clear()
                            secondaryLayerObjects.clear()
                            markerRemoveList.clear()
                            markerRenderList.clear()
                            routeTableB.clear()
                        }
                        clearRoutes()
                        LabelResources.release()
                        resetTracking()
                        // Zeroing loadedBounds makes the next frame run mesh selection and both
                        // solver blocks, since they check for a zero min corner.
                        loadedBounds().set(IntPoint(0, 0), IntPoint(0, 0))
                        // Asks for another render 3500 ms later.
                        renderUpdateCommand?.onDelayedRenderUpdate(3500L)
                        appliedPoiRatio = sdk.getPOIRatio()
                        poiRatioChanged().set(false)
                        // Makes the next frame solve labels regardless of throttling.
                        forceRedraw = true
                        // Returns without drawing, recording frame time or draining GL errors.
                        return
                    }
                    // Frame times feed the rate counter only with more than one mesh layer, after
                    // six clock frames, and when elapsed lies between 9 and 1500 ms, so stalls and
                    // near-instant frames are left out.
                    val clockFrames = frameClock.frameCount()
                    val meshCount = if (meshCounts().isNotEmpty()) meshCounts()[0] else 0
                    if (meshCount > 1 && clockFrames > 6) {
                        val ct = frameClock.elapsedMillis()
                        if (ct in 9L..1500L) {
                            frameRateCounter.recordFrame(frameClock.elapsedMillis())
                        }
                    }
                    // Restarts the clock now, so the next frame's pacing measures from here.
                    frameClock.start()
                    val clock = frameClock
                    // Wall-clock start for the duration recorded at the end of the frame.
                    val frameStart = System.currentTimeMillis()
                    val appliedMode = cameraMoving
                    val targetMode = isFlat
                    // Switching background mode copies the new colour and invalidates stringCacheB
                    // so cached text textures are rebuilt.
                    if (appliedMode != targetMode) {
                        cameraMoving = targetMode
                        val bg = mapStyle?.getBackgroundColor(targetMode)
                        if (bg != null) {
                            bg.copyInto(backgroundColor2, 0, 0, bg.size)
                        }
                        stringCacheB?.invalidate()
                    }
                    // Snapshots displayType for this frame.
                    displayType2 = displayType
                    // Both string caches are emptied every frame before preparation refills them.
                    stringCacheB?.clear()
                    stringCacheA?.clear()
                    // Drawing needs the POI reset to be finished, rendering to be unpaused, and
                    // the region to still be active and loaded; otherwise only the GL error drain
                    // below runs.
                    if (!poiRatioChanged().get() && !renderPaused().get()) {
                        val ctl = RegionRegistry.current()
                        if (ctl == null || ctl.isActive()) {
                            val ctl2 = RegionRegistry.current()
                            if (ctl2 == null || ctl2.isLoaded()) {
                                // Folds the slow mesh build recorded on an earlier frame into the
                                // per-level totals. For example, build 5 ms, bind 2 ms, upload 3
                                // ms and an existing 10 ms give 20 ms, and the level's count grows
                                // by one.
                                if (meshTimingPending) {
                                    val level = RegionRegistry.levelOf(zoomLevel())
                                    val timeOld = meshUploadTimes()[level] ?: 0L
                                    val countOld = meshUploadCounts()[level] ?: 0
                                    val times = meshUploadTimes()
                                    val uploadTime = meshUploadTime()
                                    val timeNew = meshBindTime() + uploadTime
                                    times[level] = meshBuildTime + timeNew + timeOld
                                    meshUploadCounts()[level] = countOld + 1
                                    meshTimingPending = false
                                }

                                // With frame skip disabled, messages 1 and 3 are queued for one
                                // second later on every such frame.
                                if (!isFrameSkipEnabled()) {
                                    handler()?.sendEmptyMessageDelayed(1, 1000L)
                                    handler()?.sendEmptyMessageDelayed(3, 1000L)
                                }

                                // Textures, symbols and overlays are prepared before the caches
                                // are committed; endHandle and handleCache are then cleared so the
                                // next frame starts empty.
                                prepareTextures()
                                prepareSymbols()
                                prepareOverlays()
                                stringCacheB?.let { primary ->
                                    TextureCache.commit(primary, false)
                                }
                                stringCacheA?.let { secondary ->
                                    TextureCache.commit(secondary, true)
                                }
                                circleIds2?.let { ids -> TextureCache.commit(ids, true) }
                                endHandle?.let { end -> TextureCache.commit(end, true) }
                                handleCache?.flush(true)

                                endHandle?.clear()
                                handleCache?.clear()

                                var shouldRebuild = false
                                var updatedViewMatrix = false

                                synchronized(currentTilt as Any) {
                                    val tilt = currentTilt
                                    // A tilt change rebuilds the projection. lastTilt is updated
                                    // first, so a failed rebuild is not retried until the tilt
                                    // changes again.
                                    if (tilt != lastTilt) {
                                        lastTilt = tilt
                                        try {
                                            updateProjection(false)
                                            updatedViewMatrix = true
                                            shouldRebuild = true
                                        } catch (_: Exception) {
                                            updatedViewMatrix = false
                                            shouldRebuild = false
                                        }
                                    } else {
                                        updatedViewMatrix = false
                                        shouldRebuild = false
                                    }
                                }

                                // Evaluated before glReady is cleared, so a glReady request still
                                // counts toward the move-finish counter this frame.
                                val needsCallback = glReady.get() ||
                                        cameraMoveListener != null ||
                                        cameraMoveEndListener != null

                                // Syncs when a sync was requested or the buffered camera differs.
                                if (glReady.get() || !cameraState.isSameAs(bufferB)) {
                                    glReady.set(false)
                                    synchronized(bufferB) {
                                        pendingTilt = targetTilt
                                        cameraState.copyFrom(bufferB)
                                        // Reset so the result reflects only the view-matrix
                                        // update; a successful tilt rebuild is overridden if
                                        // updateViewMatrices throws.
                                        shouldRebuild = false
                                        try {
                                            updateViewMatrices()
                                            shouldRebuild = true
                                        } catch (_: Exception) {
                                        }
                                        updatedViewMatrix = shouldRebuild
                                    }
                                }

                                // After a matrix change, the MVP matrices are rebuilt and the
                                // camera is moved within viewBounds. A failure in moveCameraWith
                                // alone still lets the state cache and layer lists be rebuilt.
                                if (updatedViewMatrix) {
                                    try {
                                        updateMvpMatrices()
                                        try {
                                            moveCameraWith(
                                                viewBounds,
                                                viewWidth,
                                                viewHeight,
                                                cornerPoints
                                            )
                                        } catch (_: Exception) {
                                        }
                                    } catch (_: Exception) {
                                    }

                                    updateStateCache()

                                    rebuildLayerLists()
                                    // Cleared so the label solve block below can run this frame.
                                    busyFlag().set(false)
                                } else if (pendingFlagA().get() || pendingFlagB().get()) {
                                    // Matrices unchanged: still rebuild layers and reset busy flag
                                    rebuildLayerLists()
                                    busyFlag().set(false)
                                }

                                val controller = layerController
                                if (controller != null) {
                                    var targetZoom: Float
                                    val ctl3 = RegionRegistry.current()
                                    if (ctl3 == null || ctl3.isActive()) {
                                        // The zoom cap is the first level's maxZoom of the current
                                        // active region, or 2000 when there is no region, no
                                        // level, or the region is inactive.
                                        val levelResult = RegionRegistry.current()?.levels()?.firstOrNull()
                                        val regionResult = if (levelResult != null) {
                                            RegionRegistry.current()?.levels()?.firstOrNull()
                                        } else null
                                        targetZoom = regionResult?.maxZoom() ?: 2000.0f
                                    } else {
                                        targetZoom = 2000.0f
                                    }

                                    // The camera zoom is kept when it is unbounded, within the
                                    // cap, or in high detail. For example, zoom 2500 with a 2000
                                    // cap gives 2000, and zoom 1800 gives 1800.
                                    setZoomLimit(
                                        if (zoomUnbounded().get() || !(cameraState.zoom() > targetZoom) || renderOptions().isHighDetail())
                                            cameraState.zoom()
                                        else
                                            targetZoom
                                    )

                                    endAngle = computeEndAngle()

                                    val result = computeArray(cameraState)

                                    // The three levels are applied only when computeArray returns
                                    // exactly three values; any other size keeps the previous
                                    // levels.
                                    if (result.size == 3) {
                                        val newLevel = result[0]
                                        val recentLevel = result[1]
                                        val cachedLevel = result[2]

                                        if (newLevel != animationState2) {
                                            animationState2 = newLevel
                                        }

                                        if (recentLevel != cachedState1) {
                                            cachedState1 = recentLevel
                                        }

                                        if (cachedLevel != cachedState2) {
                                            cachedState2 = cachedLevel
                                        }
                                    }

                                    // Reports a pending cameraUpdate when the view matrix was
                                    // rebuilt or the pending flag is set, then clears both.
                                    if ((shouldRebuild && cameraUpdate != null) || (cameraUpdate != null && pendingCameraUpdateFlag != 0)) {
                                        val observer = cameraObserver()
                                        if (observer != null) {
                                            val update = cameraUpdate
                                            observer.onMoveUpdate(
                                                update?.clone(),
                                                CameraState(cameraState),
                                                pendingCameraUpdateFlag
                                            )
                                        }
                                        cameraUpdate = null
                                        pendingCameraUpdateFlag = 0
                                    }

                                    // Labels are solved after a matrix change, when no solve is in
                                    // flight, or on a forced redraw. busyFlag is held true while
                                    // they are solved.
                                    if (isTiltEnabled &&
                                        (updatedViewMatrix || !busyFlag().get() || forceRedraw)
                                    ) {
                                        busyFlag().set(true)
                                        val now = System.currentTimeMillis()

                                        // The secondary (parking) solver is considered only when
                                        // loadedBounds has a zero min coordinate or a redraw is
                                        // forced.
                                        if (loadedBounds().min.x == 0 || loadedBounds().min.y == 0 || forceRedraw) {
                                            val secondary = secondaryCamera
                                            // Throttle: more than 100 ms since the last primary
                                            // solve for the first 20 passes, then more than
                                            // computeDelay() unless frameSkipInterval is 2.
                                            val shouldSecondaryRun =
                                                secondary != null && secondary.isReady() &&
                                                        now - lastUpdateTime >
                                                        (if (frameSkip >= 20 && frameSkipInterval != 2)
                                                            computeDelay().toLong()
                                                        else
                                                            100L)

                                            if (shouldSecondaryRun &&
                                                (markerRenderList.isNotEmpty() || markerRemoveList.isNotEmpty())
                                            ) {
                                                // When the focused region is loaded, the primary
                                                // solver's centre is moved to that region's centre;
                                                // 400_000 is used when the bounds are missing.
                                                val trafficState = RegionRegistry.focused()
                                                if (trafficState != null && trafficState.isLoaded()) {
                                                    val renderCenterX = primaryCamera?.centerX()
                                                    val trafficCenterX = RegionRegistry.focused()?.bounds()?.centerX()
                                                    if (renderCenterX != trafficCenterX) {
                                                        primaryCamera?.setCenterX(
                                                            RegionRegistry.focused()?.bounds()?.centerX() ?: 400_000
                                                        )
                                                    }
                                                    val renderCenterY = primaryCamera?.centerY()
                                                    val trafficCenterY = RegionRegistry.focused()?.bounds()?.centerY()
                                                    if (renderCenterY != trafficCenterY) {
                                                        primaryCamera?.setCenterY(
                                                            RegionRegistry.focused()?.bounds()?.centerY() ?: 400_000
                                                        )
                                                    }
                                                }

                                                // Solves parking labels into layerObjects and
                                                // secondaryLayerObjects using routeTableB.
                                                secondaryCamera?.solveParkingLabels(
                                                    markerRenderList,
                                                    markerRemoveList,
                                                    inverseMatrix,
                                                    viewWidth,
                                                    viewHeight,
                                                    cameraMoving,
                                                    viewBounds,
                                                    layerObjects,
                                                    secondaryLayerObjects,
                                                    routeTableB,
                                                    displayType2,
                                                    renderOptions().isHighDetail(),
                                                    appliedPoiRatio
                                                )
                                            }
                                        }

                                        // The primary block is entered when the dirty flag, a zero
                                        // loadedBounds coordinate, pendingFlagA or forceRedraw
                                        // holds; frameSkip advances on each entry.
                                        if (isDirtyFlag() ||
                                            loadedBounds().min.x == 0 ||
                                            loadedBounds().min.y == 0 ||
                                            pendingFlagA().get() ||
                                            forceRedraw
                                        ) {
                                            val primary = primaryCamera
                                            val shouldPrimaryRun =
                                                primary != null && primary.isReady() &&
                                                        now - lastUpdateTime >
                                                        (if (frameSkip >= 20 && frameSkipInterval != 2)
                                                            computeDelay().toLong()
                                                        else
                                                            100L)

                                            // Layers are selected and solved when pending,
                                            // throttled-ready, dirty or forced, and only when both
                                            // tile lists exist.
                                            if ((pendingFlagA().get() || shouldPrimaryRun || isDirtyFlag() || forceRedraw) &&
                                                (cachedTiles != null && groundObjectRemoveList != null)
                                            ) {
                                                // A MapDataManager controller selects its own
                                                // layers. Outside a pending state, the first
                                                // argument asks for fast selection while the frame
                                                // limit and fastLayerMode are both on.
                                                if (controller is MapDataManager) {
                                                    visibleLayersA = if (pendingFlagA().get()) {
                                                        controller.selectLayers(
                                                            false, false,
                                                            renderOptions().isHighDetail(),
                                                            displayType2,
                                                            viewBounds,
                                                            cachedState1,
                                                            getLayerSet(),
                                                            getLayerFlag()
                                                        )
                                                    } else {
                                                        controller.selectLayers(
                                                            frameLimitFlag().get() && fastLayerMode().get(), false,
                                                            renderOptions().isHighDetail(),
                                                            displayType2,
                                                            viewBounds,
                                                            cachedState1,
                                                            getLayerSet(),
                                                            getLayerFlag()
                                                        )
                                                    }
                                                } else {
                                                    val config = KNSDK.configuration
                                                    var isValidLevel = config?.isLevelFilterEnabled() ?: false
                                                    // The level filter applies only if the configuration
                                                    // enables it and cachedState1 lies in
                                                    // [visibleLevelMin, visibleLevelMax]; for example,
                                                    // range 3..10 at level 12 turns it off.
                                                    if (isValidLevel) {
                                                        isValidLevel = visibleLevelMin <= cachedState1 && cachedState1 <= visibleLevelMax
                                                    }

                                                    val config2 =
                                                        MapController.selectVisibleLayers(
                                                            controller,
                                                            viewId,
                                                            isValidLevel,
                                                            renderOptions().isHighDetail(),
                                                            cameraMoving,
                                                            viewBounds,
                                                            cachedState1,
                                                            displayType2,
                                                            getLayerSet(),
                                                            getLayerFlag()
                                                        )

                                                    visibleLayersA = config2?.first
                                                    visibleLayersB = config2?.second

                                                    // layerIds is filled from the first selection when
                                                    // empty, and refilled only when a layer id it lacks
                                                    // appears. clearFlagB is cleared in both cases; ids
                                                    // that drop out stay until then.
                                                    if (layerIds().isEmpty()) {
                                                        clearFlagB().set(false)
                                                        if (config2 != null) {
                                                            config2.first?.forEach { layer ->
                                                                layerIds().add(layer.layerId())
                                                            }
                                                        }
                                                    } else {
                                                        // Reload the id set when a layer not yet known shows up
                                                        val currentItems = config2?.first
                                                        val cacheChanged = currentItems != null &&
                                                                currentItems.any { layer ->
                                                                    !layerIds().contains(layer.layerId())
                                                                }

                                                        if (cacheChanged) {
                                                            clearFlagB().set(false)
                                                            layerIds().clear()
                                                            config2?.first?.forEach { layer ->
                                                                layerIds().add(layer.layerId())
                                                            }
                                                        }
                                                    }
                                                }
                                                // Flags and levels are refreshed before the primary
                                                // solver's centre is aligned and labels are solved.
                                                updateFlagsAndLevels()

                                                val trafficState = RegionRegistry.focused()
                                                if (trafficState != null && trafficState.isLoaded()) {
                                                    val renderCenterX = primaryCamera?.centerX()
                                                    val trafficCenterX = RegionRegistry.focused()?.bounds()?.centerX()
                                                    if (renderCenterX != trafficCenterX) {
                                                        primaryCamera?.setCenterX(
                                                            RegionRegistry.focused()?.bounds()?.centerX() ?: 400_000
                                                        )
                                                    }
                                                    val renderCenterY = primaryCamera?.centerY()
                                                    val trafficCenterY = RegionRegistry.focused()?.bounds()?.centerY()
                                                    if (renderCenterY != trafficCenterY) {
                                                        primaryCamera?.setCenterY(
                                                            RegionRegistry.focused()?.bounds()?.centerY() ?: 400_000
                                                        )
                                                    }
                                                }

                                                // A solver exception is swallowed, and
                                                // lastUpdateTime and forceRedraw are still updated
                                                // below, so the next attempt waits for the throttle.
                                                try {
                                                    val renderA = primaryCamera
                                                    if (renderA != null) {
                                                        renderA.solveLabels(
                                                            cachedTiles ?: ArrayList(),
                                                            groundObjectRemoveList ?: ArrayList(),
                                                            inverseMatrix,
                                                            viewWidth,
                                                            viewHeight,
                                                            cameraMoving,
                                                            viewBounds,
                                                            circleList,
                                                            listeners,
                                                            routeTableA,
                                                            displayType2,
                                                            renderOptions().isHighDetail(),
                                                            renderOptions().isCompact(),
                                                            appliedPoiRatio,
                                                            !isDirtyFlag(),
                                                            cachedState1
                                                        )
                                                    }
                                                } catch (_: Exception) {
                                                }

                                                lastUpdateTime = now
                                                forceRedraw = false
                                            }
                                            // Capped at 20, at which point the throttle switches
                                            // to computeDelay.
                                            if (frameSkip < 20) {
                                                frameSkip++
                                            }
                                        }
                                        // Released even if no solver ran, so the next frame may
                                        // try again.
                                        busyFlag().set(false)
                                    }

                                    // Mesh layers and parking areas are reselected only while
                                    // loadedBounds has a zero min coordinate.
                                    if (loadedBounds().min.x == 0 || loadedBounds().min.y == 0) {
                                        val config = KNSDK.configuration
                                        // Mesh selection turns the level filter on only when the
                                        // configuration enables it and animationState2 lies in
                                        // [meshLevelMin, meshLevelMax].
                                        var isValidLevel = config?.isLevelFilterEnabled() ?: false
                                        if (isValidLevel) {
                                            isValidLevel = meshLevelMin <= animationState2 && animationState2 <= meshLevelMax
                                        }

                                        val startTime = System.currentTimeMillis()

                                        val config2 =
                                            MapController.selectMeshLayers(
                                                controller,
                                                meshSource(),
                                                viewId,
                                                isValidLevel,
                                                renderOptions().isHighDetail(),
                                                cameraMoving,
                                                cameraBounds,
                                                animationState2,
                                                displayType2,
                                                getLayerSet(),
                                                getMeshFilter(),
                                                getLayerFlag()
                                            )

                                        layerDataA = config2?.first
                                        layerDataB = config2?.second

                                        // Record slow mesh builds for the timing statistics
                                        if (layerDataA != null && System.currentTimeMillis() - startTime >= 3L) {
                                            // The extra time adds up in meshBuildTime, for example
                                            // 4 ms already stored plus a 5 ms build gives 9 ms,
                                            // and is folded into the per-level totals at the start
                                            // of the next drawn frame.
                                            meshTimingPending = true
                                            val currentPoiTime = meshBuildTime
                                            meshBuildTime = System.currentTimeMillis() - startTime + currentPoiTime
                                        }

                                        // meshCounts always holds one entry, the mesh layer count,
                                        // which gates frame-rate sampling.
                                        meshCounts().clear()
                                        val flagsList = meshCounts()
                                        flagsList.add(layerDataA?.size ?: 0)

                                        rebuildParkingFlags()

                                        // Entries from the previous pass are checked before new
                                        // ones are fetched.
                                        val entries = layerEntries
                                        if (entries != null) {
                                            // Release parking areas that no longer match the floor or the view
                                            val filteredEntries = entries.filter { entry ->
                                                val keep =
                                                    markerList.isNotEmpty() &&
                                                            (
                                                                layerCountCheck() <= -1 ||
                                                                    entry.second.floor() == layerCountCheck()
                                                            ) &&
                                                            entry.second.bounds() != null &&
                                                            GeoUtils.intersects(
                                                                viewBounds,
                                                                entry.second.bounds() ?: MBR(
                                                                    IntPoint(),
                                                                    IntPoint()
                                                                )
                                                            )
                                                // The filter keeps entries to release. An entry
                                                // survives only if markerList is non-empty, its
                                                // floor matches (or the floor check is −1 or below),
                                                // and its bounds exist and intersect viewBounds.
                                                !keep
                                            }
                                            for (entry in filteredEntries) {
                                                layerController?.releaseParkingArea(entry.second, viewId)
                                            }
                                        }

                                        val entries2 =
                                            layerController?.findParkingAreas(
                                                viewId,
                                                renderOptions().isHighDetail(),
                                                cameraMoving,
                                                displayType2,
                                                getRegion(),
                                                viewBounds,
                                                cameraState.center(),
                                                busy.get()
                                            )

                                        // New areas are kept unless a floor is selected and
                                        // differs. For example, a check value of −1 keeps every
                                        // area, and 2 keeps only floor 2.
                                        val list = if (entries2 != null) {
                                            val matching = ArrayList<Pair<*, ParkingArea>>()
                                            for (value in entries2) {
                                                if (!(layerCountCheck() > -1 && value.second.floor() != layerCountCheck())) {
                                                    matching.add(value)
                                                }
                                            }
                                            matching
                                        } else {
                                            null
                                        }
                                        layerEntries = list

                                        if (list != null) {
                                            // Parking areas are solved on a background dispatcher
                                            // in a scope created for this call, and the drawing
                                            // continues without waiting for it.
                                            CoroutineScope(AppDispatchers.getDispatcher()).launch(
                                                CoroutineName("render_in_parking_solver")
                                            ) {
                                                withContext(CoroutineScope(AppDispatchers.getDispatcher()).coroutineContext) {
                                                    solveParkingAreas()
                                                }
                                            }
                                        }
                                    }

                                    updateRouteSides()

                                    // Each route table is updated under its own lock, the same one
                                    // used when it is cleared on reset.
                                    synchronized(routeTableA) {
                                        routeTableA.update(routeTableScale)
                                    }
                                    synchronized(routeTableB) {
                                        routeTableB.update(routeTableScale)
                                    }
                                    onPreRender()
                                    // Drawing begins into the frame buffer returned by
                                    // frameBuffer(); a failure in the main or back layers is
                                    // printed and drawing continues.
                                    drawStep(gl, "fbo before")
                                    bindFrameBuffer(frameBuffer())
                                    try {
                                        if (dirty) drawMainLayers() else drawBackLayers()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }

                                    drawStep(gl, "poly")
                                    try {
                                        drawPolygons()
                                    } catch (_: Exception) {
                                    }

                                    drawStep(gl, "symbol")
                                    // With overlays on, traffic layers are reselected and drawn
                                    // every frame; otherwise layer 2 is reported ready without
                                    // drawing.
                                    if (hasOverlay) {
                                        visibleLayersC = MapController.selectTrafficLayers(
                                            controller,
                                            viewId,
                                            cameraMoving,
                                            routeController.trafficState().category(),
                                            routeController.trafficFilter(false),
                                            viewBounds,
                                            cachedState2,
                                            displayType2,
                                            getLayerSet(),
                                            getLayerFlag()
                                        )
                                        try {
                                            drawTraffic()
                                        } catch (_: Exception) {
                                        }
                                        drawStep(gl, "traffic")
                                    } else {
                                        markLayerReady(2)
                                    }
                                    // Below 5 degrees of tilt, buildings are drawn before the
                                    // layer pair; at higher tilt, the layer pair is drawn first,
                                    // always with the last argument true.
                                    if (cameraState.tilt() < 5.0f) {
                                        if (buildingsEnabled && !dirty) {
                                            try {
                                                drawBuildings()
                                            } catch (_: Exception) {
                                            }
                                            drawStep(gl, "building type 1")
                                        }

                                        try {
                                            drawLayerPair(gl, false, !pendingFlagA().get())
                                        } catch (_: Exception) {
                                        }

                                        // Parking polygons, symbols and the second layer pair are
                                        // drawn from copies of the lists; one exception skips
                                        // whatever is left of that group.
                                        if (hasParkingLayers()) {
                                            try {
                                                drawParkingPolygon(ArrayList(markerList))
                                                drawStep(gl, "parking_polygon")
                                                drawParkingSymbol(ArrayList(groundSymbolItems))
                                                drawStep(gl, "parking_symbol")
                                                drawLayerPair(gl, true, !pendingFlagA().get())
                                            } catch (_: Exception) {
                                            }
                                        }
                                    } else {
                                        try {
                                            drawLayerPair(gl, false, true)
                                        } catch (_: Exception) {
                                        }

                                        if (buildingsEnabled && !dirty) {
                                            try {
                                                drawBuildings()
                                            } catch (_: Exception) {
                                            }
                                            drawStep(gl, "building type 2")
                                        }

                                        if (hasParkingLayers()) {
                                            try {
                                                drawParkingPolygon(ArrayList(markerList))
                                                drawStep(gl, "parking_polygon")
                                                drawParkingSymbol(ArrayList(groundSymbolItems))
                                                drawStep(gl, "parking_symbol")
                                                drawLayerPair(gl, true, !pendingFlagA().get())
                                            } catch (_: Exception) {
                                            }
                                        }
                                    }
                                    // Labels, markers and canvas items are drawn only with tilt
                                    // enabled and label state built for the current POI ratio;
                                    // otherwise layers 1 and 6 are reported ready.
                                    if (isTiltEnabled && appliedPoiRatio == KNSDK.getPOIRatio()) {
                                        try {
                                            drawUserPolygon()
                                        } catch (_: Exception) {
                                        }
                                        drawStep(gl, "user_polygon")
                                        onPostRender()
                                        drawStep(gl, "fbo after")

                                        // drawText yields two counts; after a failure both are 0
                                        // and textCounter is not advanced.
                                        val textPair = try {
                                            val def = drawText()
                                            textCounter++
                                            def
                                        } catch (_: Exception) {
                                            0 to 0
                                        }
                                        drawStep(gl, "text")
                                        // Debug drawing holds the groundObjectConstants lock.
                                        if (debugEnabled().get()) {
                                            synchronized(groundObjectConstants) {
                                                resetMoveState()
                                                drawStep(gl, "debug_view")
                                            }
                                        }
                                        // For example, 30 listeners and 20 circles with a second
                                        // count of 5 give a total of 45.
                                        val totalTextCount =
                                            listeners.size + circleList.size - textPair.second.toInt()
                                        if ((markerRenderList.isNotEmpty() || markerRemoveList.isNotEmpty()) && hasParkingLayers()) {
                                            try {
                                                drawParkingText()
                                            } catch (_: Exception) {
                                            }
                                            drawStep(gl, "parking_text")
                                        }
                                        val solver = primaryCamera
                                        // Text readiness is judged only once the solver is ready,
                                        // label flag 1 is set and more than 10 stable frames have
                                        // passed; a changed total restarts the stable count.
                                        if (solver != null && solver.isReady() && getLabelFlags()[1].get() && stableFrameCount > 10) {
                                            if (endIndex != totalTextCount) {
                                                endIndex = totalTextCount
                                                stableFrameCount = 0
                                            }
                                            // Layer 6 is ready when the total equals the first
                                            // count, or when the first count is at most 80% of the
                                            // total. With a total of 50, first counts of 50 or 40
                                            // mark it ready, and 45 does not.
                                            if (endIndex == totalTextCount && totalTextCount > 0 && totalTextCount == textPair.first.toInt()) {
                                                markLayerReady(6)
                                            } else if (totalTextCount > 0 && totalTextCount * 0.8 >= textPair.first.toInt()) {
                                                markLayerReady(6)
                                            } else {
                                                updateLayerState(6, null)
                                            }
                                        }
                                        cameraDistance = cameraState.distance()
                                        try {
                                            drawMarkers()
                                        } catch (_: Exception) {
                                        }
                                        drawStep(gl, "marker")
                                        // Canvas items are drawn from a copy of the map's values
                                        // while its lock is held.
                                        if (carCanvasMap.isNotEmpty()) {
                                            synchronized(carCanvasMap) {
                                                try {
                                                    drawCanvasItems(
                                                        carCanvasMap.values.toMutableList()
                                                    )
                                                } catch (_: Exception) {
                                                }
                                                drawStep(gl, "canvas_item")
                                            }
                                        }
                                        try {
                                            drawMaskFilter()
                                        } catch (_: Exception) {
                                        }
                                        drawStep(gl, "mask_filter")
                                    } else {
                                        // Reports layers 1 and 6 ready, since their content is not
                                        // drawn here.
                                        markLayerReady(1)
                                        markLayerReady(6)
                                        onPostRender()
                                        drawStep(gl, "fbo after step 2")
                                    }
                                    // The counter advances on frames with a sync request or a
                                    // pending move listener.
                                    if (needsCallback ||
                                        (moveFinishFrameCount > 0 && cameraMoveListener != null) ||
                                        (moveFinishFrameCount > 0 && cameraMoveEndListener != null)
                                    ) {
                                        // Counting from 0, the counter reaches 4 on the fifth
                                        // qualifying frame, which fires the listeners and restarts
                                        // the count at 1.
                                        if (moveFinishFrameCount >= 4) {
                                            // The GL thread blocks until the listeners have been
                                            // called on the callback dispatcher.
                                            runBlocking(
                                                CoroutineScope(AppDispatchers.getDispatcher()).coroutineContext
                                            ) {
                                                delay(1L)
                                                cameraMoveEndListener?.onMoveFinish()
                                                cameraMoveEndListener = null
                                                if (!isCameraDirty.get()) {
                                                    cameraMoveListener?.onMoveFinish()
                                                    cameraMoveListener = null
                                                }
                                            }
                                            moveFinishFrameCount = 0
                                        }
                                        moveFinishFrameCount = moveFinishFrameCount + 1
                                    }
                                    cameraDistance = cameraState.distance()
                                    // A frame capture runs only when requested and a GL handle
                                    // exists.
                                    if (captureRequested().get() && gl != null) {
                                        captureFrame(gl)
                                    }
                                    // Drain pending GL errors
                                    var errs = 100
                                    // Reads glGetError at least 101 times and stops on the first
                                    // read with no error after that, or when reading throws.
                                    while (true) {
                                        val isClean = if (gl != null) {
                                            try {
                                                gl.glGetError() == 0
                                            } catch (t: Exception) {
                                                t.printStackTrace()
                                                break
                                            }
                                        } else {
                                            false
                                        }
                                        if (isClean && errs <= 0) {
                                            break
                                        }
                                        errs--
                                    }
                                    finishFrame()
                                    updateAnimations()
                                    applyBuildingMode(KNSDK.buildingMode)
                                    // While a render-complete request is pending, each frame
                                    // counts toward stability and checks whether labels and routes
                                    // are settled.
                                    if (pendingFlagA().get()) {
                                        stableFrameCount++
                                        if (getRoutes().isNotEmpty() && routeController.needsRouteRefresh()
                                                .get() && routeController.isLoaded()
                                        ) {
                                            // The route refresh flag clears once routes exist and
                                            // the route controller has loaded.
                                            routeController.needsRouteRefresh().set(false)
                                        }
                                        // The readiness parts and the flag reset are done under
                                        // the label flag array's lock.
                                        synchronized(getLabelFlags()) {
                                            // First part: ground tiles buffered and flag 0 set in
                                            // either flag array, or more than 80 stable frames.
                                            val p1 =
                                                if (groundTilesBuffer.isNotEmpty() && (getLabelFlags()[0].get() || getLabelFlags2()[0].get()) || stableFrameCount > 80) {
                                                    1
                                                } else {
                                                    0
                                                }
                                            val p5 =
                                                if (getLabelFlags()[1].get() || getLabelFlags2()[1].get()) {
                                                    1
                                                } else {
                                                    0
                                                }
                                            val p2 =
                                                if (getLabelFlags()[2].get() || getLabelFlags2()[2].get()) {
                                                    1
                                                } else {
                                                    0
                                                }
                                            // Fourth part: flag 6 or the second array's flag 5, or
                                            // more than 40 stable frames.
                                            val p3 =
                                                if (getLabelFlags()[6].get() || getLabelFlags2()[5].get() || stableFrameCount > 40) {
                                                    1
                                                } else {
                                                    0
                                                }
                                            if (gl != null) {
                                                // A missing stringCacheB counts as complete.
                                                val cacheReady = stringCacheB?.isComplete() ?: true
                                                // Ready needs all four parts, a complete string
                                                // cache and no pending route refresh.
                                                getReadyFlag().set(
                                                    p1 != 0 && p5 != 0 && cacheReady && p2 != 0 &&
                                                            !routeController.needsRouteRefresh().get() && p3 != 0
                                                )
                                                // pendingFlagB forces completion even when not
                                                // ready; either way the stable count and every label
                                                // flag are cleared first.
                                                if ((pendingFlagA().get() && getReadyFlag().get()) || pendingFlagB().get()) {
                                                    pendingFlagA().set(false)
                                                    stableFrameCount = 0
                                                    getLabelFlags()[0].set(false)
                                                    getLabelFlags2()[0].set(false)
                                                    getLabelFlags()[1].set(false)
                                                    getLabelFlags2()[1].set(false)
                                                    getLabelFlags()[2].set(false)
                                                    getLabelFlags2()[2].set(false)
                                                    getLabelFlags()[6].set(false)
                                                    getLabelFlags2()[5].set(false)
                                                    getLabelFlags()[3].set(false)
                                                    getLabelFlags2()[3].set(false)

                                                    // Reports completion with the truncated view size
                                                    // and the GL handle.
                                                    notifyRenderComplete(
                                                        viewWidth.toInt(),
                                                        viewHeight.toInt(),
                                                        gl
                                                    )
                                                    if (pendingFlagB().get()) {
                                                        pendingFlagB().set(false)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // Records how long the frame took since frameStart, then returns,
                                // skipping the drains below.
                                clock.record(System.currentTimeMillis() - frameStart)
                                return
                            }
                        }
                    }

                    // Reached when rendering is paused, a POI reset is under way or the region
                    // stopped being ready mid-frame; GL errors are drained the same way before
                    // returning.
                    var retries = 100
                    while (true) {
                        val clean = if (gl != null) {
                            try {
                                gl.glGetError() == 0
                            } catch (t: Exception) {
                                t.printStackTrace()
                                return
                            }
                        } else {
                            false
                        }
                        if (clean && retries <= 0) {
                            return
                        }
                        retries--
                    }
                }
            }
        }

        // Reached when the projection check or the first region check fails; GL errors are drained
        // with the same rule.
        var retries = 100
        while (true) {
            val clean = if (gl != null) {
                try {
                    gl.glGetError() == 0
                } catch (t: Exception) {
                    t.printStackTrace()
                    return
                }
            } else {
                false
            }
            if (clean && retries <= 0) {
                return
            }
            retries--
        }
    }
}
