/*
 * Implements the base OpenGL map renderer that converts the screen corners into map-space bounds,
 * draws route lines and direction arrows through routeRenderer, and reads the framebuffer back as
 * a mini-map bitmap. updateViewBounds fills the corner arrays, screenBounds and extendedBounds
 * that later drawing reads. drawRouteSegments writes each arrow's transform into the shared
 * modelMatrix right before its draw calls, so arrows are drawn one at a time on the calling
 * thread. updateRouteLayers picks one of two route sets, draws its lines, then adds arrows only at
 * close zoom. captureMiniMap must run where a GL context is current, because it reads pixels
 * through the given GL10.
 */
package com.brisavik.knsdk.maprender

import android.graphics.Bitmap
import android.opengl.GLException
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import android.util.SparseArray
import com.brisavik.knsdk.camera.CameraInfo
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.drawable.ArrowDrawer
import com.brisavik.knsdk.drawable.ShapeDrawer
import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.holder.ValueHolder
import com.brisavik.knsdk.label.MapViewRenderer
import com.brisavik.knsdk.listeners.MapEventListener
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.knmapview.idl.KNMiniMapImageLoadListener
import com.brisavik.knsdk.maprender.ScreenBounds.CoupleEncodeOrDecode
import com.brisavik.knsdk.overlays.MapText
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import java.nio.IntBuffer
import java.util.concurrent.atomic.AtomicBoolean
import javax.microedition.khronos.opengles.GL10
import kotlinx.coroutines.runBlocking

/**
 * Subclasses supply the drawing hooks. This class holds the camera, bounds and matrix state those
 * hooks share.
 */
abstract class MapRenderer : MapViewBase(), GLSurfaceView.Renderer, MapEventListener, KNMapViewApi, MapOverlayApi {
    /**
     * Selects 0.1 instead of 0.2 of the viewport height as the base for the horizon offset in
     * updateViewBounds.
     */
    var lowHorizon = false
    var miniMapLoadListener: KNMiniMapImageLoadListener? = null
    var frameCounter = 0
    var drawCounter = 0
    var renderState = 0
    var lastZoom = 0f
    var lastRotation = 0f
    var isPaused = false
    var viewportWidth = 0f
    var viewportHeight = 0f
    var screenSizeLevel = 0
    val mapTexts = ArrayList<MapText>()
    lateinit var labelValue: ValueHolder<String>
    lateinit var widthValue: ValueHolder<Int>
    lateinit var heightValue: ValueHolder<Int>
    /**
     * A 4x4 matrix in the layout android.opengl.Matrix uses. drawRouteSegments overwrites it for
     * every arrow it places.
     */
    var modelMatrix: FloatArray = FloatArray(16)
    val camera: CameraInfo = CameraInfo()
    val routeRenderer: MapViewRenderer = MapViewRenderer(this)
    val visibleBounds: MBR = MBR(IntPoint(0, 0), IntPoint(0, 0))
    /**
     * The view bounds grown by boundsMargin on every side. It is only rewritten when the level
     * table has an entry for the current camera scale.
     */
    val extendedBounds: MBR = MBR(IntPoint(0, 0), IntPoint(0, 0))
    val boundsMargin: FloatPoint = FloatPoint(0f, 0f)
    val isRendering = AtomicBoolean()
    val arrowDrawer: ArrowDrawer = ArrowDrawer()
    lateinit var primaryShape: ShapeDrawer
    lateinit var secondaryShape: ShapeDrawer

    /**
     * Keeps a running average of frame times over a window of about one second. fps is derived
     * from targetFps, not from the recorded times.
     */
    class FrameRateCounter {
        var totalTime: Long = 0
        var frameCount = 0
        var windowStart: Long = 0
        var averageFrameTime: Long = 0
        var targetFps = 40f

        @JvmField
        val windowMillis = 1000f

        init {
            System.nanoTime()
            System.nanoTime()
        }

        /**
         * Example: frames of 16, 20 and 18 inside one window give totalTime 54, frameCount 3 and
         * averageFrameTime 18. Once more than 1000 ms have passed since windowStart, the counters
         * restart and the current frame becomes the first of the new window.
         */
        fun recordFrame(frameTime: Long) {
            if (frameCount == 0) {
                windowStart = System.currentTimeMillis()
            }
            if (System.currentTimeMillis() - windowStart > 1000L) {
                windowStart = System.currentTimeMillis()
                frameCount = 0
                totalTime = 0
            }
            frameCount++
            totalTime += frameTime
            // Integer division truncates, so a total of 50 over 3 frames gives 16.
            averageFrameTime = totalTime / frameCount
        }

