/*
 * The road network's tile grid, read from the link server's network attribute file: its bounds and
 * cell size (KATEC metres) and its columns and rows (little-endian ints: min x, min y, max x, max y,
 * cell width, cell height, columns, rows). Tiles are numbered column-major: col * rows + row.
 * TileKeys names the link cache's entries; LinkKey the search's visited-link keys.
 */
package com.brisavik.knsdk.route

import com.brisavik.knsdk.actor.ByteReader
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR

class LinkGrid(aData: ByteArray) {
    private val reader = ByteReader(aData)
    val bounds = MBR(IntPoint(reader.readInt(), reader.readInt()), IntPoint(reader.readInt(), reader.readInt()))
    val cellWidth = reader.readInt()
    val cellHeight = reader.readInt()
    val columns = reader.readInt()
    val rows = reader.readInt()
}

object TileKeys {
    fun networkKey(tile: Int): String = "network_$tile"
    fun indoorKey(floor: Int): String = "indoor_$floor"
}

object LinkKey {
    fun of(linkId: Long): String = linkId.toString()
}
