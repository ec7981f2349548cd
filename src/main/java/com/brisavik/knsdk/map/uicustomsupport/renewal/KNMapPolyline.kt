/*
 * A line through several points drawn on the map's ground layer (a route's guide line). position
 * holds the points in map coordinates and vertexBuffer their x,y pairs; moving the first or last
 * point rebuilds it. lastPositionWithBackUpUpdate's flag tells whether the new last point is the
 * line's own end (true) or a clipped one (false, see isClipped).
 */
package com.brisavik.knsdk.map.uicustomsupport.renewal

import android.graphics.Color
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.map.uicustomsupport.renewal.constants.KNMapGroundObjectConstants

class KNMapPolyline(
    position: List<FloatPoint>,
    var lineWidth: Float = 1f,
    lineColor: Int = Color.BLACK,
    zOrder: Int = 0,
) : KNMapGroundObjectConstants() {
    val position: ArrayList<FloatPoint> = ArrayList(position)
    var vertexBuffer: FloatArray = FloatArray(0)
        private set
    val innerLineColor: FloatArray = glColorOf(lineColor)
    /** How many pieces the line is split into when drawn at the current scale. */
    var splitScale: Int = 1
    var isClipped: Boolean = false
        private set

    init {
        innerId = System.identityHashCode(this)
        innerPriority = zOrder
        rebuild()
    }

    fun firstPositionUpdate(point: FloatPoint) {
        if (position.isEmpty()) position.add(point) else position[0] = point
        rebuild()
    }

    fun lastPositionWithBackUpUpdate(point: FloatPoint, isBackUp: Boolean) {
        if (position.isEmpty()) position.add(point) else position[position.size - 1] = point
        isClipped = !isBackUp
        rebuild()
    }

    private fun rebuild() {
        vertexBuffer = FloatArray(position.size * 2) { if (it % 2 == 0) position[it / 2].x else position[it / 2].y }
        renderUpdateCommand?.onUpdateRenderer(480)
    }
}
