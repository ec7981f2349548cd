/*
 * The base of the map's user geometry objects (lines, circles, rectangles, polygons). A subclass
 * builds coords (x,y pairs, shifted by offsetPoint) and points from position and its own shape and
 * calls applyObjectChange, which hands the built coords over as the object's vertices and marks it
 * changed for the renderer; mUpdateCount counts the updates.
 */
package com.brisavik.knsdk.map.uicustomsupport.base

import android.graphics.RectF
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import java.util.concurrent.atomic.AtomicInteger

abstract class KNGeometryObject(val style: KNGeometryStyleInfo) {
    var id: Int = 0
    var position: FloatPoint = FloatPoint(0f, 0f)
    var offsetPoint: Float = 0f
    var coords: FloatArray = FloatArray(0)
    val points: ArrayList<FloatPoint> = ArrayList()
    val mUpdateCount = AtomicInteger(0)
    var accumulatedDistances: FloatArray = FloatArray(0)
    var fillColorComponents: FloatArray = FloatArray(0)
    var triangulationBuffer: IntArray = IntArray(0)

    /** The vertices the renderer draws, and whether they changed since it last took them. */
    var vertices: FloatArray = FloatArray(0)
        private set
    var isChanged: Boolean = false

    val minOffsetComparator: Comparator<FloatPoint> = compareBy<FloatPoint> { it.x }.thenBy { it.y }
    val maxOffsetComparator: Comparator<FloatPoint> = compareBy<FloatPoint> { it.y }.thenBy { it.x }

    abstract fun updateInfo()

    open fun computeDistances() = Unit

    fun applyObjectChange() {
        vertices = coords.copyOf()
        isChanged = true
    }

    fun setVertexArrayWithIndices(vertexArray: FloatArray, indices: IntArray) {
        coords = vertexArray
        triangulationBuffer = indices
        applyObjectChange()
    }

    /** Without built points: the screen's box scaled about its origin. */
    open fun getMBR(scale: Float, screenSize: RectF): MBR =
        MBR(IntPoint((screenSize.left * scale).toInt(), (screenSize.top * scale).toInt()),
            IntPoint((screenSize.right * scale).toInt(), (screenSize.bottom * scale).toInt()))
}
