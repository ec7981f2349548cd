/*
 * The extended drawing bounds of a map renderer: half the size of the area drawn around the
 * camera, its four corners as x/y pairs, and the listener asked for a redraw when they grow
 * (MapRenderer.onSurfaceChanged). current is the corner buffer made from them, dropped on reset.
 */
package com.brisavik.knsdk.core

import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.gesture.RenderListener
import java.nio.FloatBuffer

class RenderState {
    var initialized: Boolean = false
    val halfSize: FloatPoint = FloatPoint()
    val corners: FloatArray = FloatArray(8)
    var listener: RenderListener? = null
    var current: FloatBuffer? = null

    /** The screen mask over the map (setScreenMask): shown or not, its RGBA colour, and its blink interval and countdown (-1: steady). */
    var visible: Boolean = false
    var color: FloatArray = floatArrayOf(0f, 0f, 0f, 0f)
    var repeatInterval: Float = -1f
    var repeatTimer: Float = -1f
}
