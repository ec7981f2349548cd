/*
 * One map camera: the map point it looks at, its zoom (the view scale: the eye distance grows with
 * it), rotation and tilt in degrees, and the anchor on the screen that the point is shown at.
 * KNMapControlManager fills one for each move; MapRenderer keeps the camera of the frame and the
 * buffered target it syncs from (isSameAs, copyFrom).
 */
package com.brisavik.knsdk.core

import com.brisavik.knsdk.common.util.FloatPoint

class CameraState() {
    var position: FloatPoint = FloatPoint()
    var zoom: Float = 1.0f
    var rotation: Float = 0f
    var tilt: Float = 0f
    var distance: Float = 0f

    /** Heading the user marker keeps while the camera holds a fixed angle. */
    var fixedAngle: Float = 0f

    /** Screen point, as a share of the view (0.5, 0.5 = centre), that position is shown at. */
    var anchor: FloatPoint = FloatPoint(0.5f, 0.5f)
    var animating: Boolean = false

    /** Factor the tilt is drawn with (read back by the map view's getMapCameraPitchMultiply). */
    var pitchMultiply: Float = 0f

    constructor(other: CameraState) : this() {
        copyFrom(other)
    }

    /** Same view: position, zoom, rotation and tilt are equal. */
    fun isSameAs(other: CameraState): Boolean =
        position == other.position && zoom == other.zoom && rotation == other.rotation && tilt == other.tilt

    fun copyFrom(other: CameraState) {
        position = other.position.copy()
        zoom = other.zoom
        rotation = other.rotation
        tilt = other.tilt
        distance = other.distance
        fixedAngle = other.fixedAngle
        anchor = other.anchor.copy()
        animating = other.animating
    }
}
