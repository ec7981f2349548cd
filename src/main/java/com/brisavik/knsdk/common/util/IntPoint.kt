package com.brisavik.knsdk.common.util

import com.brisavik.knsdk.actor.PointPropertiesListener

/** An integer point; a listener set on it hears each later change of x or y made in place. */
data class IntPoint(private var px: Int = 0, private var py: Int = 0) {
    constructor(point: FloatPoint) : this(point.x.toInt(), point.y.toInt())

    private var listener: PointPropertiesListener<Int>? = null

    var x: Int
        get() = px
        set(value) {
            px = value
            listener?.updateX(value)
        }
    var y: Int
        get() = py
        set(value) {
            py = value
            listener?.updateY(value)
        }

    @JvmName("assignX")
    fun setX(x: Int) { this.x = x }

    @JvmName("assignY")
    fun setY(y: Int) { this.y = y }

    fun setPointPropertiesListener(listener: PointPropertiesListener<Int>?) {
        this.listener = listener
    }

    fun toFloatPoint(): FloatPoint = FloatPoint(px.toFloat(), py.toFloat())
}
