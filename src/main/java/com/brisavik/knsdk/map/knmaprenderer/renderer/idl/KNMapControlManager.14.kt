/*
 * Holds a map camera's coordinate, zoom, tilt, bearing and anchor, and keeps them in step with an
 * attached map view. It also stores each value as a float bit pattern in scale-value holders.
 * applyCamera writes a requested camera into both the bit holders and the plain fields and, when
 * animated, posts a completion callback to the main thread. syncCamera copies a target camera into
 * the fields and the view, skipping out-of-range values. Nested event-data classes carry marker,
 * user-location, POI, route-line and touch details with value equality, and companion helpers
 * clamp coordinates to level bounds and forward camera animations and cancel notices.
 */
package com.brisavik.knsdk.map.knmaprenderer.renderer.idl

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.atomic.KNMapScaleValue
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.core.CameraState
import com.brisavik.knsdk.gesture.RenderListener
import com.brisavik.knsdk.map.knmaprenderer.objects.KNMapCameraUpdate
import com.brisavik.knsdk.map.knmapview.KNBaseMapView
import com.brisavik.knsdk.map.knmapview.KNMapView
import com.brisavik.knsdk.map.knmapview.TouchType
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewApi
import com.brisavik.knsdk.map.knmapview.idl.KNMapViewEventListener
import com.brisavik.knsdk.map.knmapview.idl.KNRouteThemeStateObserver
import com.brisavik.knsdk.map.knmapview.idl.OnKNMoveCameraListener
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapMarker
import com.brisavik.knsdk.map.uicustomsupport.renewal.KNMapUserLocation
import com.brisavik.knsdk.maprender.AnimationCamera
import com.brisavik.knsdk.maprender.AnimationStopListener
import com.brisavik.knsdk.maprender.BackUpData
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import java.lang.Float.floatToIntBits

/**
 * Implements the map view API and several observer interfaces, so one instance receives
 * camera-animation, route-theme, animation-stop and render callbacks as well as serving view
 * calls.
 */
