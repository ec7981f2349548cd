/*
 * A polygon drawn on the map's ground layer. position is its outline in map coordinates; it is
 * turned into vertexBuffer (x,y pairs), triangle indices for the fill (indexBuffer) and the
 * outline's indices (lineIndexBuffer). Colours are kept as GL [r, g, b, a]; a fill colour of 0 is
 * transparent, so only the outline shows.
 */
package com.brisavik.knsdk.map.uicustomsupport.renewal

import android.graphics.Color
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.map.uicustomsupport.renewal.constants.KNMapGroundObjectConstants
import com.brisavik.knsdk.map.uicustomsupport.utils.KNPolyTriangulation
import com.brisavik.knsdk.map.uicustomsupport.utils.KNPolygonForTriangulation
import com.brisavik.knsdk.map.uicustomsupport.utils.KNPolygonSpecifiedArea

class KNMapPolygon(
    position: List<FloatPoint>,
    fillColor: Int = 0,
    strokeColor: Int = Color.BLACK,
    var strokeWidth: Float = 1f,
    zOrder: Int = 0,
) : KNMapGroundObjectConstants() {
    val position: ArrayList<FloatPoint> = ArrayList(position)
    var vertexBuffer: FloatArray = FloatArray(0)
    var indexBuffer: IntArray = IntArray(0)
    var lineIndexBuffer: IntArray = IntArray(0)
    val innerFillColor: FloatArray? = glColorOf(fillColor)
    val innerLineColor: FloatArray = glColorOf(strokeColor)

    init {
        innerId = System.identityHashCode(this)
        innerPriority = zOrder
        vertexBuffer = FloatArray(this.position.size * 2) { if (it % 2 == 0) this.position[it / 2].x else this.position[it / 2].y }
        lineIndexBuffer = IntArray(this.position.size) { it }
        val area = KNPolygonSpecifiedArea()
        if (KNPolyTriangulation.triangulateECSingle(KNPolygonForTriangulation(this.position), area)) {
            indexBuffer = area.indecies
        }
    }
}

/** An ARGB colour as GL [r, g, b, a] from 0 to 1. */
internal fun glColorOf(color: Int, alpha: Float = Color.alpha(color) / 255f): FloatArray =
    floatArrayOf(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, alpha)
