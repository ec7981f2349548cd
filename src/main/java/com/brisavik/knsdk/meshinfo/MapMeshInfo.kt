/*
 * The grid of a mesh kind (geometry, text or traffic) from the map's poly.info: the map scale and
 * extent, and per zoom level the cell size and the column and row count. Mesh ids are
 * level id * 1000000 + rowCount * x + y.
 */
package com.brisavik.knsdk.meshinfo

import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR

class MapMeshInfo(
    val scale: Float,
    val mbr: MBR,
    val levels: List<Level>,
    val isAvailable: Boolean = levels.isNotEmpty(),
    val hasMeshes: Boolean = levels.isNotEmpty(),
) {
    class Level(val id: Int, val cellWidth: Int, val cellHeight: Int, val columnCount: Int, val rowCount: Int) {
        /** The server's code of cell (x, y), which its data path names. */
        fun meshCode(x: Int, y: Int): Int = id * 1000 + y * 10 + x
    }

    /** The map extent of cell (x, y) of level. */
    fun cellBounds(level: Level, x: Int, y: Int): MBR {
        val minX = mbr.min.x + level.cellWidth * x
        val minY = mbr.min.y + level.cellHeight * y
        return MBR(IntPoint(minX, minY), IntPoint(minX + level.cellWidth, minY + level.cellHeight))
    }
}
