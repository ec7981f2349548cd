/*
 * One camera value (a coordinate axis, zoom, tilt or bearing) kept as its raw float bits in an
 * AtomicInteger, so the camera-sync thread reads the value a move has just written without a lock.
 */
package com.brisavik.knsdk.atomic

import java.util.concurrent.atomic.AtomicInteger

class KNMapScaleValue(initial: Float = 0f) {
    val bits = AtomicInteger(java.lang.Float.floatToIntBits(initial))
}
