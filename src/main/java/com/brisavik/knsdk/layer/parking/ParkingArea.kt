/*
 * A parking area found in the view: its floor, its map bounds and its ground items and label
 * entries (shown and removed). MapRenderer keeps the areas of the selected floor that intersect
 * the view and releases the others.
 */
package com.brisavik.knsdk.layer.parking

import com.brisavik.knsdk.GroundItem
import com.brisavik.knsdk.ParkingLayerEntry
import com.brisavik.knsdk.common.util.MBR

class ParkingArea(
    private val floor: Int,
    private val bounds: MBR?,
    val groundItems: List<GroundItem>? = null,
    val renderEntries: List<ParkingLayerEntry>? = null,
    val removeEntries: List<ParkingLayerEntry>? = null,
) {
    fun floor(): Int = floor

    fun bounds(): MBR? = bounds
}
