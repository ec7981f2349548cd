package com.brisavik.knsdk.common.util

data class FloatPoint(var x: Float = 0f, var y: Float = 0f) {
    operator fun plus(other: FloatPoint): FloatPoint = FloatPoint(x + other.x, y + other.y)

    operator fun minus(other: FloatPoint): FloatPoint = FloatPoint(x - other.x, y - other.y)
}
