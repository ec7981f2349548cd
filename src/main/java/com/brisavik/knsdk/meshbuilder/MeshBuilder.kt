/*
 * Builds a geometry (route) mesh from a mesh's data: its line (varint-packed zigzag deltas, as
 * MeshGeometryDecoder reads them) becomes one layer of points over the mesh bounds. scale and
 * bounds are those of the level data. For the renderer the line is also its one line layer: the
 * segments' end points as GL-ready x,y floats (drawn as GL_LINES), keyed by the mesh bounds.
 */
package com.brisavik.knsdk.meshbuilder

import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.core.MapFetcher
import com.brisavik.knsdk.mapobject.MapPointObject
import com.brisavik.knsdk.mesh.CachedMesh
import com.brisavik.knsdk.mesh.GeometryMesh
import com.brisavik.knsdk.mesh.MeshTile
import com.brisavik.knsdk.meshgeometry.MeshGeometryDecoder
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.layer.DbLayerData
import com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.GeometryLayerType
import java.nio.ByteBuffer
import java.nio.ByteOrder

class MeshBuilder(private val scale: Float, private val bounds: MBR) {
    /** secondary: built for the secondary store, which takes the same mesh. */
    fun build(secondary: Boolean, meshBounds: MBR?, data: ByteArray?, style: MapFetcher.LayerStyle?, isAuto: Boolean): CachedMesh {
        val mesh = CachedMesh(if (data != null) meshBounds else null)
        if (data == null || meshBounds == null || scale == 0f) return mesh
        val line = MeshGeometryDecoder.decodeCompressedLine(data, data.size, scale, IntPoint(bounds.centerX(), bounds.centerY()))
        val points = ArrayList<Any>()
        for (i in 0 until line.size / 2) {
            points.add(MapPointObject(FloatPoint(line[2 * i], line[2 * i + 1]), 0f))
        }
        mesh.layers.add(MapFetcher.MapFetchRequest(0, style ?: MapFetcher.LayerStyle(0), MeshTile(meshBounds).corners(), points, null))
        val segments = ByteBuffer.allocate(maxOf(line.size - 2, 0) * 8).order(ByteOrder.nativeOrder())
        for (i in 0 until line.size / 2 - 1) {
            segments.putFloat(line[2 * i]).putFloat(line[2 * i + 1]).putFloat(line[2 * i + 2]).putFloat(line[2 * i + 3])
        }
        val key = "geo_${meshBounds.min.x}_${meshBounds.min.y}_${meshBounds.max.x}_${meshBounds.max.y}"
        mesh.geometryLayers = listOf(DbLayerData(style?.id ?: 0, GeometryLayerType.LINE, listOf(DbLayerData.Part(segments.array(), key))))
        return mesh
    }

    /**
     * The mesh MapDataManager serves: outlined by meshBounds, with the decoded line as one line
     * layer (build's); without data it is only the outline (no layer).
     */
    fun buildMesh(secondary: Boolean, meshBounds: MBR, data: ByteArray?, style: MapFetcher.LayerStyle?): GeometryMesh {
        val mesh = GeometryMesh()
        mesh.points = MeshTile(meshBounds).corners()
        if (data != null) mesh.setLayers(build(secondary, meshBounds, data, style, false).geometryLayers)
        mesh.loaded = data != null
        return mesh
    }
}
