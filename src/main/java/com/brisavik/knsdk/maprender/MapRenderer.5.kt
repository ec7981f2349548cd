/*
 * Drives the OpenGL map view by turning the camera state and surface size into projection and view
 * matrices, and by gathering ground objects, markers and overlays into sorted lists for drawing.
 * updatePerspective fills the projection arrays (modelMatrix, mvpMatrix) and updateViewMatrices
 * fills the view arrays (viewMatrix2, mvpMatrix2). updateMvpMatrices multiplies and inverts those
 * arrays, so it must run after both. onViewportChanged recomputes bounds and sizes when the
 * surface changes and sets glReady. The rebuild methods build new lists in local collections and
 * then swap them into the shared fields under locks, and readers such as getMarkers take the same
 * locks.
 */
package com.brisavik.knsdk.maprender

import android.graphics.RectF
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.core.CameraState
import com.brisavik.knsdk.core.RenderState
import com.brisavik.knsdk.RouteLayer
import com.brisavik.knsdk.listeners.MapEventListener
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCoordinateRegion
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.uicustomsupport.idl.KNMapMarkerSeal
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapCircle
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapMarker
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolygon
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolyline
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapSegmentPolyline
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapSimpleText
import com.brisavik.knsdk.map.uicustomsupport.renewal.constants.KNMapGroundObjectConstants
import com.brisavik.knsdk.maplayer.LayerManager
import com.brisavik.knsdk.maplayer.MapLayer
import com.brisavik.knsdk.matrix.MatrixUtils
import com.brisavik.knsdk.recycle.RecycleQueue
import com.brisavik.knsdk.route.RouteStore
import com.brisavik.knsdk.source.LayerData
import com.brisavik.knsdk.task.RenderTask
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import com.brisavik.knsdk.zoom.ZoomLevelTable
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlinx.coroutines.runBlocking

/**
 * Implements the GL renderer callbacks and the map view API in one abstract class. The matrix
 * fields are plain arrays written in place by the update methods, and the perspective and view
 * methods return early while their target array has a single element.
 */
