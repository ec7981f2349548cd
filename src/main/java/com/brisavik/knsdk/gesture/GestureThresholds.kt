package com.brisavik.knsdk.gesture

/**
 * Limits for telling a two-finger tilt from a rotation (MapGestureHandler): movements below
 * touchSlop or above maxDelta (pixels per event) are ignored, sideways drift past distanceSlop
 * blocks a tilt, tilt only works at or below zoomLimit, and a rotation step counts up to
 * bearingLimit degrees and is applied times bearingScale. level 0 is the phone's default set.
 */
class GestureThresholds(val level: Int) {
    val touchSlop = 1f
    val distanceSlop = 100f
    val maxDelta = 100f
    val zoomLimit = 2000f
    val bearingLimit = 30f
    val bearingScale = 1f
}
