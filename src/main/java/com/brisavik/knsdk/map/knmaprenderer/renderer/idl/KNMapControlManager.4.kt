/*
 * Routes map-view API calls to whichever renderer is active, which is the map view's renderer if a
 * view is attached and otherwise the surface manager's. Camera moves are either applied at once or
 * queued onto the GL thread, and the last requested camera values and anchor are cached in fields.
 * Animated moves go through the shared cameraAnimator and, when they finish, may run a follow-up
 * fit through MapCameraFitter. The lateinit fields cameraAnimator and anchor must be assigned
 * before animateCamera or activatedCamera is called.
 */
package com.brisavik.knsdk.map.knmaprenderer.renderer.idl

import android.os.HandlerThread
import com.brisavik.knsdk.camera.MapCameraFitter
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.core.CameraState
import com.brisavik.knsdk.gesture.RenderListener
import com.brisavik.knsdk.label.CameraAnimator
import com.brisavik.knsdk.map.knmapview.KNBaseMapView
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.knmapview.idl.KNRouteThemeStateObserver
import com.brisavik.knsdk.map.knmapview.idl.OnKNMoveCameraListener
import com.brisavik.knsdk.map.knmaprenderer.MoveAnimationPoint
import com.brisavik.knsdk.map.knmaprenderer.objects.KNCarCanvas
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCameraUpdate
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapCircle
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapMarker
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolygon
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapPolyline
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapSegmentPolyline
import com.brisavik.knsdk.maprender.AnimationStopListener
import com.brisavik.knsdk.maprender.KNMapSurfaceManager
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute

class KNMapControlManager : KNMapViewApi, KNCameraUpdateAnimationObserver, KNRouteThemeStateObserver, AnimationStopListener, RenderListener {
    enum class TouchTarget(code: Int) {
        MARKER(0x0),
        USER_LOCATION(0x1),
        POI(0x2),
        ROUTE_LINE(0x3),
        NORMAL_TOUCH(0x4)
    }

    data class EventDataRoute(
        val route: KNRoute,
        val index: Int
    )

    private var callbackDelay: MbrCallback? = null
    lateinit var cameraAnimator: CameraAnimator
    lateinit var mapName: String
    lateinit var anchor: FloatPoint
    var mapView: KNBaseMapView? = null
    var surfaceManager: KNMapSurfaceManager? = null
    var renderUpdateThread: HandlerThread? = null
    private var renderUpdateHandler: RenderUpdateHandler? = null

    // Touch targets in the order they are checked
    private fun getPriority(): List<TouchTarget> {
        // The capacity equals the enum size, and each insert index equals the current size, so
        // every add is an append and the order is exactly as listed.
        val list = ArrayList<TouchTarget>(TouchTarget.values().size)
        list.add(0, TouchTarget.MARKER)
        list.add(1, TouchTarget.USER_LOCATION)
        list.add(2, TouchTarget.POI)
        list.add(3, TouchTarget.ROUTE_LINE)
        list.add(4, TouchTarget.NORMAL_TOUCH)
        return list
    }

    /**
     * Pending what-0 and what-1 messages are removed and the handler reference is dropped before
     * the looper quits, so later calls through the nullable handler do nothing.
     */
    private fun renderUpdateHandlerDestroy() {
        renderUpdateHandler?.removeMessages(0)
        renderUpdateHandler?.removeMessages(1)
        renderUpdateHandler = null
        renderUpdateThread?.quit()
        renderUpdateThread = null
    }