class KNMapControlManager(
    context: Context,
    renderer: MapRenderer,
    width: Float,
    height: Float,
    isSubView: Boolean = false,
) : KNMapViewApi, KNCameraUpdateAnimationObserver, KNRouteThemeStateObserver, AnimationStopListener, RenderListener {
    /**
     * May be null: every write to the view goes through safe calls, so with no view attached
     * syncCamera and applyCamera update only this manager's own fields.
     */
    var mapView: KNBaseMapView? = null
    /**
     * Both this and eventDispatcher are lateinit and must be assigned before use; updateThemeState
     * reads eventDispatcher and throws UninitializedPropertyAccessException if it was never set.
     */
    lateinit var moveCameraListener: MoveCameraListener
    lateinit var eventDispatcher: EventDispatcher
    var mapViewEventListener: KNMapViewEventListener? = null

    /**
     * applyCamera sets this to true whenever it gets a non-null target camera; no code in this
     * class sets it back to false.
     */
    var isCameraMoving = false

    /**
     * The bit holders keep each camera float as its raw IEEE-754 int pattern from floatToIntBits,
     * for example 1.0f is stored as 0x3F800000; applyCamera throws if any of them is still
     * uninitialized.
     */
    lateinit var coordinateXBits: KNMapScaleValue
    lateinit var coordinateYBits: KNMapScaleValue
    /**
     * syncCamera updates x and y separately, so one axis of the anchor can change while the other
     * stays put.
     */
    lateinit var anchor: FloatPoint

    lateinit var bearingBits: KNMapScaleValue
    lateinit var tiltBits: KNMapScaleValue
    lateinit var zoomBits: KNMapScaleValue

    /**
     * Copies each camera component from targetCamera into this manager and the attached view. A
     * component is written when the local value differs from the target or the view differs from
     * the local value, and only if the target passes that component's range check. For example, a
     * target zoom of 0 leaves both zoom values unchanged.
     */
    fun syncCamera(targetCamera: CameraState, newAnchor: FloatPoint) {
        // With no view attached, the safe call yields null, which never equals a float, so the
        // branch is entered and only the local field is written.
        if (coordinate.x != targetCamera.coordinate.x
            || mapView?.coordinate?.x != coordinate.x
        ) {
            // Coordinates of zero or below are treated as not set and ignored, so an x of 0f never
            // reaches the fields.
            if (targetCamera.coordinate.x > 0) {
                coordinate.x = targetCamera.coordinate.x
                mapView?.coordinate?.x = coordinate.x
            }
        }
        if (coordinate.y != targetCamera.coordinate.y
            || mapView?.coordinate?.y != coordinate.y
        ) {
            if (targetCamera.coordinate.y > 0) {
                coordinate.y = targetCamera.coordinate.y
                mapView?.coordinate?.y = coordinate.y
            }
        }
        // Bearing has no range check, so zero and negative angles are copied as they are.
        if (bearing != targetCamera.bearing
            || mapView?.bearing != bearing
        ) {
            bearing = targetCamera.bearing
            mapView?.bearing = bearing
        }
        if (tilt != targetCamera.tilt
            || mapView?.tilt != tilt
        ) {
            // Tilt accepts zero, while zoom below needs a strictly positive value.
            if (targetCamera.tilt >= 0) {
                tilt = targetCamera.tilt
                mapView?.tilt = tilt
            }
        }
        if (zoom != targetCamera.zoom
            || mapView?.zoom != zoom
        ) {
            if (targetCamera.zoom > 0) {
                zoom = targetCamera.zoom
                mapView?.zoom = zoom
            }
        }
        // An anchor component of -1f means leave that axis as it is; any other value, including
        // 0f, is applied.
        if (newAnchor.x != -1f &&
            (anchor.x != newAnchor.x
                    || mapView?.anchor?.x != anchor.x)
        ) {
            anchor.x = newAnchor.x
            mapView?.anchor?.x = anchor.x
        }
        if (newAnchor.y != -1f &&
            (anchor.y != newAnchor.y
                    || mapView?.anchor?.y != anchor.y)
        ) {
            anchor.y = newAnchor.y
            mapView?.anchor?.y = anchor.y
        }
    }

    /**
     * Builds one line per frame of the calling thread's stack in the form "class: method : line",
     * including the frames of this method and of getStackTrace itself.
     */
    fun getStackTraceText(): String {
        val s = StringBuilder()
        Thread.currentThread().stackTrace.forEach {
            s.append("${it.className}: ${it.methodName} : ${it.lineNumber}")
            s.append("\n")
        }
        return s.toString()
    }

    /**
     * Applies a requested camera at once. Nothing happens for a null targetCamera, not even the
     * isCameraMoving flag or the callback. Otherwise it stores the bit patterns first, then the
     * plain fields, and when withAnim is true it queues onCameraUpdateApplied on the main looper,
     * so the callback runs after this call returns rather than inside it.
     */
    fun applyCamera(
        targetCamera: CameraState?,
        targetOption: KNMapCameraUpdate?,
        withAnim: Boolean
    ) {
        targetCamera?.let {
            isCameraMoving = true

            // The same values are written both as int bits here and as floats below, so readers of
            // either form see the requested camera after this block.
            coordinateXBits.bits.set(floatToIntBits(targetCamera.coordinate.x))
            coordinateYBits.bits.set(floatToIntBits(targetCamera.coordinate.y))
            zoomBits.bits.set(floatToIntBits(targetCamera.zoom))
            tiltBits.bits.set(floatToIntBits(targetCamera.tilt))
            bearingBits.bits.set(floatToIntBits(targetCamera.bearing))

            coordinate = targetCamera.coordinate
            zoom = targetCamera.zoom
            tilt = targetCamera.tilt
            bearing = targetCamera.bearing

            // Posting through a new main-looper Handler delivers the callback on the main thread
            // even when applyCamera is called from another thread.
            if (withAnim) {
                Handler(Looper.getMainLooper()).post {
                    onCameraUpdateApplied(targetOption)
                }
            }
        }
    }

    var backUpdata: BackUpData?
        get() = null
        set(value) {}

    /**
     * Groups at most one pending event of each kind together with a per-kind state flag.
     */
    class EventData {
        var marker: EventDataClickInfo? = null
        var userLocation: EventDataUserLocation? = null
        var poi: EventDataPoi? = null
        var route: EventDataRoute? = null
        var touch: EventDataTouch? = null

        /**
         * The states object is created once and never replaced; reset changes its fields in place.
         */
        val states = EventDataStates()

        /**
         * Clears every event slot to null and every state flag to NONE, so after reset an instance
         * equals any other fresh EventData.
         */
        fun reset() {
            marker = null
            userLocation = null
            poi = null
            route = null
            touch = null

            states.run {
                markerState = StateType.NONE
                userLocationState = StateType.NONE
                poiState = StateType.NONE
                routeState = StateType.NONE
                touchState = StateType.NONE
            }
        }

        /**
         * Equality compares only the five event slots; the states flags are not part of it, so two
         * instances with the same events and different states are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is EventData) return false

            if (marker != other.marker) return false
            if (userLocation != other.userLocation) return false
            if (poi != other.poi) return false
            if (route != other.route) return false
            if (touch != other.touch) return false

            return true
        }

        /**
         * Combines the slot hashes with multiplier 31 and 0 for null, so an instance with every
         * slot null hashes to 0.
         */
        override fun hashCode(): Int {
            var result = marker?.hashCode() ?: 0
            result = 31 * result + (userLocation?.hashCode() ?: 0)
            result = 31 * result + (poi?.hashCode() ?: 0)
            result = 31 * result + (route?.hashCode() ?: 0)
            result = 31 * result + (touch?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "EventData(marker=$marker, userLocation=$userLocation, poi=$poi, route=$route, touch=$touch)"
        }

        class EventDataStates {
            var markerState: StateType = StateType.NONE
            var userLocationState: StateType = StateType.NONE
            var poiState: StateType = StateType.NONE
            var routeState: StateType = StateType.NONE
            var touchState: StateType = StateType.NONE

            override fun toString(): String {
                return "markerState: $markerState, userLocationState: $userLocationState, poiState: $poiState, routeState: $routeState, touchState: $touchState"
            }
        }

        enum class StateType {
            NONE,
            READY,
            RECEIVING
        }
    }

    /**
     * A marker click event; callType takes part in equality and hashing, so the same marker
     * clicked with two call types gives two unequal events.
     */
    class EventDataClickInfo(val mapView: KNMapView?, val marker: KNMapMarker?, val callType: Int) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is EventDataClickInfo) return false

            if (mapView != other.mapView) return false
            if (marker != other.marker) return false
            if (callType != other.callType) return false

            return true
        }

        override fun hashCode(): Int {
            var result = mapView?.hashCode() ?: 0
            result = 31 * result + (marker?.hashCode() ?: 0)
            result = 31 * result + callType.hashCode()
            return result
        }

        override fun toString(): String {
            return "EventDataMarker(mapView=$mapView, marker=$marker, callType=$callType)"
        }
    }

    /**
     * A user-location click event, compared by its view and user-location object.
     */
    class EventDataUserLocation(val mapView: KNMapView?, val userLocation: KNMapUserLocation?) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is EventDataUserLocation) return false

            if (mapView != other.mapView) return false
            if (userLocation != other.userLocation) return false

            return true
        }

        override fun hashCode(): Int {
            var result = mapView?.hashCode() ?: 0
            result = 31 * result + (userLocation?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "EventDataUserLocation(mapView=$mapView, userLocation=$userLocation)"
        }
    }

    /**
     * A POI hit given by id, optional name array and map coordinate; toString prints the names
     * through contentToString so they read as text.
     */
    class EventDataPoi(val poiId: Long, val poiName: Array<String>?, val coordinate: FloatPoint) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is EventDataPoi) return false

            if (poiId != other.poiId) return false
            if (poiName != other.poiName) return false
            if (coordinate != other.coordinate) return false

            return true
        }

        override fun hashCode(): Int {
            var result = poiId.hashCode()
            result = 31 * result + (poiName?.contentHashCode() ?: 0)
            result = 31 * result + coordinate.hashCode()
            return result
        }

        override fun toString(): String {
            return "EventDataPOI(poiId=$poiId, poiName=${poiName?.contentToString()}, coordinate=$coordinate)"
        }
    }

    /**
     * A route-line hit; the route is never null, and index takes part in equality and hashing.
     */
    class EventDataRoute(val route: KNRoute, val index: Int) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is EventDataRoute) return false

            if (route != other.route) return false
            if (index != other.index) return false

            return true
        }

        override fun hashCode(): Int {
            var result = route.hashCode()
            result = 31 * result + index.hashCode()
            return result
        }

        override fun toString(): String {
            return "EventDataRoute(route=$route, index=$index)"
        }
    }

    /**
     * A plain touch event carrying both the screen point and the map coordinate it maps to, plus
     * the touch type.
     */
    class EventDataTouch(val mapView: KNMapView?, val screenPoint: IntPoint, val coordinate: FloatPoint, val touchType: TouchType) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is EventDataTouch) return false

            if (mapView != other.mapView) return false
            if (screenPoint != other.screenPoint) return false
            if (coordinate != other.coordinate) return false
            if (touchType != other.touchType) return false

            return true
        }

        override fun hashCode(): Int {
            var result = mapView?.hashCode() ?: 0
            result = 31 * result + screenPoint.hashCode()
            result = 31 * result + coordinate.hashCode()
            result = 31 * result + touchType.hashCode()
            return result
        }

        override fun toString(): String {
            return "EventDataTouch(mapView=$mapView, screenPoint=$screenPoint, coordinate=$coordinate, touchType=$touchType)"
        }
    }

    /**
     * The codes follow declaration order from 0 to 4.
     */
    enum class EventTargetType(code: Int) {
        MARKER(0),
        USER_LOCATION(1),
        POI(2),
        ROUTE_LINE(3),
        NORMAL_TOUCH(4)
    }

    companion object {
        /**
         * Passes all of its arguments unchanged and in the same order to applyCameraMove on the
         * receiving manager.
         */
        private fun KNMapControlManager.runCameraAnimation(
            targetCameraState: CameraState,
            targetCenter: FloatPoint,
            applyCamera: AnimationCamera,
            andAddToSession: Boolean,
            useReservation: Boolean,
            isRestoreMode: Boolean,
            cameraDuration: Long,
            jobState: BooleanArray,
            cancelListener: OnKNMoveCameraListener?,
            finishListener: OnKNMoveCameraListener?,
            sequenceStop: Boolean,
            isSingleAnimation: Boolean,
            targetOption: KNMapCameraUpdate?,
            auto: Int
        ) {
            applyCameraMove(targetCameraState, targetCenter, applyCamera,
                andAddToSession,
                useReservation,
                isRestoreMode,
                cameraDuration,
                jobState,
                cancelListener,
                finishListener,
                sequenceStop,
                isSingleAnimation,
                targetOption, auto)
        }

        // Keeps the requested coordinate inside the bounds of the loaded level data.
        @JvmStatic
        fun clampCoordinate(requestCameraState: CameraState) {
            // Clamping runs only when the SDK's map manager and its map surface exist; otherwise
            // the request is left as it is.
            KNSDK.mapManager?.mapSurface?.let {
                requestCameraState.coordinate.apply {
                    // Raises x to the level's minimum and then lowers it to the maximum; with
                    // bounds 100 to 200, an x of 250 becomes 200 and an x of 50 becomes 100. When
                    // level data is missing, both limits fall back to the same constant, so x is
                    // set to that constant.
                    x = minOf(maxOf(x, MapSession.levelData?.bounds?.min?.x?.toFloat() ?: 400000f), MapSession.levelData?.bounds?.max?.x?.toFloat() ?: 400000f)
                    y = minOf(maxOf(y, MapSession.levelData?.bounds?.min?.y?.toFloat() ?: 400000f), MapSession.levelData?.bounds?.max?.y?.toFloat() ?: 400000f)
                }
            }
        }

        /**
         * Only flushes the dispatcher's pending touch, which needs eventDispatcher to be
         * initialized first.
         */
        private fun KNMapControlManager.updateThemeState() {
            eventDispatcher.dispatchPendingTouch()
        }

        /**
         * The safe cast passes null to the listener when the attached view is not a KNMapView, and
         * no notice is sent when no listener is set.
         */
        private fun KNMapControlManager.notifyCameraAnimationCanceled(targetOption: KNMapCameraUpdate?) {
            mapViewEventListener?.onCameraAnimationCanceled(mapView as? KNMapView, targetOption)
        }
    }
}