abstract class MapRenderer : MapViewBase(), GLSurfaceView.Renderer, MapEventListener, KNMapViewApi,
    MapRendererCallback {

    @JvmField var cachedState1: Int = 0
    /**
     * When true, updatePerspective uses a 60-degree field of view; when false, it uses 50 degrees.
     */
    @JvmField var wideFov: Boolean = false
    @JvmField var cachedState2: Int = 0
    /**
     * When false, rebuildMarkerLists sorts its first list and puts kind 1 entries first; when
     * true, it sorts only the second list.
     */
    @JvmField var dirty: Boolean = false
    /**
     * Stays null until updateFrameTime first runs, which makes the first frame delta zero.
     */
    @JvmField var lastFrameTimeNanos: Long? = null
    @JvmField var frameDeltaMillis: Float = 0.0f
    @JvmField var markerCount: Int = 0
    /**
     * Set by onViewportChanged to a third of the view size converted with pxToDp.
     * updatePerspective returns early while either value is zero.
     */
    @JvmField var scaledWidth: Float = 0.0f
    @JvmField var renderCount: Int = 0
    @JvmField var scaledHeight: Float = 0.0f
    @JvmField var initialized: Boolean = false
    /**
     * Input for the first distributeLayers pass in rebuildMarkerLists; overlayGroundObjects feeds
     * the second pass, which runs with the flag set to true.
     */
    @JvmField var groundObjects: List<LayerData>
    @JvmField var overlayGroundObjects: List<LayerData>
    /**
     * Sources for rebuildOverlayLists: undergroundEmpty is always read, groundTilesEmpty only when
     * the SDK configuration enables ground tiles.
     */
    @JvmField var undergroundEmpty: List<LayerData>
    @JvmField var groundTilesEmpty: List<LayerData>
    @JvmField var viewWidth: Float = 0.0f
    @JvmField var viewHeight: Float = 0.0f
    @JvmField var layerIndex: Int = 0
    @JvmField var cachedState0: Int = 0
    @JvmField var stateCounter: Int = 0
    @JvmField val renderMode: Int
    @JvmField var zoomLevelTable: ZoomLevelTable? = null
    /**
     * rebuildMarkerLists replaces this list with a new one under a lock on the current list rather
     * than changing it in place.
     */
    @JvmField var groundTiles: ArrayList<RouteLayer>
    @JvmField var groundTilesBuffer: ArrayList<RouteLayer>
    /**
     * A fixed 4000-slot array that rebuildMarkerLists hands over whole; layerIndex is updated in
     * the same locked step.
     */
    @JvmField var tileArray: Array<RouteLayer?>
    @JvmField var overlayItems: ArrayList<RouteLayer>? = null
    @JvmField var groundObjectRemoveList: ArrayList<RouteLayer>? = null
    @JvmField val renderTasks: ArrayList<RenderTask>
    @JvmField var recycledNames: RecycleQueue<String>? = null
    @JvmField var recycledBuffers: RecycleQueue<Int>? = null
    @JvmField var recycledTextures: RecycleQueue<Int>? = null
    @JvmField var recycledFramebuffers: RecycleQueue<Int>? = null
    /**
     * onViewportChanged sets this to true once the surface has a positive size, just before it
     * updates the projection.
     */
    @JvmField val glReady: AtomicBoolean
    @JvmField var workMatrix: FloatArray
    @JvmField var tempMatrix: FloatArray
    @JvmField var modelMatrix: FloatArray
    @JvmField val mvpMatrix: FloatArray
    @JvmField var viewMatrix2: FloatArray
    @JvmField val mvpMatrix2: FloatArray
    @JvmField var inverseMatrix: FloatArray
    @JvmField val modelMatrix2: FloatArray
    @JvmField val modelMatrix3: FloatArray
    @JvmField val billboardMatrix: FloatArray
    /**
     * Each of these four arrays receives the inverse of one product built in updateMvpMatrices.
     */
    @JvmField var inverseMvp: FloatArray
    @JvmField val identityMatrix: FloatArray
    @JvmField val inverseMvpAlt: FloatArray
    @JvmField val inverseMvpAlt2: FloatArray
    /**
     * Content hash of the first combined matrix, recomputed on every updateMvpMatrices call.
     */
    @JvmField var matrixHash: Int = 0
    @JvmField val cameraState: CameraState
    @JvmField val renderState: RenderState
    @JvmField var markerSeals2: LinkedHashMap<Int, KNMapMarkerSeal>
    @JvmField val circleIds: LinkedHashMap<Int, Int>
    @JvmField val groupIndexMap: LinkedHashMap<Int, Int>
    @JvmField val groupCountMap: LinkedHashMap<Int, Int>
    @JvmField val groundObjectConstants: LinkedHashMap<Int, KNMapGroundObjectConstants>
    @JvmField val simpleTextMap: LinkedHashMap<String, KNMapSimpleText>
    @JvmField val routeStore: RouteStore
    /**
     * Screen anchor as fractions of the view. A value of 0.5 gives a zero anchor offset in
     * updateViewMatrices.
     */
    @JvmField var anchorX2: Float = 0.0f
    @JvmField var anchorY2: Float = 0.0f
    /**
     * Aspect ratio scaledWidth / scaledHeight, set in updatePerspective.
     */
    @JvmField var alphaFactor: Float = 0.0f
    @JvmField var halfFrustumHeight: Float = 0.0f
    /**
     * Three pending state values. A -1 in every slot means nothing is pending, and
     * updateStateCache relies on that.
     */
    @JvmField val pendingStateValues: IntArray
    @JvmField val layerManager: LayerManager
    @JvmField var primaryLayer: MapLayer? = null
    @JvmField var secondaryLayer: MapLayer? = null
    @JvmField var tertiaryLayer: MapLayer? = null
    @JvmField var zoomScale: Float = 0.0f
    @JvmField var renderTimeScale: Float = 0.0f
    /**
     * Chooses between the plain look-at and perspective path and the path that uses an offset
     * perspective and moves the eye according to tilt.
     */
    @JvmField val isMultiView: Boolean
    @JvmField var lastFrameId: String? = null

    fun isInitialized(): Boolean = initialized

    fun getPrimaryLayer(): MapLayer? = primaryLayer

    fun getLayerManager(): LayerManager = layerManager

    fun getSecondaryLayer(): MapLayer? = secondaryLayer

    fun getTertiaryLayer(): MapLayer? = tertiaryLayer

    fun getRecycledNames(): RecycleQueue<String>? = recycledNames

    fun getViewHeight(): Float = viewHeight

    fun setWideFov(wideFov: Boolean) { this.wideFov = wideFov }

    fun getRenderTimeScale(): Float = renderTimeScale

    fun getMarkerCount(): Int = markerCount

    fun getRenderCount(): Int = renderCount

    fun getSegmentList(): ArrayList<RouteLayer> = groundTilesBuffer

    fun getCachedState0(): Int = cachedState0

    /**
     * Builds both view matrices from the camera: viewMatrix2 carries tilt, rotation and the anchor
     * offset, while mvpMatrix2 carries only the anchor offset. Both end with the camera centre
     * moved to the origin. The method does nothing while viewMatrix2 has one element or the
     * surface lacks a positive size.
     */
    open fun updateViewMatrices() {
        if (viewMatrix2.size == 1 || surfaceHeight <= 0.0f || surfaceWidth <= 0.0f) return

        // n is the inverse of the scale, so dividing by n multiplies by cameraState.scale; a scale
        // of 2 doubles the eye distance.
        val n = 1.0f / cameraState.scale
        updateProjection(true)

        // The rotation angle in radians. Its sine and cosine rotate the anchor offset, and in
        // multi-view they also set the eye position and the up vector.
        val radHalf = Math.toRadians(cameraState.rotation.toDouble()).toFloat()
        val sinHalf = sin(radHalf)
        val cosHalf = cos(radHalf)

        val scale = 1000f
        // (sin, cos) of the rotation rounded to three decimals; the pair is not kept
        ((sinHalf * scale).toInt() / 1000.0f) to ((scale * cosHalf).toInt() / 1000.0f)

        Matrix.setIdentityM(viewMatrix2, 0)
        Matrix.setIdentityM(mvpMatrix2, 0)

        val isMulti = isMultiView

        if (!isMulti) {
            val m = anchorX2
            val k = anchorY2
            // These terms shift the map so the anchor point lands at the screen centre. With
            // anchorY2 at 0.5 the term is 0; with 0.3 it is 0.4 × viewExtent.y × scale.
            val anchorYTerm = (viewExtent.y * 2) / n * (0.5f - k)
            val anchorXTerm = (viewExtent.x * 2) / n * (0.5f - m)
            // The eye distance grows with scale and reads viewExtent, which updatePerspective
            // sets, so that method must have run first.
            val eyeZ = viewExtent.y / n

            Matrix.setLookAtM(
                viewMatrix2,
                0,
                0f, 0f, -eyeZ,
                0f, 0f, 0f,
                0f, 1f, 0f
            )
            Matrix.setLookAtM(
                mvpMatrix2,
                0,
                0f, 0f, -eyeZ,
                0f, 0f, 0f,
                0f, 1f, 0f
            )
            // In the vertex chain the rotation about Z applies before the tilt about X, so the map
            // turns in its own plane and then leans away from the eye.
            Matrix.rotateM(viewMatrix2, 0, -cameraState.tilt, 1f, 0f, 0f)
            Matrix.rotateM(viewMatrix2, 0, cameraState.rotation, 0f, 0f, 1f)
            // the anchor offset is rotated with the map
            Matrix.translateM(
                viewMatrix2, 0,
                anchorXTerm * cosHalf + anchorYTerm * sinHalf,
                sinHalf * anchorXTerm + cosHalf * anchorYTerm,
                0f
            )
            // mvpMatrix2 keeps a view with no rotation and no tilt, so it gets only the plain
            // anchor offset.
            Matrix.translateM(mvpMatrix2, 0, anchorXTerm, anchorYTerm, 0f)
        } else {
            val eyeDistance = viewExtent.y / n
            // In multi-view the eye moves off the axis by tilt/50 of a base distance. Tilt 0 keeps
            // the eye over the origin, and tilt 50 moves it the full base distance along the
            // rotation direction. With anchorY2 at 0.5 the base equals eyeDistance.
            val perspectiveBase = (1f - (0.5f - anchorY2)) * eyeDistance
            val tiltFactor = cameraState.tilt / 50f
            val tiltPosX = tiltFactor * (perspectiveBase * sinHalf)
            val tiltPosY = tiltFactor * (perspectiveBase * cosHalf)
            val eyeZ = -eyeDistance

            Matrix.setLookAtM(
                viewMatrix2,
                0,
                tiltPosX, tiltPosY, eyeZ,
                0f, 0f, 0f,
                sinHalf, cosHalf, 0f
            )
            Matrix.setLookAtM(
                mvpMatrix2,
                0,
                0f, 0f, eyeZ,
                0f, 0f, 0f,
                0f, 1f, 0f
            )
        }

        // Both views finish by moving the camera centre to the origin. As the last multiplication,
        // it applies to map coordinates before rotation and tilt.
        Matrix.translateM(viewMatrix2, 0, -cameraState.center.x, -cameraState.center.y, 0f)
        Matrix.translateM(mvpMatrix2, 0, -cameraState.center.x, -cameraState.center.y, 0f)

        val dip = displayConfig
        // The result is dip.scale / 2.5 with a floor of 0.5. A scale of 3 gives 1.2; a scale of 1
        // gives 0.4, which is raised to 0.5.
        lineScale = max(0.5f, dip.scale / 2.5f * dip.scale / dip.scale)
    }

    /**
     * Refreshes state that depends on size after a surface change. It frees recycled GL buffers
     * and textures, grows the extended bounds when needed, and recomputes the scaled sizes and
     * zoomScale. It then marks GL as ready and updates the projection.
     */
    open fun onViewportChanged() {
        onContextActivated()
        recycledBuffers?.deleteRecycled()
        recycledTextures?.deleteRecycled()
        // A surface without a positive size gets one more onContextActivated call. If the size is
        // still not positive, the method stops and leaves glReady unchanged.
        if (surfaceWidth <= 0f || surfaceHeight <= 0f) {
            onContextActivated()
            if (surfaceWidth <= 0f || surfaceHeight <= 0f) return
        }
        if (displayConfig.useExtendedBounds) {
            val halfViewW = viewWidth / 2f
            val halfViewH = viewHeight / 2f
            val surfaceHalfW = renderState.halfSize.x * 2f
            val surfaceHalfH = renderState.halfSize.y * 2f
            val state = renderState
            // Bounds are rebuilt the first time and whenever half the view exceeds twice the
            // stored half-size. For example, a halfSize.x of 400 is kept for any view up to 1600
            // wide.
            if (!state.initialized || halfViewW > surfaceHalfW || halfViewH > surfaceHalfH) {
                state.initialized = true
                // Floors of 400 and 200 apply: a 600 × 300 view gives 400 × 200, and a 1000 × 800
                // view gives 500 × 400.
                state.halfSize.x = max(400f, halfViewW)
                state.halfSize.y = max(200f, halfViewH)
                // corners of the bounds rectangle as x/y pairs
                val corners = state.corners
                val x = state.halfSize.x
                val y = state.halfSize.y
                // The corners go round the rectangle in the order (-x, y), (x, y), (x, -y), (-x,
                // -y).
                corners[0] = -x; corners[1] = y
                corners[2] = x;  corners[3] = y
                corners[4] = x;  corners[5] = -y
                corners[6] = -x; corners[7] = -y
                state.listener?.onUpdateRenderer(480)
            }
        }
        scaledWidth = displayConfig.pxToDp(viewWidth / 3f)
        scaledHeight = displayConfig.pxToDp(viewHeight / 3f)
        // On high-density displays zoomScale is density / 3, so density 3 gives 1.0 and density 2
        // gives about 0.67.
        zoomScale = if (displayConfig.isHighDensity) density / 3f else 1.0f
        glReady.set(true)
        updateProjection(false)
        anchorRatio = 0.5f
    }

    /**
     * Builds the two projection matrices and the near and view extents from the field of view, the
     * view height and the display scale. The refresh parameter is not read here.
     */
    open fun updatePerspective(refresh: Boolean) {
        if (modelMatrix.size == 1 || scaledWidth == 0f || scaledHeight == 0f) return
        alphaFactor = scaledWidth / scaledHeight
        fieldOfView = if (!wideFov) 50.0f else 60.0f
        // 0.008726646259971648 = PI / 360, half of the field of view in radians
        val tanHalfFov = Math.tan(fieldOfView * 0.008726646259971648).toFloat()
        val dip = displayConfig
        val enlargeFactor = if (dip.isEnlarged) 1.3f else 1.0f
        val zoomFactor = 1.0f / tanHalfFov
        // Worked numbers: a 50-degree fov gives tan 25° ≈ 0.466 and zoomFactor ≈ 2.145. A
        // viewHeight of 1000 and a scale of 2 give a divisor of -0.004, so the result is about
        // -536 / 2 ≈ -268 without enlargement. The value is negative.
        halfFrustumHeight = zoomFactor / -(2.0f / viewHeight * dip.scale) / (enlargeFactor * 2.0f)
        // near is a tenth of halfFrustumHeight, so -near is positive (about 26.8 in the example
        // above), and that positive value is passed as the near plane.
        val near = halfFrustumHeight * 0.1f
        nearExtent.y = -near; nearExtent.x = nearExtent.y * alphaFactor
        viewExtent.y = halfFrustumHeight; viewExtent.x = viewExtent.y * alphaFactor
        // The single view uses a symmetric frustum. Multi-view shifts the frustum by the anchor
        // through offsetPerspectiveM, and only when both arrays have more than one element.
        if (!isMultiView) {
            Matrix.perspectiveM(modelMatrix, 0, fieldOfView, alphaFactor, -near, farPlane)
            Matrix.perspectiveM(mvpMatrix, 0, fieldOfView, alphaFactor, -near, farPlane)
        } else if (modelMatrix.size > 1 && mvpMatrix.size > 1) {
            MatrixUtils.offsetPerspectiveM(modelMatrix, fieldOfView, alphaFactor, -near, farPlane, FloatPoint(anchorX2, anchorY2))
            MatrixUtils.offsetPerspectiveM(mvpMatrix, fieldOfView, alphaFactor, -near, farPlane, FloatPoint(anchorX2, anchorY2))
        }
    }

    /**
     * Combines projection and view, then inverts each product. The first, third and fourth
     * products are the same modelMatrix × viewMatrix2, while the second pairs mvpMatrix with
     * mvpMatrix2. Call this after updatePerspective and updateViewMatrices so both inputs are
     * current.
     */
    fun updateMvpMatrices() {
        Matrix.multiplyMM(inverseMatrix, 0, modelMatrix, 0, viewMatrix2, 0)
        Matrix.multiplyMM(modelMatrix2, 0, mvpMatrix, 0, mvpMatrix2, 0)
        Matrix.multiplyMM(modelMatrix3, 0, modelMatrix, 0, viewMatrix2, 0)
        Matrix.multiplyMM(billboardMatrix, 0, modelMatrix, 0, viewMatrix2, 0)
        Matrix.invertM(inverseMvp, 0, inverseMatrix, 0)
        Matrix.invertM(identityMatrix, 0, modelMatrix2, 0)
        Matrix.invertM(inverseMvpAlt, 0, modelMatrix3, 0)
        Matrix.invertM(inverseMvpAlt2, 0, billboardMatrix, 0)
        matrixHash = inverseMatrix.contentHashCode()
    }

    /**
     * Each ground-object getter passes one id map to collectGroundObjects. Polylines and segment
     * polylines both read groupCountMap.
     */
    final override fun getCircles(): List<KNMapCircle> {
        return collectGroundObjects(circleIds)
    }

    final override fun getPolylines(): List<KNMapPolyline> {
        return collectGroundObjects(groupCountMap)
    }

    final override fun getPolygons(): List<KNMapPolygon> {
        return collectGroundObjects(groupIndexMap)
    }

    final override fun getSegmentPolylines(): List<KNMapSegmentPolyline> {
        return collectGroundObjects(groupCountMap)
    }

    /**
     * Copies under the markerSeals2 lock, so the caller gets a separate list; seals that are not
     * KNMapMarker are left out.
     */
    final override fun getMarkers(): List<KNMapMarker> {
        val markers = ArrayList<KNMapMarker>()
        synchronized(markerSeals2) {
            for (seal in markerSeals2.values) {
                if (seal is KNMapMarker) {
                    markers.add(seal)
                }
            }
        }
        return markers
    }

    /**
     * runBlocking blocks the calling thread until fetchRoutes(false) returns.
     */
    final override fun getRoutes(): List<KNRoute> = runBlocking {
        routeStore.fetchRoutes(false)
    }

    final override fun isOverlappedWithScreenPoint(
        screenPoint: FloatPoint,
        region: KNMapCoordinateRegion
    ): Boolean {
        // The point is tested as a zero-area rectangle, so both overlap queries go through
        // isRegionVisible.
        return isRegionVisible(
            RectF(screenPoint.x, screenPoint.y, screenPoint.x, screenPoint.y),
            region
        )
    }

    final override fun isOverlappedWithScreenRect(
        screenRect: RectF,
        region: KNMapCoordinateRegion
    ): Boolean {
        return isRegionVisible(screenRect, region)
    }

    final override fun getScreenRect(region: KNMapCoordinateRegion): RectF {
        return RectF()
    }

    final override fun katecToScreen(katec: FloatPoint): FloatPoint {
        return FloatPoint(0f, 0f)
    }

    /**
     * Adopts the pending state triple when it is set and differs from the cache, then derives the
     * zoom level from the camera scale.
     */
    fun updateStateCache() {
        val pending = pendingStateValues
        val n0 = pending[0]
        val n1 = pending[1]
        val n2 = pending[2]
        // take over a pending state that differs from the cached one, then clear it
        if (n0 + n1 + n2 != -3 &&
            (n0 != cachedState0 || n1 != cachedState1 || n2 != cachedState2)) {
            cachedState0 = n0
            cachedState1 = n1
            cachedState2 = n2
            // Resetting every slot to -1 brings the sum back to -3, so the same values are not
            // adopted again; stateCounter restarts at 0.
            pending.fill(-1, 0, pending.size)
            stateCounter = 0
        }
        // Falls back to -2 when zoomLevelTable is null. The same level goes to both currentLevel
        // and renderLevel.
        val level = zoomLevelTable?.levelFor(cameraState.scale) ?: -2
        currentLevel = level
        renderLevel = level
    }

    fun updateFrameTime() {
        val now = System.nanoTime()
        val last = lastFrameTimeNanos
        // Milliseconds since the previous call: 16,666,667 ns gives about 16.67 ms, and the first
        // call yields 0.
        frameDeltaMillis = if (last != null) (now - last) * 1e-6f else 0.0f
        lastFrameTimeNanos = now
    }

    /**
     * Rebuilds the ground-object draw lists with two distributeLayers passes into new collections,
     * plain first and then overlay. It sorts the results and swaps them into the shared fields
     * under locks.
     */
    fun rebuildMarkerLists() {
        val entries = ArrayList<RouteLayer>()
        val entries2 = ArrayList<RouteLayer>()
        val remove1 = ArrayList<RouteLayer>()
        val remove2 = arrayOfNulls<RouteLayer>(4000)
        val intRef = Ref.IntRef()
        val scratchGroups = lastFrameId
        // The old lastFrameId is saved and the field cleared before the passes, so the two can be
        // compared once the passes finish.
        lastFrameId = ""
        val listMgb = LinkedHashMap<Int, KNMapGroundObjectConstants>()
        val remove3 = LinkedHashMap<String, KNMapSimpleText>()
        distributeLayers(this, listMgb, remove3, remove1, entries2, entries, remove2, intRef, groundObjects, false)
        distributeLayers(this, listMgb, remove3, remove1, entries2, entries, remove2, intRef, overlayGroundObjects, true)
        val prev: Boolean = dirty
        if (!prev) {
            entries.sort()
            // entries of kind 1 are moved to the front
            val filteredNoLabel = entries.filter { it.kind == 1 }
            // filter keeps the sorted order, so kind 1 entries stay sorted at the front and the
            // rest keep their order after them. removeAll drops the kind 1 entries by equality
            // before they are inserted again at index 0.
            entries.removeAll(filteredNoLabel)
            entries.addAll(0, filteredNoLabel)
        } else {
            // When dirty is true only entries2 is sorted, and entries is handed on unsorted.
            entries2.sort()
        }
        // With ground objects hidden, the text and constants maps are emptied instead of refilled.
        if (groundObjectsVisible.get()) {
            synchronized(simpleTextMap) {
                simpleTextMap.clear()
                simpleTextMap.putAll(remove3)
            }
            synchronized(groundObjectConstants) {
                groundObjectConstants.clear()
                groundObjectConstants.putAll(listMgb)
            }
        } else {
            synchronized(simpleTextMap) { simpleTextMap.clear() }
            synchronized(groundObjectConstants) { groundObjectConstants.clear() }
        }
        synchronized(groundTiles) {
            // If lastFrameId equals the value saved before the passes and the current list is
            // longer than the new one, the current list stays. Otherwise the new entries replace
            // it.
            if (scratchGroups == lastFrameId) {
                if (groundTiles.size > entries.size) {
                    // keep existing
                } else {
                    groundTiles = entries
                }
            } else {
                groundTiles = entries
            }
        }
        synchronized(tileArray) {
            tileArray = remove2
            // layerIndex takes the counter the passes left in intRef, in the same locked step as
            // the array swap.
            layerIndex = intRef.element
        }
        synchronized(groundTilesBuffer) {
            groundTilesBuffer = remove1
        }
    }

    /**
     * Clears both overlay lists and gathers entries from undergroundEmpty, and from
     * groundTilesEmpty when enabled. It then sorts each result and appends it.
     */
    fun rebuildOverlayLists() {
        overlayItems?.clear()
        groundObjectRemoveList?.clear()
        val entries = ArrayList<RouteLayer>()
        val entries2 = ArrayList<RouteLayer>()
        distributeOverlays(this, entries, entries2, undergroundEmpty, false)
        // A null configuration counts as disabled, so only the first pass runs.
        if (KNSDK.configuration?.groundTilesEnabled == true) {
            distributeOverlays(this, entries, entries2, groundTilesEmpty, true)
        }
        try {
            // If a sort throws, the exception is printed and that list stays empty after the clear
            // above, while the other list is still filled.
            entries.sort()
            val list = overlayItems
            // Nothing is added when a list field is null, and each list is filled under its own
            // lock.
            if (list != null) {
                synchronized(list) {
                    overlayItems?.addAll(entries)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            entries2.sort()
            val list = groundObjectRemoveList
            if (list != null) {
                synchronized(list) {
                    groundObjectRemoveList?.addAll(entries2)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
