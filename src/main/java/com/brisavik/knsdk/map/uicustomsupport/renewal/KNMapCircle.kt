/*
 * A circle drawn on the map's ground layer around center (map coordinates), as a ring of
 * SEGMENTS points in vertexBuffer, a triangle fan over the ring for the fill (indexBuffer) and the
 * ring for the outline (lineIndexBuffer). Colours are kept as GL [r, g, b, a].
 */
package com.brisavik.knsdk.map.uicustomsupport.renewal

import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.map.uicustomsupport.renewal.constants.KNMapGroundObjectConstants
import kotlin.math.cos
import kotlin.math.sin

class KNMapCircle(
    val center: FloatPoint,
    val radius: Float = 5f,
    var strokeWidth: Float = 1f,
    strokeColor: Int = 0,
    strokeAlpha: Float = 1f,
    fillColor: Int = 0,
    zOrder: Int = 0,
) : KNMapGroundObjectConstants() {
    val vertexBuffer: FloatArray = FloatArray(SEGMENTS * 2) { i ->
        val angle = 2 * Math.PI * (i / 2) / SEGMENTS
        if (i % 2 == 0) center.x + radius * cos(angle).toFloat() else center.y + radius * sin(angle).toFloat()
    }
    val indexBuffer: IntArray = IntArray((SEGMENTS - 2) * 3) { i -> if (i % 3 == 0) 0 else i / 3 + i % 3 }
    val lineIndexBuffer: IntArray = IntArray(SEGMENTS) { it }
    val innerFillColor: FloatArray? = glColorOf(fillColor)
    val innerLineColor: FloatArray = glColorOf(strokeColor, strokeAlpha)

    init {
        innerId = System.identityHashCode(this)
        innerPriority = zOrder
    }

    companion object {
        const val SEGMENTS = 36
    }
}
