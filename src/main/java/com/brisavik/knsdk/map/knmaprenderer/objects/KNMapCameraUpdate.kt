package com.brisavik.knsdk.map.knmaprenderer.objects

import android.graphics.RectF
import com.brisavik.knsdk.common.util.FloatPoint

/**
 * A camera change to move or animate to: a target, zoom, tilt, bearing and anchor, or a region to
 * fit (optionally into rect, a part of the view). A field left at its unset value (negative
 * target, anchor, zoom or tilt; bearing -999) keeps the current camera's value. Built through
 * Creator.targetTo(...).zoomTo(...).tiltTo(...).bearingTo(...).
 */
class KNMapCameraUpdate private constructor(val camera: Camera) : Cloneable {

    class Camera {
        var target = FloatPoint(-1f, -1f)
        var zoom = -1f
        var tilt = -1f
        var bearing = -999f
        var anchor = FloatPoint(-1f, -1f)
        var region: KNMapCoordinateRegion? = null
        var rect: RectF? = null
    }

    fun targetTo(target: FloatPoint) = apply { camera.target = FloatPoint(target.x, target.y) }
    fun zoomTo(zoom: Float) = apply { camera.zoom = zoom }
    fun tiltTo(tilt: Float) = apply { camera.tilt = tilt }
    fun bearingTo(bearing: Float) = apply { camera.bearing = bearing }

    public override fun clone(): KNMapCameraUpdate {
        val copy = Camera()
        copy.target = FloatPoint(camera.target.x, camera.target.y)
        copy.zoom = camera.zoom
        copy.tilt = camera.tilt
        copy.bearing = camera.bearing
        copy.anchor = FloatPoint(camera.anchor.x, camera.anchor.y)
        copy.region = camera.region
        copy.rect = camera.rect?.let { RectF(it) }
        return KNMapCameraUpdate(copy)
    }

    object Creator {
        fun targetTo(target: FloatPoint) = KNMapCameraUpdate(Camera()).targetTo(target)
    }
}
