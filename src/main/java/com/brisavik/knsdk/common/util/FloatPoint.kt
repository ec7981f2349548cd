package com.brisavik.knsdk.common.util

data class FloatPoint(var x: Float = 0f, var y: Float = 0f) {
    operator fun plus(other: FloatPoint): FloatPoint = FloatPoint(x + other.x, y + other.y)

    operator fun minus(other: FloatPoint): FloatPoint = FloatPoint(x - other.x, y - other.y)

    operator fun div(divisor: Float): FloatPoint = FloatPoint(x / divisor, y / divisor)

    /** A point at (0, 0) marks a break in a line's point list. */
    val isZeroPoint: Boolean
        get() = x == 0f && y == 0f
}
