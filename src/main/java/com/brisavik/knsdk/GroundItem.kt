/*
 * One ground layer of a parking area (area polygons, lines, ground symbols), shown on the floors
 * of its level range. MapRenderer sorts them by priority and keeps the parking area polygons last.
 */
package com.brisavik.knsdk

import com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.GeometryLayerType
import com.brisavik.knsdk.layer.DbLayerData
import com.brisavik.knsdk.styleinfo.BoundsInfo

class GroundItem(
    var layerType: GeometryLayerType = GeometryLayerType.UNKNOWN,
    var levelRange: BoundsInfo? = null,
    var priority: Int = 0,
) : Comparable<GroundItem> {
    /** GL-ready parts of a line, polygon or parking area item, and the map objects of the others. */
    var geometryParts: List<DbLayerData.Part>? = null
    var objects: List<Any>? = null

    override fun compareTo(other: GroundItem): Int = priority.compareTo(other.priority)
}
