/*
 * Turns scroll, pinch and fling gestures into changes to the map camera and passes camera events
 * on to the registered listener. The scroll and pinch handlers unproject screen points through the
 * active renderer and change the shared currentCamera in place. They then request a renderer
 * update, apply the camera with moveToCamera and schedule a delayed render update. A fling first
 * stops any running camera animation and clears its listeners, then launches animateScroll on a
 * computation coroutine. clampZoomToRange sets scale limits, and theme work is posted to the main
 * thread once every tracked event state has left READY.
 */
package com.brisavik.knsdk.map.knmaprenderer.renderer.idl

import android.os.Handler
import android.os.Looper
import android.view.ScaleGestureDetector
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.core.CameraState
import com.brisavik.knsdk.coroutine.CoroutineDispatchers
import com.brisavik.knsdk.gesture.CameraScrollListener
import com.brisavik.knsdk.gesture.RenderListener
import com.brisavik.knsdk.glmap.KNGlMapView
import com.brisavik.knsdk.label.CameraAnimator
import com.brisavik.knsdk.maprender.AnimationStopListener
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCameraUpdate
import com.brisavik.knsdk.map.knmapview.KNBaseMapView
import com.brisavik.knsdk.map.knmapview.KNMapView
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewEventListener
import com.brisavik.knsdk.map.knmapview.idl.KNRouteThemeStateObserver
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class KNMapControlManager : KNMapViewApi, KNCameraUpdateAnimationObserver,
    KNRouteThemeStateObserver, AnimationStopListener, RenderListener {

    var mapViewEventListener: KNMapViewEventListener? = null
    var mapView: KNBaseMapView? = null

    val logFileName: String

    var cameraListener: CameraMbrListener? = null

    var eventData: EventData? = null

    /**
     * Reset to an empty point each time a fling scroll starts.
     */
    var flingEventDestCoordinate: FloatPoint? = null

    var zoomRange: Pair<Float, Float>
    /**
     * When true, clampZoomToRange uses zoomRange even for views that would otherwise take their
     * limits from the level data.
     */
    var zoomRangeChanged: Boolean = false

    var cameraAnimator: CameraAnimator

    data class EventDataRoute(val route: KNRoute, val index: Int)

    internal fun setCameraForScroll(startPoint: FloatPoint, endPoint: FloatPoint) {
        // Map-space offset between two screen points
        fun move(renderer: MapRenderer, from: FloatPoint, to: FloatPoint): FloatPoint {
            val originPoint = FloatPoint(0f, 0f)
            renderer.unprojectPoint(from.x, from.y, originPoint, isCircular = true)
            // originPoint is reused as the output buffer, so its value is copied out here before
            // the second unprojection overwrites it.
            val prevDestPoint = FloatPoint(originPoint.x, originPoint.y)

            renderer.unprojectPoint(to.x, to.y, originPoint, isCircular = true)
            val destPoint = FloatPoint(originPoint.x, originPoint.y)
            return FloatPoint(destPoint.x - prevDestPoint.x, destPoint.y - prevDestPoint.y)
        }

        activeRenderer()?.let { renderer ->
            val scroll = move(renderer, startPoint, endPoint)
            // The offset is subtracted, so the camera moves opposite to the drag in map space. For
            // example, an offset of (3, -2) moves a center at (10, 10) to (7, 12). currentCamera
            // is changed in place, and moveToCamera then receives that same object.
            currentCamera.center.let {
                it.x -= scroll.x
                it.y -= scroll.y
            }

            onUpdateRenderer(120)

            moveToCamera(
                currentCamera,
                isAnimated = false,
                listener = null,
                fromGesture = true,
                forceUpdate = false
            )

            onDelayedRenderUpdate(240L)
        }
    }

    // Keeps the camera scale inside the zoom range that applies to the current map view
    fun clampZoomToRange(camera: CameraState) {
        KNSDK.mapManager?.mapInstance ?: return
        // The explicit zoomRange applies for a KNGlMapView, when custom scale is enabled, or after
        // the range was changed; in every other case the limits come from the level data.
        if ((mapView is KNGlMapView) || localDipUtils.isCustomScaleEnabled || zoomRangeChanged) {
            // For a KNGlMapView, an upper bound left at 5000 becomes 9999 and a lower bound left
            // at 0.1 becomes 0.16. Any other bound, or any other view, keeps the value as given.
            val maxZoom = if (zoomRange.second != 5000f) {
                zoomRange.second
            } else {
                if (mapView is KNGlMapView) {
                    9999f
                } else {
                    zoomRange.second
                }
            }

            val minZoom = if (zoomRange.first != 0.1f) {
                zoomRange.first
            } else {
                if (mapView is KNGlMapView) {
                    0.16f
                } else {
                    zoomRange.first
                }
            }

            val scale = camera.scale
            // Clamping example: with a range of 0.16 to 9999, a scale of 0.05 becomes 0.16 and
            // 12000 becomes 9999.
            camera.scale = if (scale <= maxZoom) {
                if (scale >= minZoom) scale else minZoom
            } else {
                maxZoom
            }
        } else {
            val levelData = MapSession.levelData
            val zoomRangeToApply =
                (if (levelData?.isLoaded() == false) 0.16f to 2000f else levelData?.let {
                    val minZoom = it.levels[it.levelCount - 1].minScale
                    val maxZoom = it.levels[0].maxScale
                    minZoom to maxZoom
                }) ?: (0.16f to 2000f)

            // The inner maxOf keeps 0.16 as a floor even when the level range allows less. For
            // example, with levels spanning 0.2 to 1500, a scale of 0.1 becomes 0.2.
            camera.scale = minOf(
                zoomRangeToApply.second,
                maxOf(zoomRangeToApply.first, maxOf(0.16f, camera.scale))
            )
        }
    }

    fun scheduleThemeUpdate() {
        // True only when all five states differ from READY; a null eventData or null states leaves
        // it false.
        val shouldUpdate = eventData?.states?.run {
            markerState != EventData.StateType.READY &&
                    userLocationState != EventData.StateType.READY &&
                    poiState != EventData.StateType.READY &&
                    routeState != EventData.StateType.READY &&
                    touchState != EventData.StateType.READY
        } ?: false
        if (shouldUpdate) {
            // onEventDataProcessed runs later on the main thread, not within this call.
            Handler(Looper.getMainLooper()).post {
                onEventDataProcessed()
            }
        }
    }

    fun getMapDrawMbr(callBack: (MBR) -> Unit) {
        onUpdateRenderer(480)
        // The listener that holds the callback replaces whatever cameraListener held before.
        val mbrCallback = CameraMbrListener(callBack, this)
        cameraListener = mbrCallback
    }

    internal fun setCameraForScale(
        detector: ScaleGestureDetector,
        scroll: FloatPoint,
        isAnimated: Boolean
    ) {
        // camera is the shared currentCamera object, so calculate changes it in place and the
        // later moveToCamera call receives the same instance.
        val camera = currentCamera

        fun calculate(): CameraState {
            val activeRenderer = activeRenderer()

            val rc = FloatPoint()
            activeRenderer?.unprojectPoint(detector.focusX, detector.focusY, rc)
            val g = rc

            // With panning on zoom, the center is shifted by the difference between where the
            // focus maps now and where it mapped before the gesture's scroll offset. This makes
            // the map follow the fingers as they move.
            if (mapView?.isPanningEnabledOnZoom == true) {
                val prevRc = FloatPoint()
                activeRenderer?.unprojectPoint(
                    detector.focusX - scroll.x,
                    detector.focusY - scroll.y,
                    prevRc
                )
                val prevG = prevRc
                camera.center = camera.center - (g - prevG)
            }

            // Move the center so that the focus point stays fixed while scaling
            val d = g - camera.center
            // For scaleFactor 1.25, f is 0.25, so the center moves a quarter of the way toward the
            // focus and a scale of 5 becomes 4.
            val f = detector.scaleFactor - 1f
            camera.center = camera.center + FloatPoint(f * d.x, f * d.y)
            camera.scale = camera.scale / detector.scaleFactor

            return camera
        }

        calculate()
        onUpdateRenderer(120)

        moveToCamera(
            currentCamera,
            isAnimated = isAnimated,
            target = null,
            fromGesture = true,
            forceUpdate = false
        )

        onDelayedRenderUpdate(240L)
    }

    internal fun setCameraForScroll(
        animTime: Long,
        frameRate: Float,
        prev: FloatPoint,
        densityScreen: FloatPoint,
        gestureListener: CameraScrollListener?,
        useNorthHeadingMode: Boolean
    ) {
        activeRenderer()?.let { mapRenderer ->
            mapRenderer.renderPending.set(false)
            mapRenderer.renderCount.set(0)
            cameraAnimator.stopAnimation()
            cameraAnimator.cameraInertiaListener = null
            cameraAnimator.cameraAnimationMoveListener = null
            cameraAnimator.isInertiaAnimating = false
            flingEventDestCoordinate = FloatPoint()
            // The launched job is kept in the renderer's scrollJob, replacing the reference to any
            // earlier job, and it runs on the computation dispatcher.
            mapRenderer.scrollJob =
                CoroutineScope(CoroutineDispatchers.computation()).launch(CoroutineName("setCameraForScroll")) {
                    animateScroll(
                        prev,
                        frameRate,
                        animTime,
                        mapRenderer,
                        gestureListener,
                        useNorthHeadingMode
                    )
                }
        }
    }

    private fun notifyCameraAnimationEnded(update: KNMapCameraUpdate?) {
        // The listener receives the view only when it is a KNMapView; any other view is passed as
        // null.
        mapViewEventListener?.onCameraAnimationEnded(mapView as? KNMapView, update)
    }

    private fun requestRenderUpdate() {
        onUpdateRenderer(960)
    }

    private fun notifyCameraAnimationChanging(update: KNMapCameraUpdate?) {
        mapViewEventListener?.onCameraAnimationChanging(mapView as? KNMapView, update)
    }
}
