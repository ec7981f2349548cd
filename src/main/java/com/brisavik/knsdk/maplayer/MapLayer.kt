/*
 * One drawable layer of a map mesh: a geometry layer (lines, polygons, buildings, ground symbols) or
 * a text layer. MapRenderer picks its style (bounds) by type or styleKey for the current level,
 * marks it visible or flagged, and hands it to the draw lists and the label solvers, which sort
 * layers by priority.
 */
package com.brisavik.knsdk.maplayer

import com.brisavik.knsdk.DbSyncCallback
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.GeometryLayerType
import com.brisavik.knsdk.styleinfo.BoundsInfo

open class MapLayer(
    var layerType: GeometryLayerType = GeometryLayerType.UNKNOWN,
    private val type: Int = 0,
    private val points: List<FloatPoint> = emptyList(),
) : Comparable<MapLayer>, DbSyncCallback {
    var visible: Boolean = true
    var hidden: Boolean = false
    var priority: Int = 0

    /** Style picked for this layer at the current level; null drops the layer from the frame. */
    var bounds: BoundsInfo? = null

    /** Set on layers of the secondary (programB) style pass. */
    var flagged: Boolean = false

    /** Text style id of a text layer. */
    var styleKey: Int = 0

    /** 1 for layers drawn before all others of their pass. */
    var kind: Int = 0

    /** Style code the label solver resolved; negative skips the layer. */
    var styleCode: Int = -1

    /** Labels (MapText) of a text layer. */
    var objects: List<Any>? = null

    fun getType(): Int = type

    override fun getGeometryType(): GeometryLayerType = layerType

    override fun getPoints(): List<FloatPoint> = points

    override fun compareTo(other: MapLayer): Int = priority.compareTo(other.priority)
}