    /**
     * If no renderer exists, no move is applied, but the camera fields and anchor below are still
     * updated. When isForced is true and force is false, the move runs on the calling thread;
     * otherwise it is queued for the GL thread. If there is neither a view nor a surface-manager
     * GL thread, the queued move is silently dropped.
     */
    private fun activatedCamera(
        aCamera: CameraState,
        force: Boolean,
        syncFrametime: OnKNMoveCameraListener?,
        onComplete: OnKNMoveCameraListener?,
        duration: Long,
        scope: Boolean,
        isCamState: BooleanArray,
        flag: Boolean,
        animationPoint: MoveAnimationPoint?,
        isForced: Boolean,
        anchor: FloatPoint,
        fittingUpdate: KNMapCameraUpdate?,
        cameraUpdate: KNMapCameraUpdate?,
        cameraInit: Boolean,
        timeoutMs: Int
    ) {
        val knMapGLSurfaceRenderer: MapRenderer? = activeRenderer()
        if (knMapGLSurfaceRenderer != null) {
            if (isForced && !force) {
                applyCameraMove(
                    this, aCamera, anchor, knMapGLSurfaceRenderer, force, scope,
                    flag, duration, isCamState, syncFrametime, onComplete, isForced,
                    cameraInit, cameraUpdate, timeoutMs
                )
            } else {
                val view = mapView
                if (view == null) {
                    val manager = surfaceManager
                    if (manager != null) {
                        val runnable = Runnable {
                            applyCameraMove(
                                this, aCamera, anchor, knMapGLSurfaceRenderer, force, scope,
                                flag, duration, isCamState, syncFrametime, onComplete, isForced,
                                cameraInit, cameraUpdate, timeoutMs
                            )
                        }
                        // Queue the event on the GL thread and wake it up
                        val glThread = manager.glThread
                        if (glThread != null) {
                            // notifyAll must be called while holding the glThreadManager monitor,
                            // or Java throws IllegalMonitorStateException; it wakes the GL thread
                            // waiting on that monitor so it picks up the queued event.
                            synchronized(KNMapSurfaceManager.glThreadManager) {
                                glThread.eventQueue.add(runnable)
                                (KNMapSurfaceManager.glThreadManager as java.lang.Object).notifyAll()
                            }
                        }
                    }
                } else {
                    view.queueEvent {
                        applyCameraMove(
                            this, aCamera, anchor, knMapGLSurfaceRenderer, force, scope,
                            flag, duration, isCamState, syncFrametime, onComplete, isForced,
                            cameraInit, cameraUpdate, timeoutMs
                        )
                    }
                }
            }
        }

        // Negative components mean "leave unchanged": a camera with bearing -1 and tilt 30 updates
        // tilt only.
        if (aCamera.position.x >= 0.0f) coordinate.x = aCamera.position.x.toFloat()
        if (aCamera.position.y >= 0.0f) coordinate.y = aCamera.position.y.toFloat()
        if (aCamera.bearing >= 0.0f) bearing = aCamera.bearing
        if (zoom >= 0.0f) zoom = zoom
        if (aCamera.tilt >= 0.0f) tilt = aCamera.tilt

        // Only normalized anchors in [0, 1] are stored, so an x of 0.5 is kept and 1.2 is ignored;
        // each axis is checked separately.
        if (0.0f <= anchor.x && anchor.x <= 1.0f) this.anchor.x = anchor.x
        if (0.0f <= anchor.y && anchor.y <= 1.0f) this.anchor.y = anchor.y
    }

    /**
     * Like the other add methods, this does nothing when activeRenderer returns null; circles go
     * into circleIds and polygons into groupIndexMap.
     */
    override fun addCircle(circle: KNMapCircle) {
        activeRenderer()?.let { renderer ->
            renderer.addItem(circle, renderer.circleIds)
        }
    }

    override fun addMarker(marker: KNMapMarker) {
        activeRenderer()?.addMarker(marker)
    }

    override fun addMarkers(markers: MutableList<KNMapMarker>) {
        activeRenderer()?.addMarkers(markers)
    }

    override fun addPolygon(polygon: KNMapPolygon) {
        activeRenderer()?.let { renderer ->
            renderer.addItem(polygon, renderer.groupIndexMap)
        }
    }

