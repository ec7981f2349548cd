/*
 * A decoded map mesh of one tile as the caches hold it: the tile's bounds (null until data was
 * decoded), the id the query gave it, its level of detail and the display it was decoded for, and
 * the outline shapes drawn before its own. As the renderer's layer data, its points are the corners
 * of its bounds.
 */
package com.brisavik.knsdk.mesh

import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.layer.LayerData

open class MeshTile(bounds: MBR? = null) : LayerData() {
    var bounds: MBR? = bounds
        set(value) {
            field = value
            points = corners()
        }

    init {
        points = corners()
    }

    var lod: Int = 0
    var displayIndex: Int = -1
    var shapes: ArrayList<Any> = ArrayList()

    /** Set once the tile outline has been put in front of shapes. */
    var shapesPrepared: Boolean = false

    /** Decoded from data: only then does it have bounds. */
    open fun isValid(): Boolean = bounds != null

    /** The four corners of the bounds (min, then clockwise), none without bounds. */
    fun corners(): List<FloatPoint> {
        val box = bounds ?: return emptyList()
        return listOf(
            FloatPoint(box.min.x.toFloat(), box.min.y.toFloat()),
            FloatPoint(box.max.x.toFloat(), box.min.y.toFloat()),
            FloatPoint(box.max.x.toFloat(), box.max.y.toFloat()),
            FloatPoint(box.min.x.toFloat(), box.max.y.toFloat())
        )
    }
}
