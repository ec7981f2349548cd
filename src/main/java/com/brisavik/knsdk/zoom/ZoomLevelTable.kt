/*
 * The zoom levels of the map: the largest camera zoom of each level, in level order.
 */
package com.brisavik.knsdk.zoom

class ZoomLevelTable(private val maxZooms: List<Float>) {
    /** Level whose range holds zoom; -1 beyond the last level. */
    fun levelFor(zoom: Float): Int = maxZooms.indexOfFirst { zoom <= it }
}
