package com.brisavik.knsdk.map.knmapview

import android.content.Context
import android.util.AttributeSet

/**
 * The map view handed to listeners and driven by the two-finger gesture handler: a KNBaseMapView
 * with per-gesture switches (touchEnable, indexed by the *_GESTURE_ENABLE constants).
 */
open class KNMapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    KNBaseMapView(context, attrs) {

    val PITCH_GESTURE_ENABLE = 0
    val ROTATE_GESTURE_ENABLE = 1
    val touchEnable = booleanArrayOf(true, true)

    internal fun pitchToRadianInPos(radian: Float, isAnimated: Boolean) {
        knMapControlManager?.pitchToRadianInPos(radian, isAnimated)
    }

    internal fun rotateToCamera(pivotX: Float, pivotY: Float, degree: Float, isAnimated: Boolean) {
        knMapControlManager?.rotateToCamera(pivotX, pivotY, degree, isAnimated)
    }
}
