/*
 * The layers of one map mesh: its id and data version, its outline (points, mbr) and the geometry
 * layers drawn from it. MapRenderer distributes the layers of each visible mesh into its draw
 * lists and, with the mesh outline debug flag, outlines the mesh and labels it "version_id".
 */
package com.brisavik.knsdk.layer

import android.graphics.RectF
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.maplayer.MapLayer

open class LayerData(
    var meshId: Int = -1,
    var meshVersion: Long = -1L,
    var points: List<FloatPoint> = emptyList(),
    var mbr: RectF? = null,
    var geometryLayers: List<MapLayer?> = emptyList(),
    var layerPriority: Int = 0,
) {
    fun layerId(): Int = meshId
}
