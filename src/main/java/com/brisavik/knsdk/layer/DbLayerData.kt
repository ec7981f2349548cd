/*
 * One geometry layer of a map tile as the layer renderer draws it: its layer id and kind (line,
 * polygon, building ...), its style entry (the map layer's bounds), and its parts. Each part
 * holds GL-ready bytes: the vertices (x,y floats) and the 16-bit indices of its fill triangles,
 * its outline segments and, for buildings, its side walls, each with the key its GL buffer is
 * cached under.
 */
package com.brisavik.knsdk.layer

import com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.GeometryLayerType
import com.brisavik.knsdk.maplayer.MapLayer

class DbLayerData(
    val layerId: Int,
    layerType: GeometryLayerType,
    val parts: List<Part>?,
) : MapLayer(layerType) {
    /** 1: the fill colour is the renderer's background colour, not the style's. */
    var styleKind: Int = 0

    /** With styleKind 1 (or layer 1): a negative index picks the resting/moving colour pair. */
    var colorIndex: Int = -1

    /** Polygon layers whose outline is drawn as a border over the fill. */
    var hasBorder: Boolean = false

    class Part(
        val vertexBytes: ByteArray?,
        val vertexKey: String,
        val indexBytes: ByteArray? = null,
        val indexKey: String = "${vertexKey}_i",
        val outlineIndexBytes: ByteArray? = null,
        val outlineIndexKey: String = "${vertexKey}_o",
        val strokeIndexBytes: ByteArray? = null,
        val strokeIndexKey: String = "${vertexKey}_s",
    )
}
