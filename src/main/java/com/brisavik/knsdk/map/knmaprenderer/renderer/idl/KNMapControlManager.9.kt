/*
 * Forwards map view API calls, camera gestures, route display and pause/resume requests to
 * whatever `activeRenderer()` returns, while keeping its own copies of anchor, bearing,
 * coordinate, listener and GPS state. Most methods that touch the renderer surround their work
 * with `onUpdateRenderer` calls (usually 120 before, 60 or 120 after) and leave the renderer
 * untouched when none is active. Scroll and scale gestures change the current camera and then hand
 * it to `moveToCamera` as a user gesture, followed by a delayed render update. While paused on a
 * view that is not a `KNGlMapView`, indoor routes go into `commandQueue` instead of being drawn.
 * Debug GPS circles sit in bounded FIFO queues, so the oldest circle leaves the map as new ones
 * arrive.
 */
package com.brisavik.knsdk.map.knmaprenderer.renderer.idl

import android.opengl.GLSurfaceView
import android.view.MotionEvent
import com.brisavik.knsdk.KN_DEBUG_MODE
import com.brisavik.knsdk.common.gps.KNGPSData
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.core.CameraState
import com.brisavik.knsdk.gesture.RenderListener
import com.brisavik.knsdk.glmap.KNGlMapView
import com.brisavik.knsdk.label.CameraAnimator
import com.brisavik.knsdk.label.KNObjectSelector
import com.brisavik.knsdk.listener.ChannelRequest
import com.brisavik.knsdk.maprender.AnimationStopListener
import com.brisavik.knsdk.maprender.KNMapSurfaceManager
import com.brisavik.knsdk.map.knmapview.KNBaseMapView
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.knmapview.idl.KNMarkerEventListener
import com.brisavik.knsdk.map.knmapview.idl.KNRouteThemeStateObserver
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapCircle
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import java.util.LinkedList
import java.util.Queue
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal class KNMapControlManager: KNMapViewApi, KNCameraUpdateAnimationObserver, KNRouteThemeStateObserver, AnimationStopListener, RenderListener {

    /**
     * Replaced as a whole by `setCoordinate`/`setAnchor`, so the caller's `FloatPoint` object is
     * shared; `setAnchorX`/`setAnchorY` then change that same object in place.
     */
    private var coordinate = FloatPoint()
    private var anchor = FloatPoint()

    private var gpsMatched: KNGPSData? = null
    /**
     * FIFO of matched-GPS debug circles, oldest at the head; `setGpsMatched` polls the head to
     * remove stale circles from the map.
     */
    private val debugMatchedGpsCircleMap = LinkedList<KNMapCircle>()
    private var flingEventDestCoordinate = FloatPoint()
    private var markerEventListener: KNMarkerEventListener? = null
    private val markerActionListener = MarkerActionListener()
    private var bearing: Float = 0f
    private var cameraAnimator: CameraAnimator?  = null
    private val camera = CameraState()
    /**
     * Gets a copy of `camera` through `copyFrom` in `setCameraOnDown`, so this object keeps its
     * identity and only its values change.
     */
    val pendingCameraState: CameraState = CameraState()

    /**
     * Filled by `setIndoorRoutes` with route requests made while paused.
     */
    private val commandQueue = LinkedList<ChannelRequest>()

    private var routeIdGroups: List<List<Long>>? = null
    private var gpsOrigin: KNGPSData? = null
    private var objectSelector: KNObjectSelector? = null
    private var mapView: KNBaseMapView?= null
    private var surfaceManager: KNMapSurfaceManager? = null
    internal var onPauseState = false
    private var lastUpdateDelay = 0
    private var eventData: EventData? = null
    private var completeUpdate = false
    private var circleQueue: Queue<KNMapCircle>? = null

    /**
     * Returns the `FloatPoint` created on the next line unchanged when no renderer is active;
     * otherwise unprojects directly inside the view, or extrapolates outside it.
     */
    override fun screenToKatec(screen: FloatPoint): FloatPoint {
        val coordinate = FloatPoint()
        onUpdateRenderer(120)

        activeRenderer()?.run {
            val maxWidth = viewWidth
            val maxHeight = viewHeight
            val margin = 0.0f

            // Both ranges are inclusive, so a point exactly on the right or bottom edge (x ==
            // viewWidth) is still unprojected directly.
            if (screen.x in margin..maxWidth && screen.y in margin..maxHeight) {
                unprojectPoint(screen.x, screen.y, coordinate)
                onUpdateRenderer(60)
                return coordinate
            }

            // Points outside the view are extrapolated from whole view spans plus the remainder.
            val point = FloatPoint()
            val lastCoordinate = FloatPoint()

            // For a point left of the view, `divideFactor` is negative; with viewWidth 1000 and x
            // = -2500, `toInt()` gives -2 and 2500 % 1000 = 500, so the result is two whole spans
            // left of the left edge plus the map distance between x = 0 and x = 500.
            if (screen.x < margin) {
                val divideFactor = screen.x / viewWidth
                val absX = abs(screen.x)
                unprojectPoint(viewWidth, screen.y, point)
                val widthX = point.x
                unprojectPoint(absX % viewWidth, screen.y, point)
                val absXPointX = point.x
                unprojectPoint(margin, screen.y, point)
                val screenBoundsX = point.x

                // `point` still holds the unprojection at x = 0, so `point.x` equals
                // `screenBoundsX` here; the whole-span count comes from the truncated
                // `divideFactor`, and the remainder comes from the modulo pixel.
                lastCoordinate.x = point.x + ((widthX - screenBoundsX) * divideFactor.toInt() + (screenBoundsX - absXPointX))
            }

            if (screen.y < margin) {
                val divideFactor = screen.y / viewHeight
                val absY = abs(screen.y)
                unprojectPoint(screen.x, viewHeight, point)
                val heightY = point.y
                unprojectPoint(screen.x, absY % viewHeight, point)
                val absYPointY = point.y
                unprojectPoint(screen.x, margin, point)
                val screenBoundsY = point.y

                lastCoordinate.y = point.y + ((heightY - screenBoundsY) * divideFactor.toInt() + (screenBoundsY - absYPointY))
            }

            // Mirror of the left case: for x = 2500 in a 1000-wide view, `divideFactor` truncates
            // to 2 and the remainder pixel is 500. The result is the left edge plus two full spans
            // plus the offset from x = 0 to x = 500, with the remainder added rather than
            // subtracted.
            if (screen.x > maxWidth) {
                val divideFactor = screen.x / viewWidth
                val absX = abs(screen.x)
                unprojectPoint(viewWidth, screen.y, point)
                val widthX = point.x
                unprojectPoint(absX % viewWidth, screen.y, point)
                val absXPointX = point.x
                unprojectPoint(margin, screen.y, point)
                val screenBoundsX = point.x

                lastCoordinate.x = point.x + ((widthX - screenBoundsX) * divideFactor.toInt() + (absXPointX - screenBoundsX))
            }

            // Same span-plus-remainder rule as the horizontal cases, applied to y with
            // `viewHeight`.
            if (screen.y > maxHeight) {
                val divideFactor = screen.y / viewHeight
                val absY = abs(screen.y)
                unprojectPoint(screen.x, viewHeight, point)
                val heightY = point.y
                unprojectPoint(screen.x, absY % viewHeight, point)
                val absYPointY = point.y
                unprojectPoint(screen.x, margin, point)
                val screenBoundsY = point.y

                lastCoordinate.y = point.y + ((heightY - screenBoundsY) * divideFactor.toInt() + (absYPointY - screenBoundsY))
            }

            coordinate.x = lastCoordinate.x
            coordinate.y = lastCoordinate.y
        }

        onUpdateRenderer(60)
        return coordinate
    }

    internal fun setAnchor(value: FloatPoint) {
        anchor = value
    }

    fun setAnchorX(anchorX: Float) {
        onUpdateRenderer(120)

        activeRenderer()?.run {
            // The renderer offset is clamped to [0.1, 0.9] (1.2 becomes 0.9), while `anchor.x`
            // below keeps the raw value. `glReady` is raised only when the clamped offset actually
            // changes.
            val offsetX = min(max(anchorX, 0.1f), 0.9f)
            if (anchorOffsetX != offsetX) {
                anchorOffsetX = offsetX
                glReady.set(true)
            }
        }

        anchor.x = anchorX

        onUpdateRenderer(120)
    }

    fun setAnchorY(anchorY: Float) {
        onUpdateRenderer(120)

        activeRenderer()?.run {
            // Same clamp and change test as `setAnchorX`, applied to the vertical offset.
            val offsetY = min(max(anchorY, 0.1f), 0.9f)
            if (anchorOffsetY != offsetY) {
                anchorOffsetY = offsetY
                glReady.set(true)
            }
        }

        anchor.y = anchorY

        onUpdateRenderer(120)
    }

    internal fun setBearing(value: Float) {
        bearing = value
    }

    /**
     * Zooms about the focus point. The level is divided by `scaleFactor`, and the center moves
     * toward the focus by (scaleFactor − 1) of their map distance. For example, center (0,0),
     * focus (100,0) and factor 1.5 give a delta of 50, so the new center is (50,0) and the level
     * is divided by 1.5.
     */
    internal fun setCameraForScale(focusX: Float, focusY: Float, scaleFactor: Float, isAnimated: Boolean) {
        val cameraState = getCurrentCamera()
        val deltaGoal = FloatPoint()

        activeRenderer()?.run {
            screenToMapPoint(focusX, focusY, deltaGoal)
        }

        val distance = deltaGoal - cameraState.center
        val scale = scaleFactor - 1f
        val delta = FloatPoint(distance.x * scale, distance.y * scale)

        // These lines change the object returned by `getCurrentCamera()` directly instead of
        // building a new camera.
        cameraState.level /= scaleFactor
        cameraState.center = cameraState.center + delta

        onUpdateRenderer(120)
        moveToCamera(getCurrentCamera(), isAnimated, null, isUserGesture = true, isForceUpdate = false)
        onDelayedRenderUpdate(240L)
    }

    /**
     * The center is recomputed from the camera saved at motion start, not added up frame by frame.
     * If the map distance from `e1` to `e2` is (30,−10) and the start center was (500,500), the
     * new center is (470,510). A null `e1` is treated as screen point (0,0).
     */
    internal fun setCameraForScroll(e1: MotionEvent?, e2: MotionEvent) {
        val distanceCoordinate = FloatPoint()

        activeRenderer()?.run {
            screenToMapPoint(e1?.x ?: 0f, e1?.y ?: 0f, distanceCoordinate, isScroll = true)
            val startCoordinate = FloatPoint(distanceCoordinate.x, distanceCoordinate.y)
            screenToMapPoint(e2.x, e2.y, distanceCoordinate, isScroll = true)
            val distance = FloatPoint(distanceCoordinate.x - startCoordinate.x, distanceCoordinate.y - startCoordinate.y)
            getCurrentCamera().center.x = (getCameraOnStartMotion().center.x - distance.x)
            getCurrentCamera().center.y = (getCameraOnStartMotion().center.y - distance.y)

            onUpdateRenderer(120)
            moveToCamera(getCurrentCamera(), false, listener = null, isUserGesture = true, isForceUpdate = false)
            onDelayedRenderUpdate(240L)
        }
    }

    internal fun setCameraOnDown() {
        pendingCameraState.copyFrom(camera)
    }

    fun setComparableRouteLink(comparableRouteLink: List<List<Long>>?) {
        routeIdGroups = comparableRouteLink
    }

    fun setCompleteUpdate(value: Boolean) {
        completeUpdate = value
    }

    internal fun setCoordinate(value: FloatPoint) {
        coordinate = value
    }

    internal fun setDebugGpsCircleMap(queue: Queue<KNMapCircle>?) {
        circleQueue = queue
    }

    internal fun setEventData(value: EventData?) {
        this.eventData = value
    }

    internal fun setFlingEventDestCoordinate(value: FloatPoint) {
        flingEventDestCoordinate = value
    }

    /**
     * Returns at once when no renderer is active. Otherwise it marks the renderer force-paused,
     * switches to render-when-dirty on the map view (or through `surfaceManager` when there is no
     * view), and stores the pause color with every '#' removed, so "#FF0000" becomes "FF0000". Any
     * exception is swallowed.
     */
    fun setForcePauseView(color: String?, isDirty: Boolean) {
        activeRenderer() ?: return

        onUpdateRenderer(960)

        try {
            activeRenderer()?.forcePaused?.set(true)

            mapView?.run {
                renderMode = GLSurfaceView.RENDERMODE_WHEN_DIRTY
            } ?: run {
                surfaceManager?.getOrCreateRenderer(GLSurfaceView.RENDERMODE_WHEN_DIRTY)
            }

            activeRenderer()?.run {
                pauseColor = color?.let {
                    if (it.contains("#")) it.replace("#", "") else it
                }
            }

            onUpdateRenderer(480)
        } catch (e: Exception) {
        }
    }

    /**
     * Switches to continuous rendering and requests a frame only when `isDirty` is false; in both
     * cases the pause color and the force-paused flag are cleared afterwards. Exceptions are
     * swallowed, as in the pause path.
     */
    fun setForceResumeView(isDirty: Boolean) {
        activeRenderer() ?: return

        try {
            onUpdateRenderer(960)

            if (!isDirty) {
                mapView?.run {
                    setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY)
                    requestRender()
                } ?: run {
                    surfaceManager?.getOrCreateRenderer(GLSurfaceView.RENDERMODE_CONTINUOUSLY)
                    surfaceManager?.updateRenderer()
                }
            } else {
                onUpdateRenderer(960)
            }

            activeRenderer()?.pauseColor = null
            activeRenderer()?.forcePaused?.set(false)
            onUpdateRenderer(480)
        } catch (e: Exception) {
        }
    }

    /**
     * Works only in debug mode. A renderer line width of exactly 1.0 is changed to 0.35 the first
     * time. A null value clears `gpsMatched` but adds no circle.
     */
    fun setGpsMatched(value: KNGPSData?) {
        if (KN_DEBUG_MODE().not()) return
        if (activeRenderer()?.lineWidth == 1.0f) activeRenderer()?.lineWidth = 0.35f
        gpsMatched = value

        gpsMatched?.run {
            val circle = KNMapCircle(
                center = pos.toFloatPoint(),
                strokeWidth = 3.0f,
                strokeColor = -16711936,
                strokeAlpha = 1.0f,
                zOrder = 15
            )

            // Trims before adding, so the queue tops out at 16: at size 16 one circle is polled
            // and removed from the map, then the new one brings it back to 16.
            if (debugMatchedGpsCircleMap.size > 15) {
                debugMatchedGpsCircleMap.poll()?.run {
                    removeCircle(this)
                }
            }

            debugMatchedGpsCircleMap.add(circle)
            addCircle(circle)
        }
    }

    fun setGpsOrigin(value: KNGPSData?) {
        if (KN_DEBUG_MODE().not()) return
        if (activeRenderer()?.lineWidth == 1f) activeRenderer()?.lineWidth = 0.35f
        gpsOrigin = value

        gpsOrigin?.run {
            val circle = KNMapCircle(
                center = pos.toFloatPoint(),
                strokeWidth = 3.0f,
                strokeColor = -65536,
                strokeAlpha = 1.0f,
                zOrder = 15
            )

            // Uses the externally supplied `circleQueue`. When it is null, the size counts as 0
            // and the circle is still added to the map but never tracked for removal.
            val queueSize = circleQueue?.size ?: 0
            if (queueSize > 15) {
                circleQueue?.poll()?.run {
                    removeCircle(this)
                }
            }
            circleQueue?.add(circle)
            addCircle(circle)
        }
    }

    internal fun setIndoorRoute(knRoute: KNRoute?) {
        onUpdateRenderer(120)

        if (knRoute == null) {
            activeRenderer()
        } else {
            // A single route is wrapped in a one-element list for `displayRoutes`.
            activeRenderer()?.displayRoutes(listOf(knRoute), null, true)
        }
        onUpdateRenderer(60)
    }

    internal fun setIndoorRouteTheme(routeTheme: KNMapRouteTheme) {
        onUpdateRenderer(120)
        activeRenderer()?.run {
            routeController.indoorRouteTheme = routeTheme
        }
        onUpdateRenderer(60)
    }

    internal fun setIndoorRoutes(knRoute: List<KNRoute>?) {
        val mapView = this.mapView
        // Deferral applies only when paused and the view is not a `KNGlMapView`; a null route list
        // is dropped in both branches.
        val isPausedAndGLSurfaceView = onPauseState && mapView !is KNGlMapView

        if (isPausedAndGLSurfaceView) {
            if (knRoute != null) {
                commandQueue.add(ChannelRequest(257, knRoute, true))
            }
        } else {
            val renderer = activeRenderer()
            if (renderer != null && knRoute != null) {
                // Unlike the other indoor setters, this direct path calls `displayRoutes` without
                // the surrounding `onUpdateRenderer` calls.
                renderer.displayRoutes(knRoute, null, true)
            }
        }
    }

    /**
     * This and the neighbouring indoor setters only flip a `routeController` flag, and do nothing
     * when no renderer is active.
     */
    internal fun setIndoorVisibleFullRoute(isVisibleFullRoute: Boolean) {
        onUpdateRenderer(120)
        activeRenderer()?.run {
            routeController.isVisibleFullRoute = isVisibleFullRoute
        }
        onUpdateRenderer(60)
    }

    internal fun setIndoorVisibleRgArrow(isVisibleRgArrow: Boolean) {
        onUpdateRenderer(120)
        activeRenderer()?.run {
            routeController.isVisibleRgArrow = isVisibleRgArrow
        }
        onUpdateRenderer(60)
    }

    internal fun setIndoorVisibleRoute(isVisibleRoute: Boolean) {
        onUpdateRenderer(120)
        activeRenderer()?.run {
            routeController.isVisibleRoute = isVisibleRoute
        }
        onUpdateRenderer(60)
    }

    internal fun setKnAnimateCamera(cameraAnimator: CameraAnimator) {
        this.cameraAnimator = cameraAnimator
    }

    fun setKnMapView(mapView: KNBaseMapView?) {
        this.mapView = mapView
    }

    fun setKnMarkerEventListener(value: KNMarkerEventListener?) {
        // An equal listener is ignored, so the view and renderer are not touched again. Otherwise
        // the view is kept in sync, and the internal `markerActionListener` is attached to the
        // renderer only while an external listener is set.
        if (markerEventListener == value) return
        markerEventListener = value

        if (mapView?.knMarkerEventListener != markerEventListener) mapView?.knMarkerEventListener = markerEventListener
        if (value != null) {
            activeRenderer()?.markerActionListener = markerActionListener
        } else {
            activeRenderer()?.markerActionListener = null
        }
    }

    internal fun setKnObjectSelector(objectSelector: KNObjectSelector?) {
        this.objectSelector = objectSelector
    }

    fun setLastUpdateDelay(value: Int) {
        lastUpdateDelay = value
    }
}
