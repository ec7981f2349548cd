/*
 * The user location marker of a map view: like KNMapMarker it keeps a renderer-side
 * KNMapCustomObject (markerObject) in step with its coordinate, angle, icon and priority and asks
 * renderUpdateCommand for a redraw. With fixAngle it stays on the map's position. A guide line runs
 * from it to a destination point when isVisibleGuideLine is set. Moves are animated by
 * UserLocationMoveAnimation, which runs until animating turns true (stopMarkerAnimation).
 */
package com.brisavik.knsdk.map.uicustomsupport.renewal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.R
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.gesture.RenderListener
import com.brisavik.knsdk.map.knmaprenderer.renderer.idl.KNMapControlManager
import com.brisavik.knsdk.map.knmapview.KNMapView
import com.brisavik.knsdk.map.uicustomsupport.idl.KNMapMarkerSeal
import com.brisavik.knsdk.map.uicustomsupport.renewal.constants.KNMapGroundObjectConstants
import com.brisavik.knsdk.maprender.MapRenderer

class KNMapUserLocation : KNMapMarkerSeal {
    /** Taps on the user location and the end of its move animation. */
    interface KNMapUserLocationEventListener {
        fun onSingleTapped(mapView: KNMapView?, userLocation: KNMapUserLocation) {}
        fun onDoubleTapped(mapView: KNMapView?, userLocation: KNMapUserLocation) {}
        fun onLongPressed(mapView: KNMapView?, userLocation: KNMapUserLocation) {}
        fun userLocationAnimationEnded(mapView: KNMapView?, userLocation: KNMapUserLocation) {}
    }

    /** The line from the user location (its first point) to the destination, split by splitScale; a ground object of the map. */
    class GuideLine(val position: ArrayList<FloatPoint>) : KNMapGroundObjectConstants() {
        var splitScale: Int = 1

        fun firstPositionUpdate(point: FloatPoint) {
            position[0] = point
        }
    }

    val id = System.identityHashCode(this)
    internal var renderUpdateCommand: RenderListener? = null
    var eventListener: KNMapUserLocationEventListener? = null
    var mapView: KNMapView? = null
        private set
    private var controlManager: KNMapControlManager? = null

    var useSingleTapped = true
    var useDoubleTapped = true
    var useLongPressed = true

    /** Move animations: whether they are used, their length, and the stop flag of the running one. */
    var isAnimate = true
    var animationDuring: Long = 500L
    @Volatile
    var animating = false

    var icon: Bitmap? = try {
        BitmapFactory.decodeResource(KNSDK.appContext.resources, R.drawable.marker_base_pin)
    } catch (e: Exception) {
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }
        set(value) {
            field = value
            markerObject?.setSwapImage(value)
            renderUpdateCommand?.onUpdateRenderer(480)
        }

    var coordinate = FloatPoint(0f, 0f)
        set(value) {
            field = value
            markerObject?.setPosition(value.x, value.y)
            markerObject?.setUpdateConvPosPvm(-1)
            if (isVisibleGuideLine) guideLine?.firstPositionUpdate(value)
            renderUpdateCommand?.onUpdateRenderer(480)
        }

    var angle: Float = 0f
        set(value) {
            field = value
            markerObject?.setAngle(value)
            renderUpdateCommand?.onUpdateRenderer(480)
        }

    var priority = 0
        set(value) {
            field = value.coerceIn(0, 0xFFFF)
            markerObject?.setPriority(field)
            renderUpdateCommand?.onUpdateRenderer(480)
        }

    var isVisible = true
        set(value) {
            field = value
            markerObject?.setVisible(value)
            renderUpdateCommand?.onUpdateRenderer(480)
        }

    /** Lying flat on the map rather than standing up to the tilted camera. */
    var isFlat = true
    var fixAngle = false
    val isFixAngle: Boolean
        get() = fixAngle

    var isVisibleGuideLine = true
        set(value) {
            field = value
            if (!value) guideLine = null
            renderUpdateCommand?.onUpdateRenderer(480)
        }
    var guideLine: GuideLine? = null
        private set

    internal val markerObject: KNMapCustomObject? = KNMapCustomObject(coordinate, FloatPoint(0.5f, 0.5f), priority, icon).apply {
        this.id = this@KNMapUserLocation.id
        objectType = KNMapCustomObject.ObjectType.COORDINATE_OVER_TYPE
    }

    fun setMapView(mapView: KNMapView?) {
        this.mapView = mapView
    }

    fun setControlManager(manager: KNMapControlManager) {
        controlManager = manager
    }

    @JvmName("applyFixAngle")
    fun setFixAngle(value: Boolean) {
        fixAngle = value
        renderUpdateCommand?.onUpdateRenderer(480)
    }

    fun appendAngle(degree: Float) {
        angle = (angle + degree) % 360f
    }

    /** The turn from [current] to [target] the short way round, in -180..180 degrees. */
    fun calculateAngle(target: Float, current: Float): Float {
        var delta = (target - current) % 360f
        if (delta > 180f) delta -= 360f
        if (delta < -180f) delta += 360f
        return delta
    }

    fun stopMarkerAnimation() {
        animating = true
    }

    fun setDestinationPoint(point: FloatPoint) {
        guideLine = if (isVisibleGuideLine) GuideLine(arrayListOf(coordinate, point)) else null
        renderUpdateCommand?.onUpdateRenderer(480)
    }

    /** The icon's corners on the map at [scale] (map units a pixel), for hit tests; null while hidden. */
    fun getLandingRect(scale: Float, renderer: MapRenderer): List<FloatPoint>? {
        val mbr = markerObject?.getMBR(scale, android.graphics.RectF()) ?: return null
        if (!isVisible) return null
        return listOf(
            FloatPoint(mbr.min.x.toFloat(), mbr.min.y.toFloat()), FloatPoint(mbr.max.x.toFloat(), mbr.min.y.toFloat()),
            FloatPoint(mbr.max.x.toFloat(), mbr.max.y.toFloat()), FloatPoint(mbr.min.x.toFloat(), mbr.max.y.toFloat()),
        )
    }

    /** Ordered by priority, as KNMapMarker is. */
    override fun compareTo(other: KNMapMarkerSeal): Int {
        val otherPriority = when (other) {
            is KNMapUserLocation -> other.priority
            is KNMapMarker -> other.priority
            else -> 0
        }
        return priority.compareTo(otherPriority)
    }
}
