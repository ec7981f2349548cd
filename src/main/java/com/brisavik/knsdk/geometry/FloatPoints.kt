package com.brisavik.knsdk.geometry

import com.brisavik.knsdk.common.util.FloatPoint

/** Makes the route layer's anchor and target points: each a new point at (0, 0). */
object FloatPoints {
    @JvmStatic
    fun create(): FloatPoint = FloatPoint(0f, 0f)
}
