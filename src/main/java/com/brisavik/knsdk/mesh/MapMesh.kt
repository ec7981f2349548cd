/*
 * One map mesh as MapDataManager serves it to the renderer: the layers of one grid cell (a
 * LayerData), its outline, and the cell index it was last drawn for. A mesh counts as loaded once
 * its data has been decoded into it.
 */
package com.brisavik.knsdk.mesh

import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.layer.LayerData
import com.brisavik.knsdk.maplayer.MapLayer

open class MapMesh : LayerData() {
    var loaded: Boolean = false
    var cellIndex: Int = -1

    fun isLoaded(): Boolean = loaded

    /** The outline of the mesh (its corners), which the frame test checks. */
    fun boundary(): List<FloatPoint> = points

    fun setMeshIndex(index: Int) {
        cellIndex = index
    }

    fun setLayers(layers: List<MapLayer?>) {
        geometryLayers = layers
    }
}
