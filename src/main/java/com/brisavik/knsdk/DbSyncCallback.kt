/*
 * A map layer whose geometry came from the mesh database: its geometry kind and its outline points
 * in map coordinates. MapRenderer sorts layers into ground symbols, lines, polygons and buildings by
 * the kind and culls buildings by the points.
 */
package com.brisavik.knsdk

import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.GeometryLayerType

interface DbSyncCallback {
    fun getGeometryType(): GeometryLayerType

    fun getPoints(): List<FloatPoint>
}
