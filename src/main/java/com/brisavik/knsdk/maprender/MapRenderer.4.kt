/*
 * Moves the map camera and holds the overlays drawn on an OpenGL map surface. moveCamera runs
 * under a lock on targetCameraState and takes one of two paths: when nothing would change it
 * reports the move as finished, otherwise it copies the requested camera into the target and
 * pending states and raises glReady. The overlay add methods put objects into id-keyed maps and
 * then call the render listener with code 480. Markers live in two maps: markerSeals is edited
 * under its own lock, and markerSeals2 is swapped for a fresh clone after each edit.
 * updateProjection rebuilds the matrices and screen bounds only when both the surface size and the
 * view size are positive.
 */
package com.brisavik.knsdk.maprender

import android.opengl.GLSurfaceView
import android.opengl.Matrix
import com.brisavik.knsdk.cache.TextureCache
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.core.CameraState
import com.brisavik.knsdk.drawing.DrawItem
import com.brisavik.knsdk.gesture.RenderListener
import com.brisavik.knsdk.gl.BufferCache
import com.brisavik.knsdk.layer.LayerData
import com.brisavik.knsdk.listeners.MapEventListener
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCameraUpdate
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.knmapview.idl.OnKNMoveCameraListener
import com.brisavik.knsdk.map.uicustomsupport.idl.KNMapMarkerSeal
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapCircle
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapMarker
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolygon
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolyline
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapSegmentPolyline
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapSimpleText
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapUserLocation
import com.brisavik.knsdk.map.uicustomsupport.renewal.constants.KNMapGroundObjectConstants
import com.brisavik.knsdk.session.MapSession
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

