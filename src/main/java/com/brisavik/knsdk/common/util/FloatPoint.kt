package com.brisavik.knsdk.common.util

import com.brisavik.knsdk.actor.PointPropertiesListener

/** A point; a listener set on it hears each later change of x or y made in place. */
data class FloatPoint(private var px: Float = 0f, private var py: Float = 0f) {
    private var listener: PointPropertiesListener<Float>? = null

    var x: Float
        get() = px
        set(value) {
            px = value
            listener?.updateX(value)
        }
    var y: Float
        get() = py
        set(value) {
            py = value
            listener?.updateY(value)
        }

    fun setPointPropertiesListener(listener: PointPropertiesListener<Float>?) {
        this.listener = listener
    }

    operator fun plus(other: FloatPoint): FloatPoint = FloatPoint(x + other.x, y + other.y)

    operator fun minus(other: FloatPoint): FloatPoint = FloatPoint(x - other.x, y - other.y)

    operator fun div(divisor: Float): FloatPoint = FloatPoint(x / divisor, y / divisor)

    fun length(): Float = kotlin.math.sqrt(x * x + y * y)

    /** A point at (0, 0) marks a break in a line's point list. */
    val isZeroPoint: Boolean
        get() = x == 0f && y == 0f
}