        fun getWindowMillis(): Float {
            return windowMillis
        }

        /**
         * Returns 0 when targetFps is zero or negative, otherwise a fixed fraction of it;
         * targetFps 40 gives 32.6.
         */
        val fps: Float
            get() = if (targetFps <= 0f) 0f else 0.815f * targetFps
    }

    /**
     * points must hold at least four entries. They receive the results of pixelToMapPoint for the
     * pixel corners top-left, top-right, bottom-left and bottom-right, where dimension is the
     * width and dimension2 the height. bounds receives the integer box that covers all four.
     */
    fun updateViewBounds(
        bounds: MBR,
        dimension: Float,
        dimension2: Float,
        points: Array<FloatPoint>,
    ) {
        pixelToMapPoint(this, 0, 0, points[0])
        // 기울기에 따른 지평선 위치
        val d = (if (lowHorizon) 0.1f else 0.2f) * dimension2
        // The offset grows linearly with tilt. With tilt 50, height 1000 and lowHorizon false, d
        // is 200 and the offset is 200 pixels. Tilt 0 gives 0, so the horizon row is then the top
        // edge.
        horizonOffset = camera.tilt / 50f * d
        // The two horizon points lie on the left and right edges at the offset row.
        unprojectPoint(0f, horizonOffset, horizonPoints[0])
        unprojectPoint(dimension, horizonOffset, horizonPoints[1])
        val width = dimension.toInt()
        val height = dimension2.toInt()
        pixelToMapPoint(this, width, 0, points[1])
        pixelToMapPoint(this, 0, height, points[2])
        pixelToMapPoint(this, width, height, points[3])
        // Reorders the corners to run around the edge: top-left, top-right, bottom-right,
        // bottom-left. points itself holds bottom-left before bottom-right.
        viewCorners[0] = points[0]
        viewCorners[1] = points[1]
        viewCorners[2] = points[3]
        viewCorners[3] = points[2]
        // Uses the same ordering as viewCorners, with the top edge replaced by the horizon row.
        horizonCorners[0] = horizonPoints[0]
        horizonCorners[1] = horizonPoints[1]
        horizonCorners[2] = points[3]
        horizonCorners[3] = points[2]
        viewportRect.set(0, 0, viewportWidth.toInt(), viewportHeight.toInt())
        // Stores new FloatPoint copies, so later writes into points do not change the stored
        // corners.
        val fArr = screenBounds.topCorners
        fArr[0] = FloatPoint(points[0].x, points[0].y)
        fArr[1] = FloatPoint(points[1].x, points[1].y)
        val fArr2 = screenBounds.bottomCorners
        fArr2[0] = FloatPoint(points[2].x, points[2].y)
        fArr2[1] = FloatPoint(points[3].x, points[3].y)
        val coupleEncodeOrDecode = screenBounds
        coupleEncodeOrDecode.topXRange = CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topCorners[0].x, coupleEncodeOrDecode.topCorners[1].x)
        coupleEncodeOrDecode.topYRange = CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topCorners[0].y, coupleEncodeOrDecode.topCorners[1].y)
        CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topCorners[0].y, coupleEncodeOrDecode.bottomCorners[0].y)
        coupleEncodeOrDecode.bottomXRange = CoupleEncodeOrDecode.range(coupleEncodeOrDecode.bottomCorners[0].x, coupleEncodeOrDecode.bottomCorners[1].x)
        coupleEncodeOrDecode.bottomYRange = CoupleEncodeOrDecode.range(coupleEncodeOrDecode.bottomCorners[0].y, coupleEncodeOrDecode.bottomCorners[1].y)
        CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topXRange.first().toFloat(), coupleEncodeOrDecode.bottomXRange.first().toFloat())
        CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topYRange.first().toFloat(), coupleEncodeOrDecode.bottomYRange.first().toFloat())
        CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topXRange.last().toFloat(), coupleEncodeOrDecode.bottomXRange.last().toFloat())
        CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topYRange.last().toFloat(), coupleEncodeOrDecode.bottomYRange.last().toFloat())
        CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topXRange.last().toFloat(), coupleEncodeOrDecode.bottomXRange.first().toFloat())
        CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topXRange.first().toFloat(), coupleEncodeOrDecode.bottomXRange.last().toFloat())
        CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topYRange.first().toFloat(), coupleEncodeOrDecode.bottomYRange.last().toFloat())
        CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topYRange.last().toFloat(), coupleEncodeOrDecode.bottomYRange.first().toFloat())
        CoupleEncodeOrDecode.range(
            CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topCorners[1].x, coupleEncodeOrDecode.bottomCorners[1].x).first().toFloat(),
            CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topCorners[0].x, coupleEncodeOrDecode.bottomCorners[0].x).last().toFloat())
        CoupleEncodeOrDecode.range(
            CoupleEncodeOrDecode.range(coupleEncodeOrDecode.topCorners[0].y, coupleEncodeOrDecode.topCorners[1].y).first().toFloat(),
            CoupleEncodeOrDecode.range(coupleEncodeOrDecode.bottomCorners[0].y, coupleEncodeOrDecode.bottomCorners[1].y).last().toFloat())
        // Seeds the box from the first corner. Floor and ceil make it cover fractional
        // coordinates, so x 10.4 gives min 10 and max 11.
        bounds.min.x = Math.floor(points[0].x.toDouble()).toInt()
        bounds.max.x = Math.ceil(points[0].x.toDouble()).toInt()
        bounds.min.y = Math.floor(points[0].y.toDouble()).toInt()
        bounds.max.y = Math.ceil(points[0].y.toDouble()).toInt()
        // Widens the box over the remaining three corners.
        for (i2 in 1..3) {
            val floor = Math.floor(points[i2].x.toDouble()).toInt()
            val ceil = Math.ceil(points[i2].x.toDouble()).toInt()
            val floor2 = Math.floor(points[i2].y.toDouble()).toInt()
            val ceil2 = Math.ceil(points[i2].y.toDouble()).toInt()
            bounds.min.x = if (floor < bounds.min.x) floor else bounds.min.x
            bounds.max.x = if (ceil > bounds.max.x) ceil else bounds.max.x
            bounds.min.y = if (floor2 < bounds.min.y) floor2 else bounds.min.y
            bounds.max.y = if (ceil2 > bounds.max.y) ceil2 else bounds.max.y
        }
        // 지도 데이터 범위를 넘지 않도록 제한
        bounds.max.x = Math.min(MapSession.levelData?.bounds?.max?.x ?: 800000, bounds.max.x)
        bounds.max.y = Math.min(MapSession.levelData?.bounds?.max?.y ?: 800000, bounds.max.y)
        val levels = MapSession.levelData?.levels
        // Example: with bounds x from 100 to 500 and a margin x of 20.7, the margin truncates to
        // 20 and the extended range is 80 to 520. When the check fails, the previous
        // extendedBounds and extendedCorners stay in place.
        if (levels != null && levels[MapSession.levelOf(camera.scale)] != null) {
            extendedBounds.min = IntPoint(bounds.min.x - boundsMargin.x.toInt(), bounds.min.y - boundsMargin.y.toInt())
            extendedBounds.max = IntPoint(bounds.max.x + boundsMargin.x.toInt(), bounds.max.y + boundsMargin.y.toInt())
            val mbr = extendedBounds
            // The corners follow the same winding as viewCorners: min/min, max/min, max/max,
            // min/max.
            val aVar2 = listOf(
                FloatPoint(mbr.min.x.toFloat(), mbr.min.y.toFloat()),
                FloatPoint(mbr.max.x.toFloat(), mbr.min.y.toFloat()),
                FloatPoint(mbr.max.x.toFloat(), mbr.max.y.toFloat()),
                FloatPoint(mbr.min.x.toFloat(), mbr.max.y.toFloat())
            )

            extendedCorners[0] = aVar2[0]
            extendedCorners[1] = aVar2[1]
            extendedCorners[2] = aVar2[2]
            extendedCorners[3] = aVar2[3]
        }
    }

    /**
     * Places arrows along the route polyline after renderStartIndex, a fixed spacing apart,
     * measured with routeInfo.distances as cumulative per-point values. A negative
     * renderStartIndex draws nothing. Segments whose end index is a key in skipRange get no
     * arrows.
     */
    fun drawRouteSegments(
        useAlternateRoute: Boolean, renderStartIndex: Int, route: KNRoute, arrowScale: Float, currentRouteIndex: Int,
        skipRange: SparseArray<*>
    ) {
        val renderer = routeRenderer
        if (renderStartIndex >= 0) {
            val bounds = MBR(IntPoint(0, 0), IntPoint(0, 0))
            // A route without geometry throws here, outside any try block, so the whole call
            // fails.
            val routeGeometry = route.routeInfo?.geometry!!
            val owner = renderer.owner
            // Example spacing: screenSizeLevel 3, density 2 and zoomRatio 1 give 130. Any other
            // zoomRatio multiplies by 1.25, giving 162.5, which truncates to 162 below.
            val f = (if (owner.screenSizeLevel < 4) 65f else 70f) * owner.density *
                (if (owner.cameraState.zoomRatio == 1.0f) 1.0f else 1.25f)

            // 화면에 보이는 마지막 점 찾기
            var size2 = renderStartIndex
            // The scan keeps the last point after renderStartIndex that lies inside visibleBounds.
            // If no such point exists, size2 stays at renderStartIndex.
            var index = 0
            for (intPoint in routeGeometry.points) {
                if (index > renderStartIndex && GeoUtils.contains(intPoint.toFloatPoint(), renderer.owner.visibleBounds)) {
                    size2 = index
                }
                index++
            }
            // Extends the end two points past the last visible one, capped at the point count.
            // With 50 points and the last visible at 30, the end is 32.
            val d2 = Math.min(routeGeometry.points.size, size2 + 2)
            val d3 = f.toInt()
            var d4 = currentRouteIndex
            // With useAlternateRoute, the loop end stays at currentRouteIndex. Otherwise it is the
            // visible end computed above.
            if (useAlternateRoute) {
                try {
                    route.routeInfo?.distances?.get(currentRouteIndex + 1)
                } catch (e: Exception) {
                }
            } else {
                d4 = d2
            }
            // Starts at 1 or later, because each segment is built from its previous point.
            val i5 = Math.max(1, renderStartIndex + 1)
            for (d5 in i5 until d4) {
                var d6 = 0
                var i7 = 0
                var leftPt: IntPoint
                var firstOffset = 0
                var dy = 0.0
                var dx = 0.0
                try {
                    // Checks for a key at index d5, so a segment listed in skipRange gets no
                    // arrows.
                    if (skipRange.indexOfKey(d5) >= 0) {
                        continue
                    }
                    d6 = route.routeInfo?.distances?.get(d5)!!
                    i7 = route.routeInfo?.distances?.get(d5 - 1)!!
                    val routePoints = routeGeometry.points
                    leftPt = routePoints[d5 - 1]
                    val rightPt = routePoints[d5]
                    // The segment's bounding box is tested against visibleBounds, which culls
                    // segments that are off screen.
                    bounds.min.x =
                        if (leftPt.x < rightPt.x) leftPt.x else rightPt.x
                    bounds.min.y =
                        if (leftPt.y < rightPt.y) leftPt.y else rightPt.y
                    bounds.max.x =
                        if (leftPt.x > rightPt.x) leftPt.x else rightPt.x
                    bounds.max.y =
                        if (leftPt.y > rightPt.y) leftPt.y else rightPt.y
                    if (!GeoUtils.intersects(renderer.owner.visibleBounds, bounds)) {
                        continue
                    }
                    // 첫 구간은 현재 위치부터 간격을 맞춤
                    if (i5 == d5) {
                        val diffX = renderer.getCurrentPosition(useAlternateRoute).x - leftPt.x
                        val diffY = renderer.getCurrentPosition(useAlternateRoute).y - leftPt.y
                        val distance = Math.sqrt((diffY * diffY + diffX * diffX).toDouble()).toInt() + i7
                        firstOffset = Math.abs(d3) + distance - (if (d3 == 0) 0 else distance % Math.abs(d3))
                    } else {
                        // Later segments start at the next multiple of the spacing above i7. With
                        // i7 1000, 1000 % 130 is 90, so the first arrow is at 1040. An i7 of 0
                        // puts the first arrow at one spacing.
                        firstOffset = Math.abs(d3) + i7 - (if (i7 == 0 || d3 == 0) 0 else i7 % Math.abs(d3))
                    }
                    // Skips the segment when its first arrow would fall at or past its end value
                    // d6.
                    if (firstOffset < 0 || d6 < 0 || firstOffset >= d6) {
                        continue
                    }
                    val abs = Math.abs(d3)
                    // Skips the segment when the spacing is below 1 or not smaller than d6. This
                    // also rules out a zero step in the loop below.
                    if (!(1 <= abs && abs < d6)) {
                        continue
                    }
                    dy = (rightPt.y - leftPt.y).toDouble()
                    dx = (rightPt.x - leftPt.x).toDouble()
                } catch (unused2: Exception) {
                    // 예외 무시
                    continue
                }
                try {
                    val d9 = Math.atan2(dy, dx)
                    val degrees = Math.toDegrees(d9).toFloat()
                    val cos = Math.cos(d9).toFloat()
                    val sin = Math.sin(d9).toFloat()
                    // 일정 간격으로 화살표 그리기
                    for (distance in firstOffset until d6 step Math.abs(d3)) {
                        // The offset is measured from the segment's start point. The cos and sin
                        // of the segment heading turn it into x and y.
                        val offset = (distance - i7).toFloat()
                        val x = leftPt.x.toFloat()
                        val y = offset * sin + leftPt.y
                        // The shared modelMatrix is rebuilt for each arrow before the two draw
                        // calls: translate to the point, rotate to the heading, then scale
                        // uniformly by arrowScale.
                        Matrix.setIdentityM(renderer.owner.modelMatrix, 0)
                        Matrix.translateM(renderer.owner.modelMatrix, 0, cos * offset + x, y, 0.0f)
                        Matrix.rotateM(renderer.owner.modelMatrix, 0, degrees, 0.0f, 0.0f, 1.0f)
                        Matrix.scaleM(renderer.owner.modelMatrix, 0, arrowScale, arrowScale, arrowScale)
                        renderer.owner.drawRouteArrow()
                        renderer.owner.arrowDrawer.render()
                        // Leaves the loop once the next arrow would lie past d6.
                        if (d6 - (Math.abs(d3) + distance) < 0) {
                            break
                        }
                    }
                } catch (unused3: Exception) {
                }
            }
        }
    }

    // 캡처함수
    @Throws(OutOfMemoryError::class)
    fun captureMiniMap(viewPortWidth: Int, viewPortHeight: Int, gl: GL10) {
        val size = viewPortWidth * viewPortHeight
        try {
            val data = IntArray(size)
            val tempArr = IntArray(size)
            val buffer = IntBuffer.wrap(data)
            buffer.position(0)
            // glReadPixels returns rows starting at the bottom, with bytes in RGBA order packed
            // into ints.
            gl.glReadPixels(0, 0, viewPortWidth, viewPortHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer)
            // R/B 채널 교환 및 상하 반전
            for (i2 in 0 until viewPortHeight) {
                val srcOffset = i2 * viewPortWidth
                val dstOffset = (viewPortHeight - i2 - 1) * viewPortWidth
                for (i3 in 0 until viewPortWidth) {
                    val pix = data[srcOffset + i3]
                    // Swaps the lowest and third bytes and keeps the other two, so 0xFF112233
                    // becomes 0xFF332211.
                    val pb = pix shr 16 and 0xff
                    val pr = pix shl 16 and 0x00ff0000
                    val pix2 = pix and -0xff0100
                    tempArr[dstOffset + i3] = pix2 or pr or pb
                }
            }

            val listener = miniMapLoadListener
            if (listener != null) {
                // RGB_565 drops alpha and lowers colour precision.
                val bitmap = Bitmap.createBitmap(tempArr, viewPortWidth, viewPortHeight, Bitmap.Config.RGB_565)
                listener.loadSuccess(bitmap)
            }
            // Set after a successful read even when no listener is attached. Both failure paths
            // leave it unchanged.
            readbackDone.set(true)
        } catch (e: GLException) {
            e.printStackTrace()
            miniMapLoadListener?.loadFailed()
            return
        } catch (e2: Error) {
            e2.printStackTrace()
            miniMapLoadListener?.loadFailed()
        }
    }

    /**
     * Returns drawn and width. drawn is false when there are no route items, or when type 1 routes
     * may not be drawn. width is drawRoutes' result, or 0. runBlocking holds the calling thread
     * until each suspending lookup finishes.
     */
    @Throws(InterruptedException::class)
    fun updateRouteLayers(gl: GL10, routeType1: Boolean, arrowsEnabled: Boolean): Pair<Boolean, Float> {
        val hVar = routeRenderer
        var drawn = true
        // Drawing needs the set to be enabled and to contain at least one route.
        val booleanValue = if (routeType1) {
            hVar.type1Enabled && hVar.type1Routes.iterator().hasNext()
        } else {
            hVar.type2Enabled && hVar.type2Routes.iterator().hasNext()
        }
        val arrowAllowed = if (routeType1) hVar.type1ArrowEnabled else hVar.type2ArrowEnabled
        val currentIndex = hVar.currentIndex(routeType1)
        val passedIndex = hVar.passedIndex(routeType1)
        val f: Float
        val routeListItems = if (booleanValue) runBlocking { hVar.routeItems(routeType1) } else null
        if (routeListItems != null && routeListItems.isNotEmpty()) {
            val routes = runBlocking { hVar.routes(routeType1) }
            // Computes the start index of the last segment: 100 points give 98. Missing geometry
            // counts as 2 points and gives 0, and no routes also gives 0.
            var i3 = if (routes.isNotEmpty()) {
                (routes.first().routeInfo?.geometry?.points?.size ?: 2) - 2
            } else {
                0
            }
            // Falls back to passedIndex when the index is negative or already behind passedIndex.
            if (i3 < 0 || hVar.passedIndex(routeType1) > i3) {
                i3 = hVar.passedIndex(routeType1)
            }
            // Syncs the location before drawing, so the current and passed indices read above are
            // from before this sync.
            runBlocking { hVar.syncLocation(routeType1) }
            if (routeType1) {
                // Only type 1 is gated by canDrawRoutes. Type 2 always attempts to draw.
                if (!hVar.owner.canDrawRoutes()) {
                    drawn = false
                    f = 0.0f
                } else {
                    val extras = runBlocking { hVar.type1Extras() }
                    var width = 0.0f
                    // If drawRoutes throws, width stays 0, which also suppresses the arrows.
                    try {
                        width = hVar.owner.drawRoutes(routes, routeListItems, extras)
                    } catch (unused: Exception) {
                    }
                    f = width
                    hVar.owner.checkGlError(gl, "route type 1")
                    if (f > 0.0f && hVar.arrowVisible.get()) {
                        val scale = hVar.owner.camera.scale
                        // Arrows need scale at most 2000, level 5 or higher, and both arrow flags
                        // on.
                        if (scale <= 2000.0f) {
                            if (MapSession.levelOf(scale) >= 5 && arrowAllowed && arrowsEnabled) {
                                try {
                                    hVar.prepareArrows(true, routes, routeListItems, extraList = extras)
                                    // The arrow layer is rendered only when passedIndex is between
                                    // 0 and currentIndex and currentIndex is before the last
                                    // segment. Example: passed 10, current 12 and last 98 render
                                    // it.
                                    if (currentIndex < i3 && passedIndex >= 0 && passedIndex <= currentIndex) {
                                        hVar.owner.renderArrowLayer(true)
                                        hVar.owner.checkGlError(gl, "rg_arrow type 1")
                                    }
                                    // Type 1 calls finishArrows after preparing the arrows,
                                    // whether or not the layer was rendered.
                                    hVar.owner.finishArrows()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                }
            } else {
                // Type 2 has no canDrawRoutes gate and never calls finishArrows.
                val extras = runBlocking { hVar.type2Extras() }
                var width = 0.0f
                try {
                    width = hVar.owner.drawRoutes(routes, routeListItems, extras)
                } catch (unused2: Exception) {
                }
                f = width
                hVar.owner.checkGlError(gl, "route type 2")
                if (f > 0.0f && hVar.arrowVisible.get()) {
                    val scale = hVar.owner.camera.scale
                    if (scale <= 2000.0f) {
                        if (MapSession.levelOf(scale) >= 5 && arrowAllowed && arrowsEnabled) {
                            try {
                                hVar.prepareArrows(false, routes, routeListItems, extras)
                                if (currentIndex < i3 && passedIndex >= 0 && passedIndex <= currentIndex) {
                                    hVar.owner.renderArrowLayer(false)
                                    hVar.owner.checkGlError(gl, "rg_arrow type 2")
                                }
                            } catch (unused3: Exception) {
                            }
                        }
                    }
                }
            }
        } else {
            drawn = false
            f = 0.0f
        }
        return Pair(drawn, f)
    }
}
