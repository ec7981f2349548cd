/*
 * Builds a traffic mesh from a mesh's data: one byte per link, its traffic state, which becomes the
 * link's type; the bytes are kept as the mesh's extra data.
 */
package com.brisavik.knsdk.meshbuilder

import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.common.util.TrafficColorPicker
import com.brisavik.knsdk.mesh.TrafficMesh

class CachedMeshBuilder(private val bounds: MBR) {
    fun build(meshBounds: MBR?, data: ByteArray?, color: TrafficColorPicker?, style: Any?): TrafficMesh {
        val mesh = TrafficMesh(if (data != null) meshBounds else null)
        if (data == null) return mesh
        for (i in data.indices) {
            mesh.linkItems.add(TrafficMesh.LinkItem(data[i].toInt(), i, i + 1, 0, 0, i, i))
        }
        mesh.extraData = data
        return mesh
    }
}
