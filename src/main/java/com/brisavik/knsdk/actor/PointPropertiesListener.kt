package com.brisavik.knsdk.actor

/** Hears each change of one axis of a point (IntPoint, FloatPoint) made in place. */
interface PointPropertiesListener<in T> {
    fun updateX(x: T)
    fun updateY(y: T)
}
