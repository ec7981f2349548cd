/*
 * Converts points between world, map and screen space for an OpenGL map view, and uses those
 * conversions to test route visibility, handle marker taps and edit route endpoint bounds.
 * unprojectPoint borrows the fogColor array as scratch space, multiplies by modelMatrix3, and
 * hands the result to mapToScreenPoint. All other screen checks go through worldToScreenPoint.
 * Route work goes through routeController: getRouteBuffer reads its buffers, displayRoutes runs a
 * RouteDisplayJob with it, and updateRouteBounds rewrites the primary or secondary bounds of
 * absRenderer inside with(routeController). FrameRateCounter keeps a one-second rolling average of
 * frame times.
 */
package com.brisavik.knsdk.maprender

import android.graphics.RectF
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import com.brisavik.knsdk.cache.TextureCache
import com.brisavik.knsdk.common.network.analytixlog.KNRouteDisplayFailType
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.core.CameraState
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.label.RouteArrowLayer
import com.brisavik.knsdk.label.RouteDisplayJob
import com.brisavik.knsdk.layer.LayerData
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapMarker
import com.brisavik.knsdk.surface.SurfaceRenderCallback
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import java.nio.FloatBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

internal abstract class MapRenderer : MapViewBase(), GLSurfaceView.Renderer, SurfaceRenderCallback,
    KNMapViewApi, ICameraContext {

    // ═══════════════════════════════════════════════════════════════
    // 렌더링 설정
    // ═══════════════════════════════════════════════════════════════
    var labelScale: Float
    var drawMode: Int
    lateinit var cameraList: List<LayerData>

    /**
     * Treats (x, y) as the homogeneous vector (x, y, 0, 1), multiplies it by modelMatrix3 and
     * divides by w, then passes x and y to mapToScreenPoint, which fills result. When modelMatrix3
     * has one element or fewer it returns early and leaves result untouched, so callers cannot
     * assume result was written.
     */
    fun unprojectPoint(x: Float, y: Float, result: FloatPoint) {
        modelMatrix3.let { im ->
            if (im.size <= 1) return
            // fogColor is reused as a four-float scratch vector, so it must hold at least four
            // elements, and its previous contents are overwritten on every call.
            val p1 = fogColor
            p1[0] = x
            p1[1] = y
            p1[2] = 0f
            p1[3] = 1f
            Matrix.multiplyMV(p1, 0, im, 0, p1, 0)
            // Perspective divide on x, y and z only. For example, (4, 6, 0, 2) becomes (2, 3, 0,
            // 2).
            for (j in 0..2) {
                p1[j] /= p1[3]
            }
            mapToScreenPoint(p1[0], p1[1], result)
        }

    }

    /**
     * Returns routeController's own sub or main buffer object, so both readers and writers see the
     * same FloatBuffer position and contents.
     */
    fun getRouteBuffer(sub: Boolean): FloatBuffer {
        val mc = routeController
        return if (sub) mc.subBuffer else mc.mainBuffer
    }


    lateinit var viewMatrix2: FloatArray
    lateinit var viewMatrix: FloatArray
    /**
     * unprojectPoint reads this matrix; a size of 0 or 1 turns unprojection into a no-op.
     */
    val modelMatrix3: FloatArray
    lateinit var circleIds2: TextureCache<Int>
    lateinit var handles: TextureCache<Int>
    lateinit var circleIds: TextureCache<Int>
    lateinit var mapLayers: List<LayerData>
    /**
     * Its zoomLevel decides which markers handleMarkerTap will consider.
     */
    val cameraState: CameraState
    val routeController: RouteArrowLayer
    val modelMatrix2: FloatArray
    /**
     * Doubles as unprojectPoint's scratch vector, so its values change whenever a point is
     * unprojected.
     */
    val fogColor: FloatArray
    val ambientColor: FloatArray
    val viewId: Int

    /**
     * Projects the four corners of the world-space rect to the screen and tests the route's links
     * against them. runBlocking on the worker dispatcher's context makes the calling thread wait
     * for the answer. Any exception is printed and reported as false, so an error looks the same
     * as "not visible".
     */
    fun isRouteVisible(rect: RectF, route: KNRoute): Boolean {
        return try {
            runBlocking(CoroutineScope(AppDispatchers.getDispatcher()).coroutineContext) {
                // Null links count as zero links, which takes the small branch with an end index
                // of -1.
                val size = route.links?.size ?: 0
                // Corners are filled in order around the rectangle: (left, top), (right, top),
                // (right, bottom), (left, bottom).
                val screenCorners = listOf(
                    FloatPoint(0f, 0f),
                    FloatPoint(0f, 0f),
                    FloatPoint(0f, 0f),
                    FloatPoint(0f, 0f)
                )
                worldToScreenPoint(
                    rect.left,
                    rect.top,
                    screenCorners[0]
                )
                worldToScreenPoint(
                    rect.right,
                    rect.top,
                    screenCorners[1]
                )
                worldToScreenPoint(
                    rect.right,
                    rect.bottom,
                    screenCorners[2]
                )
                worldToScreenPoint(
                    rect.left,
                    rect.bottom,
                    screenCorners[3]
                )
                // Routes with more than five links get five scans, with start advancing by size /
                // 5 each time; size 23 gives starts 0, 4, 8, 12 and 16. Each scan receives the
                // full size, so each scanChunk function decides where its range stops. Routes with
                // five or fewer links use a single intersectsRoute call over indices 0 to size -
                // 1.
                if (size > 5) {
                    // 경로를 다섯 구간으로 나누어 순서대로 검사
                    var start = 0
                    // Because each async is awaited at once, each chunk finishes before the next
                    // begins.
                    val one = async {
                        scanChunk1(
                            start,
                            size,
                            route,
                            screenCorners
                        )
                    }.await()
                    start += size / 5
                    val two = async {
                        scanChunk2(
                            start,
                            size,
                            route,
                            screenCorners
                        )
                    }.await()
                    start += size / 5
                    val three = async {
                        scanChunk3(
                            start,
                            size,
                            route,
                            screenCorners
                        )
                    }.await()
                    start += size / 5
                    val four = async {
                        scanChunk4(
                            start,
                            size,
                            route,
                            screenCorners
                        )
                    }.await()
                    start += size / 5
                    val five = async {
                        scanChunk5(
                            start,
                            size,
                            route,
                            screenCorners
                        )
                    }.await()

                    // 모든 결과를 종합하여 반환
                    one || two || three || four || five
                } else {
                    // 작은 그룹은 단순 처리
                    intersectsRoute(
                        0,
                        size - 1,
                        route,
                        screenCorners
                    )
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Edits the primary bounds when needRedraw is true and the secondary bounds otherwise. A
     * coordinate of -1 keeps the current value from the existing first (start) or last (end)
     * point. If all four are -1, nothing is changed, but requestRedraw still runs at the end.
     */
    fun updateRouteBounds(
        startX: Float,
        startY: Float,
        endX: Float,
        endY: Float,
        needRedraw: Boolean
    ) {
        with(routeController) {
            if (needRedraw) {
                // Example: primary bounds [(10, 20), (30, 40)] with arguments (-1, 25, 35, -1)
                // give start (10, 25) and end (35, 40).
                if (startX != -1f || startY != -1f || endX != -1f || endY != -1f) {
                    // first() and last() throw on an empty list, so primaryBounds needs at least
                    // one point here. With a single point, start and end both default to it.
                    var start = absRenderer.primaryBounds.first()
                    if (startX == -1f && startY != -1f) {
                        start = Pair(start.first, startY)
                    } else if (startX != -1f && startY == -1f) {
                        start = Pair(startX, start.second)
                    } else if (startX == -1f && startY == -1f) {
                        start = absRenderer.primaryBounds.first()
                    } else start = Pair(startX, startY)
                    var end = absRenderer.primaryBounds.last()
                    if (endX == -1f && endY != -1f) {
                        end = Pair(end.first, endY)
                    } else if (endX != -1f && endY == -1f) {
                        end = Pair(endX, end.second)
                    } else if (endX == -1f && endY == -1f) {
                        end = absRenderer.primaryBounds.last()
                    } else end = Pair(endX, endY)
                    // Equal start and end collapse to a one-point list, so the bounds always hold
                    // one or two entries.
                    val bounds = if (start.first == end.first && start.second == end.second) listOf(
                        start
                    ) else listOf(start, end)
                    // The drawn bounds and the stored bounds receive the same list, so later
                    // partial edits start from what is drawn.
                    absRenderer.primaryRenderBounds = bounds
                    absRenderer.primaryBounds = bounds
                    absRenderer.requestRedraw()
                }
            } else {
                // Same rules as the primary branch, applied to secondaryBounds, which must also be
                // non-empty.
                if (startX != -1f || startY != -1f || endX != -1f || endY != -1f) {
                    var start = absRenderer.secondaryBounds.first()
                    if (startX == -1f && startY != -1f) {
                        start = Pair(start.first, startY)
                    } else if (startX != -1f && startY == -1f) {
                        start = Pair(startX, start.second)
                    } else if (startX == -1f && startY == -1f) {
                        start = absRenderer.secondaryBounds.first()
                    } else start = Pair(startX, startY)
                    var end = absRenderer.secondaryBounds.last()
                    if (endX == -1f && endY != -1f) {
                        end = Pair(end.first, endY)
                    } else if (endX != -1f && endY == -1f) {
                        end = Pair(endX, end.second)
                    } else if (endX == -1f && endY == -1f) {
                        end = absRenderer.secondaryBounds.last()
                    } else end = Pair(endX, endY)
                    val bounds = if (start.first == end.first && start.second == end.second) listOf(
                        start
                    ) else listOf(start, end)
                    absRenderer.secondaryRenderBounds = bounds
                    absRenderer.secondaryBounds = bounds
                    absRenderer.requestRedraw()
                }
            }

            // Runs on every call, including when every coordinate was -1 and no bounds changed.
            absRenderer.requestRedraw()
        }
    }

    /**
     * Clears hasRoute, then builds a RouteDisplayJob from routes, completion, isSubRoute and
     * routeController inside runBlocking, so the calling thread waits for that block before a
     * redraw is requested.
     */
    fun displayRoutes(
        routes: List<KNRoute?>,
        completion: (KNRouteDisplayFailType?, List<KNRoute?>, Boolean?) -> Unit,
        isSubRoute: Boolean
    ) {
        this@MapRenderer.run {
            with(routeController) {
                hasRoute = false
                runBlocking {
                    RouteDisplayJob(
                        routes = routes,
                        completion = completion,
                        isSubRoute = isSubRoute,
                        mc = routeController
                    )
                }
                absRenderer.requestRedraw()
            }
        }
    }

    /**
     * Returns true after notifying the observer about the first marker whose screen box contains
     * the touch, and false if no box does. Markers are scanned from the end of the list backwards,
     * so the last matching marker in the list wins.
     */
    fun handleMarkerTap(touchPoint: FloatPoint): Boolean {
        // 간단하게 visible이고 줌레벨이 적용되는 마커만 필터링
        val visibleMarkers = mutableListOf<KNMapMarker>().apply {
            markers.asReversed().forEach { marker ->
                val isVisibleAndInZoom = marker.isVisible &&
                        marker.zoomRange.first.toFloat() <= cameraState.zoomLevel &&
                        cameraState.zoomLevel <= marker.zoomRange.second.toFloat()
                if (isVisibleAndInZoom) add(marker)
            }
        }

        return synchronized(visibleMarkers) {
            var foundMarker = false

            for (marker in visibleMarkers) {
                // 마커의 화면 위치 계산
                val anchorToScreen = FloatPoint()
                // The marker's world coordinate becomes its screen anchor, and its MBR is treated
                // as an offset box around that anchor.
                worldToScreenPoint(
                    marker.coordinate.x,
                    marker.coordinate.y,
                    anchorToScreen
                )

                // 마커 MBR 가져오기
                val markerMbr = marker.getMbr(0f, RectF())

                // 마커와의 충돌 체크
                if (markerMbr != null && toScreenRect(anchorToScreen, markerMbr).contains(touchPoint.x, touchPoint.y)) {
                    // 간단한 buble 체크
                    val bubbleHit = if (marker.markerObject?.bubbleObject?.visible == true) {
                        // The bubble is tested only when it exists and is visible; a null bubble
                        // MBR counts as a miss.
                        if (marker.markerObject?.bubbleObject != null) {
                            marker.getBubbleMbr(anchorToScreen)?.contains(touchPoint.x, touchPoint.y) ?: false
                        } else false
                    } else false

                    // 리스너 호출
                    mapMarkerActionObserver?.onClick(marker, bubbleHit)
                    // The tap counts as handled and returns true even when mapMarkerActionObserver
                    // is null and no listener runs.
                    foundMarker = true
                    break // 간단하게 첫 번째 매칭된 마커만 처리
                }
            }

            return@synchronized foundMarker
        }
    }

    companion object {
        /**
         * Offsets the MBR's min and max by point, then orders each axis with minOf and maxOf, so
         * the RectF stays well-formed even when min exceeds max. Example: point (100, 200), min
         * (-10, -30) and max (10, 0) give left 90, top 170, right 110 and bottom 200.
         */
        @JvmStatic
        fun toScreenRect(point: FloatPoint, mbr: MBR): RectF {
            val minScreenPoint = mbr.min.toFloatPoint()
            val maxScreenPoint = mbr.max.toFloatPoint()

            return RectF(
                minOf(point.x + minScreenPoint.x, point.x + maxScreenPoint.x),
                minOf(point.y + minScreenPoint.y, point.y + maxScreenPoint.y),
                maxOf(point.x + minScreenPoint.x, point.x + maxScreenPoint.x),
                maxOf(point.y + minScreenPoint.y, point.y + maxScreenPoint.y)
            )
        }
    }

    /**
     * Averages frame times over a window that restarts once more than 1000 ms of wall-clock time
     * have passed since it opened; getFps derives its value from targetFps alone.
     */
    class FrameRateCounter {
        private var frameCount: Int = 0
        private var windowStart: Long = 0
        private var totalTime: Long = 0
        private var averageFrameTime: Long = 0
        private var startTime = System.nanoTime()
        private var lastFrameTime = System.nanoTime()
        private var targetFps: Float = 40f
        val windowMillis: Float = 1000f // 1초 (밀리초 단위)

        /**
         * Adds frameTime in whatever unit the caller uses. A frameCount of zero opens a window,
         * and an expired window is reset before the new frame is counted, so frameCount is at
         * least 1 at the division. The average uses integer division: frames of 16 and 17 give 33
         * / 2 = 16.
         */
        fun recordFrame(frameTime: Long) {
            if (frameCount == 0) windowStart = System.currentTimeMillis()
            if (System.currentTimeMillis() - windowStart > 1000L) {
                // 새 창 시작
                windowStart = System.currentTimeMillis()
                frameCount = 0
                totalTime = 0
            }
            frameCount++
            totalTime += frameTime

            averageFrameTime = totalTime / frameCount
        }

        /**
         * Returns 0 for a zero or negative targetFps and targetFps times 0.815 otherwise; the
         * default of 40 gives 32.6.
         */
        fun getFps(): Float {
            return if (!(targetFps <= 0f)) {
                targetFps * 0.815f
            } else {
                0f
            }
        }
    }

}