    /**
     * Plain polylines and segment polylines are filed in the same groupCountMap.
     */
    override fun addPolyline(polyLine: KNMapPolyline) {
        activeRenderer()?.let { renderer ->
            renderer.addItem(polyLine, renderer.groupCountMap)
        }
    }

    override fun addSegmentPolyline(segmentPolyline: KNMapSegmentPolyline) {
        activeRenderer()?.let { renderer ->
            renderer.addItem(segmentPolyline, renderer.groupCountMap)
        }
    }

    override fun animateCamera(
        cameraUpdate: KNMapCameraUpdate,
        duration: Long,
        withUserLocation: Boolean,
        useNorthHeadingMode: Boolean
    ) {
        val camera = cameraUpdate.camera
        // This is true when the update carries a target or a rotation, and it is handed to the
        // animator as its jump flag.
        val canJump = cameraUpdate.camera.target != null || cameraUpdate.camera.rotation != null
        CameraAnimator.animate(
            cameraAnimator,
            cameraUpdate,
            null,
            withUserLocation,
            duration,
            null,
            object : CameraAnimator.AnimationCallback {
                // The 300 ms render refresh is scheduled even for a superseded animation. The
                // refit only runs if this update is still knAnimateCamera.pendingUpdate, so a
                // newer request wins.
                override fun onAnimationEnd() {
                    onDelayedRenderUpdate(300L)
                    if (cameraUpdate != knAnimateCamera.pendingUpdate) {
                        return
                    }
                    if (cameraUpdate.camera.target != null || cameraUpdate.camera.rotation != null) {
                        if (camera.target != null || camera.rotation != null) {
                            userLocation.fixAngle = useNorthHeadingMode
                        }
                        // The fitter gets a clone, so it can change its copy without touching the
                        // original update, which is passed separately as the final target.
                        MapCameraFitter(this@KNMapControlManager).fitCameraAnimated(
                            cameraUpdate.clone(),
                            duration,
                            true,
                            withUserLocation,
                            cameraUpdate,
                            true,
                            useNorthHeadingMode
                        )
                        // A longer delayed refresh is scheduled after the fitted animation has
                        // been started.
                        onDelayedRenderUpdate(1920L)
                    }
                }
            },
            useNorthHeadingMode,
            canJump,
            48
        ).start()
    }

    /**
     * This variant animates from a separate fitting update toward cameraUpdate with no end
     * callback and the jump flag off, so it never triggers another refit.
     */
    internal fun animateCameraImpl(
        fittingUpdate: KNMapCameraUpdate,
        cameraUpdate: KNMapCameraUpdate,
        duration: Long,
        withUserLocation: Boolean,
        useNorthHeadingMode: Boolean
    ) {
        fittingUpdate.camera
        CameraAnimator.animate(
            cameraAnimator,
            fittingUpdate,
            cameraUpdate,
            withUserLocation,
            duration,
            null,
            null,
            useNorthHeadingMode,
            false,
            368
        ).start()
    }

    /**
     * The view's renderer takes precedence. The surface manager is consulted only when mapView is
     * null, and the result is null when both are absent.
     */
    internal fun activeRenderer(): MapRenderer? {
        val view = mapView
        return if (view != null) view.renderer else surfaceManager?.renderer
    }

    fun addCanvasItem(item: KNCarCanvas) {
        // Locking carCanvasMap makes attaching the render command and inserting the item one step
        // for other code that locks the same map. Items are keyed by hashCode, so a second item
        // with an equal hash replaces the first.
        activeRenderer()?.let { renderer ->
            synchronized(renderer.carCanvasMap as Any) {
                item.renderUpdateCommand = renderer.renderUpdateCommand
                renderer.carCanvasMap.put(item.hashCode(), item)
            }
        }
        // The renderer update request is issued even when no renderer was active and nothing was
        // added.
        onUpdateRenderer(160)
    }
}
