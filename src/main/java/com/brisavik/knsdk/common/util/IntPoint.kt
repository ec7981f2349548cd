package com.brisavik.knsdk.common.util

data class IntPoint(var x: Int = 0, var y: Int = 0) {
    constructor(point: FloatPoint) : this(point.x.toInt(), point.y.toInt())

    fun toFloatPoint(): FloatPoint = FloatPoint(x.toFloat(), y.toFloat())
}