abstract class MapRenderer : MapViewBase(), GLSurfaceView.Renderer, MapEventListener, KNMapViewApi,
    MapOverlayApi {

    var cachedState1: Int = 0
    var cameraMoveListener: OnKNMoveCameraListener? = null
    var cachedState2: Int = 0
    var cameraMoveEndListener: OnKNMoveCameraListener? = null
    var userLocation: KNMapUserLocation? = null
    var animationStopListener: MapAnimationListener? = null
    var renderUpdateCommand: RenderListener? = null
    var cameraUpdate: KNMapCameraUpdate? = null
    var pendingCameraUpdateFlag: Int = 0
    var drawMode: Int = 0
    var rowCount: Int = 0
    var markerCount: Int = 0
    var hasOverlay: Boolean = false
    var mapLayers: List<LayerData>? = null
    var isOverlayDirty: Boolean = false
    var viewWidth: Float = 0.0f
    var viewHeight: Float = 0.0f
    var frameSkip: Int = 0
    var animationState2: Int = 0
    var cameraMoveListener2: OnKNMoveCameraListener? = null
    var cachedLevel: Int = 0
    val drawItems: ArrayList<DrawItem>
    var textCache: TextureCache<String>? = null
    var handleCache: TextureCache<String>? = null
    var polygonCache: TextureCache<Int>? = null
    var circleCache: TextureCache<Int>? = null
    var idCache: TextureCache<Int>? = null
    /**
     * Set to true only at the end of a real camera move, after the target and pending states have
     * been filled.
     */
    val glReady: AtomicBoolean
    /**
     * updateProjection writes the orthographic projection into this array, and it skips the array
     * when it has only one element.
     */
    var viewMatrix: FloatArray
    var viewMatrix2: FloatArray? = null
    val modelMatrix2: FloatArray
    val cameraState: CameraState
    /**
     * Serves as the lock for all of moveCamera and holds the last camera that was asked for.
     */
    val targetCameraState: CameraState
    val pendingCameraState: CameraState
    var activeRouteId: Int = 0
    val markerSeals: LinkedHashMap<Int, KNMapMarkerSeal>
    /**
     * Replaced as a whole by a clone of markerSeals after every marker add, so it is never edited
     * in place.
     */
    var markerSeals2: LinkedHashMap<Int, KNMapMarkerSeal>
    val circleIds: LinkedHashMap<Int, Int>
    val groupIndexMap: LinkedHashMap<Int, Int>
    val groupCountMap: LinkedHashMap<Int, Int>
    val groundObjectMap: LinkedHashMap<Int, KNMapGroundObjectConstants>
    val groundObjectConstants: LinkedHashMap<Int, KNMapGroundObjectConstants>
    val simpleTextMap: LinkedHashMap<String, KNMapSimpleText>
    val viewBounds: MBR
    val anchorPoint: FloatPoint
    val cornerPoints: Array<FloatPoint>
    val busy: AtomicBoolean
    var anchorX2: Float = 0.0f
    var anchorY2: Float = 0.0f
    var anchorOffsetX: Float = 0.0f
    var anchorOffsetY: Float = 0.0f
    /**
     * Holds the three level values that moveCamera resolves from levelInfo, in the same order.
     */
    val glIndices: IntArray
    val cameraController: BufferCache
    /**
     * moveCamera sets this to 0 and then 1, and resetMoveState sets it to 2.
     */
    var frameLimit: Int = 0
    val isCameraDirty: AtomicBoolean

    fun moveCamera(
        aCamera: CameraState,
        levelInfo: IntArray,
        keepLevel: Boolean,
        animate: Boolean,
        checkJob: Boolean,
        duration: Long,
        isCameState: BooleanArray,
        listener: OnKNMoveCameraListener?,
        endListener: OnKNMoveCameraListener?,
        isFinal: Boolean,
        anchor: FloatPoint,
        fixAngle: Boolean,
        update: KNMapCameraUpdate?,
        mode: Int
    ) {
        // A suspended view returns here before any state changes, so the listeners are not stored
        // either.
        if (isSuspended.get()) return
        this.isFinal = isFinal
        userLocation?.fixAngle = false
        durationMs.set(duration)

        synchronized(targetCameraState) {
            cameraMoveEndListener = endListener
            cameraMoveListener = listener

            // The view counts as moving if any of these holds; for example, duration 0 with
            // keepLevel and checkJob both false means not moving.
            val moving = duration > 0 || keepLevel || checkJob
            // needsRedraw is raised only when the state goes from not moving to moving, never the
            // other way.
            if (moving != isMoving.get() && !isMoving.get()) {
                needsRedraw.set(true)
            }
            isMoving.set(moving)
            cameraUpdate = update
            pendingCameraUpdateFlag = mode

            // The position counts as changed only when the request differs from both the current
            // and the target camera.
            val positionChanged = !cameraState.isSameAs(aCamera) && !targetCameraState.isSameAs(aCamera)
            val anchorChanged = !(anchorY2 == anchor.y && anchorX2 == anchor.x)
            // The no-op path also needs the target to match the current camera, the anchor to be
            // unchanged, and isCameState to have at most four entries or a false last entry.
            if (!positionChanged && targetCameraState.isSameAs(cameraState)
                && (isCameState.size <= 4 || !isCameState.last()) && !anchorChanged
            ) {
                // Nothing to move: report the move as finished after a short delay
                isRenderPending.set(true)
                if (!isDetached && !isPending.get()) {
                    // runBlocking holds the calling thread, still inside the lock, for 50 ms; then
                    // the end listener and the move listener get onMoveFinish in that order and
                    // are cleared, so each fires once.
                    runBlocking {
                        delay(50L)
                        cameraMoveEndListener?.onMoveFinish()
                        cameraMoveListener?.onMoveFinish()
                        cameraMoveEndListener = null
                        cameraMoveListener = null
                    }
                }
            } else {
                frameLimit = 0
                val newCamera = CameraState()
                newCamera.position = FloatPoint(aCamera.position.x, aCamera.position.y)
                newCamera.zoom = aCamera.zoom
                newCamera.rotation = aCamera.rotation
                newCamera.distance = aCamera.distance
                // The level index comes from the current zoom, not the requested one, so the
                // direction describes where the camera is now.
                val levelIndex = MapSession.levelIndexOf(cameraState.zoom)

                anchorPoint.x = aCamera.anchor.x
                anchorPoint.y = aCamera.anchor.y
                val cameraLevel = cameraState.zoom
                // -1 at or above the level's range, 1 at or below it, 0 otherwise
                val loadedData = MapSession.levelData
                // The direction stays 0 while level data is not loaded or not ready, or when no
                // range exists for the index; for example, with a range of 10 to 15 and zoom 16
                // the result is -1.
                levelDirection = if (loadedData != null && !loadedData.isLoaded()) {
                    0
                } else {
                    val readyData = MapSession.levelData
                    if (readyData != null && !readyData.isReady()) {
                        0
                    } else {
                        val levelRange = MapSession.levelData?.levelRanges?.get(levelIndex)
                        if (levelRange == null) 0
                        else if (levelRange.maxLevel <= cameraLevel) -1
                        else if (levelRange.minLevel >= cameraLevel) 1
                        else 0
                    }
                }

                // A negative entry keeps the stored value; for example, levelInfo {-1, 5, -1}
                // gives animationState2, 5 and cachedState2, which are later written to glIndices.
                val packedLevel = if (levelInfo[0] < 0) animationState2.toFloat() else levelInfo[0].toFloat()
                val largeLevel = if (levelInfo[1] < 0) cachedState1.toFloat() else levelInfo[1].toFloat()
                val cameraLevel2 = if (levelInfo[2] < 0) cachedState2.toFloat() else levelInfo[2].toFloat()

                frameLimit = 1
                // When checkJob is set and the job is cancelled, the method returns here with
                // frameLimit at 1 and without copying the camera or raising glReady.
                if (checkJob) {
                    val currentJob = job
                    if (currentJob != null && currentJob.isCancelled) return
                }

                // The stop listener fires only when animation switches off on a final move.
                val animationChanged = animating != animate
                animating = animate
                if (isFinal) redrawPending.set(true)
                if (animationChanged && !animate && isFinal) {
                    animationStopListener?.onAnimStop()
                }
                // isRenderPending always matches isFinal on this path.
                isRenderPending.set(isFinal)
                moveSteps = 0
                // A negative anchor coordinate keeps the earlier offset for that axis, so the x
                // and y axes can update separately.
                if (anchor.x >= 0.0f) anchorOffsetX = anchor.x
                if (anchor.y >= 0.0f) anchorOffsetY = anchor.y
                userLocation?.fixAngle = fixAngle

                val routeExists = groundObjectMap.containsKey(activeRouteId) && groundObjectMap.containsKey(activeRouteId)

                // With no animation and no fixed angle, the last point of the active route
                // polyline is applied again; any exception is swallowed, so the move continues.
                if (!animate && !fixAngle) {
                    if (routeExists) {
                        val routeObj = groundObjectMap[activeRouteId] as? KNMapPolyline
                        if (routeObj != null) {
                            try {
                                if (!routeObj.position.isEmpty()) {
                                    val lastPoint = routeObj.position.lastOrNull()
                                    if (lastPoint != null) {
                                        // toInt truncates, so a splitScaleBase of 0.4 gives 0 and
                                        // max lifts the result to 1.
                                        userLocation?.guideLine?.splitScale = max(1, splitScaleBase.toInt())
                                        routeObj.lastPositionWithBackUpUpdate(lastPoint, true)
                                    }
                                }
                            } catch (ignored: Exception) {
                            }
                        }
                    }
                } else {
                    // When animating or keeping a fixed angle, the user marker stops its own
                    // animation and takes the camera tilt, the camera position and either
                    // fixedAngle or rotation.
                    cameraTilt = aCamera.tilt
                    userLocation?.stopMarkerAnimation()
                    val location = userLocation
                    if (fixAngle) {
                        location?.angle = aCamera.fixedAngle
                    } else {
                        location?.angle = aCamera.rotation
                    }
                    userLocation?.guideLine?.splitScale = max(1, splitScaleBase.toInt())
                    userLocation?.coordinate = FloatPoint(aCamera.position.x, aCamera.position.y)
                }

                // One animating flag is copied to all three camera states before resetCameraParams
                // runs.
                val currentAnimating = animating
                cameraState.animating = currentAnimating
                targetCameraState.animating = currentAnimating
                pendingCameraState.animating = currentAnimating
                resetCameraParams()
                val iArr = glIndices
                iArr[0] = packedLevel.toInt()
                iArr[1] = largeLevel.toInt()
                iArr[2] = cameraLevel2.toInt()
                // The pending and target states both copy the request; glReady is set only after
                // these copies and after isCameraDirty is cleared.
                pendingCameraState.copyFrom(aCamera)
                targetCameraState.copyFrom(aCamera)
                isCameraDirty.set(false)
                glReady.set(true)
            }

            // After the move path the target already equals aCamera, so there only isFinal or an
            // anchor different from anchorX2 and anchorY2 asks for a redraw.
            val anchorMoved = anchorX2 != anchor.x || anchorY2 != anchor.y
            if (!targetCameraState.isSameAs(aCamera) || isFinal || anchorMoved) {
                renderUpdateCommand?.onUpdateRenderer(480)
            }
        }
    }

    /**
     * Returns the BufferCache that is stored in cameraController.
     */
    fun getBufferCache(): BufferCache {
        return cameraController
    }

    /**
     * Circles are registered in circleIds through the shared ground-object path.
     */
    final override fun addCircle(circle: KNMapCircle) {
        addGroundObject(circle, circleIds)
    }

    /**
     * Each marker is wired to the observer, the render command and this renderer before storage;
     * the lock order is always markerSeals first and then markerSeals2.
     */
    final override fun addMarker(marker: KNMapMarker) {
        synchronized(markerSeals) {
            val id = marker.id
            marker.markerActionObserver = markerActionObserver
            marker.renderUpdateCommand = renderUpdateCommand
            marker.markerPriorityUpdateListener = this
            markerSeals[id] = marker
            // retainPriorityMarkers runs on the full map before the snapshot, so markerSeals2
            // reflects its result.
            retainPriorityMarkers(markerSeals)
            synchronized(markerSeals2) {
                @Suppress("UNCHECKED_CAST")
                markerSeals2 = markerSeals.clone() as LinkedHashMap<Int, KNMapMarkerSeal>
            }
        }
        requestRender()
    }

    /**
     * A repeated id overwrites the earlier entry, so the later marker wins; the whole list gets
     * one retain pass and one clone, and an empty list still clones and requests a render.
     */
    final override fun addMarkers(markers: List<KNMapMarker>) {
        synchronized(markerSeals) {
            for (m in markers) {
                val id = m.id
                m.markerActionObserver = markerActionObserver
                m.renderUpdateCommand = renderUpdateCommand
                m.markerPriorityUpdateListener = this
                markerSeals[id] = m
            }
            retainPriorityMarkers(markerSeals)
            synchronized(markerSeals2) {
                @Suppress("UNCHECKED_CAST")
                markerSeals2 = markerSeals.clone() as LinkedHashMap<Int, KNMapMarkerSeal>
            }
        }
        requestRender()
    }

    final override fun addPolygon(polygon: KNMapPolygon) {
        // Polygons go into groupIndexMap, while polylines and segment polylines share
        // groupCountMap.
        addGroundObject(polygon, groupIndexMap)
    }

    final override fun addPolyline(polyLine: KNMapPolyline) {
        addGroundObject(polyLine, groupCountMap)
    }

    final override fun addSegmentPolyline(segmentPolyline: KNMapSegmentPolyline) {
        addGroundObject(segmentPolyline, groupCountMap)
    }

    fun getSimpleTexts(): LinkedHashMap<String, KNMapSimpleText> {
        return simpleTextMap
    }

    /**
     * Tablets divide by 3 and ignore scale; otherwise the value is halved and multiplied by scale,
     * so 12 with scale 3 gives 18, and 12 on a tablet gives 4.
     */
    fun scaleForScreen(value: Float): Float {
        if (dipUtils.isTablet) {
            return value / 3.0f
        }
        return value / 2.0f * dipUtils.scale
    }

    fun getGroundObjectPendingMap(): LinkedHashMap<Int, KNMapGroundObjectConstants> {
        return groundObjectConstants
    }

    /**
     * Resets the move state: the listener is notified before isMoving is cleared, so during the
     * callback the view still reads as moving.
     */
    fun resetMoveState() {
        frameSkip = 0
        frameLimit = 2
        redrawPending.set(false)
        cameraMoveListener2?.onMoveFinish()
        isMoving.set(false)
    }

    fun getCameraCurrent(): CameraState = cameraState

    fun requestRender() {
        renderUpdateCommand?.onUpdateRenderer(480)
    }

    /**
     * Returns early when any size is not positive, so no matrix or bound changes before layout.
     */
    fun updateProjection(isTiltCalculation: Boolean) {
        val projMatrix = viewMatrix
        if (projMatrix.size == 1) return
        if (surfaceWidth <= 0.0f || surfaceHeight <= 0.0f) return
        if (viewWidth <= 0.0f || viewHeight <= 0.0f) return

        try {
            // With top at 0 and bottom at viewHeight, screen y grows downward from the top-left
            // corner.
            Matrix.orthoM(projMatrix, 0, 0.0f, viewWidth, viewHeight, 0.0f, -1.0f, 1.0f)
            // The steps run in this order, and an exception silently skips the steps that remain.
            updateProjection2(isTiltCalculation)
            updateMvpMatrices()
            updateBounds(viewBounds, viewWidth, viewHeight, cornerPoints)
        } catch (ignored: Exception) {
        }
    }

    fun getScreenBounds(): MBR {
        return viewBounds
    }

    fun requestRedraw() {
        renderUpdateCommand?.onUpdateRenderer(480)
    }

    /**
     * Averages the frame times given to it over a window of about one second.
     */
    class FrameRateCounter {
        private var totalTime: Long = 0L

        private var frameCount: Int = 0

        private var windowStart: Long = 0L

        private var averageFrameTime: Long = 0L

        private var targetFps: Float

        private val windowMillis: Float

        init {
            System.nanoTime()
            System.nanoTime()
            targetFps = 40.0f
            windowMillis = 1000.0f
        }

        /**
         * The window starts at the first frame; once more than 1000 ms have passed the counts
         * reset, so a stale average is dropped, and integer division means frames of 16 and 17
         * give an average of 16.
         */
        fun recordFrame(frameTime: Long) {
            if (frameCount == 0) {
                windowStart = System.currentTimeMillis()
            }
            if (System.currentTimeMillis() - windowStart > 1000L) {
                windowStart = System.currentTimeMillis()
                frameCount = 0
                totalTime = 0L
            }
            frameCount++
            totalTime += frameTime
            averageFrameTime = totalTime / frameCount
        }

        fun getWindowMillis(): Float {
            return windowMillis
        }

        /**
         * The result comes only from targetFps, not from recorded frames: 0.815 × 40 gives 32.6.
         */
        fun getFps(): Float {
            if (targetFps <= 0.0f) return 0.0f
            return 0.815f * targetFps
        }
    }
}
