/*
 * One label layer of a parking area, shown on the floors of its level range; the parking label
 * solver places its labels, and MapRenderer sorts the entries by priority.
 */
package com.brisavik.knsdk

import com.brisavik.knsdk.styleinfo.BoundsInfo

class ParkingLayerEntry(
    var levelRange: BoundsInfo? = null,
    var priority: Int = 0,
) : Comparable<ParkingLayerEntry> {
    var hidden: Boolean = false
    var styleCode: Int = -1

    /** The lot's labels in each map language. */
    var objectMap: Map<KNLanguageType, List<Any>>? = null

    override fun compareTo(other: ParkingLayerEntry): Int = priority.compareTo(other.priority)
}
