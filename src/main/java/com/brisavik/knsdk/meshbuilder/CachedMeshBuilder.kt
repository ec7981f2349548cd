/*
 * Builds a traffic mesh from a mesh's data: one byte per link, its traffic state, which becomes the
 * link's type; the bytes are kept as the mesh's extra data, and the states expire after
 * LIFETIME_MINUTES.
 */
package com.brisavik.knsdk.meshbuilder

import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.common.util.TrafficColorPicker
import com.brisavik.knsdk.mesh.TrafficMesh
import java.util.Calendar

class CachedMeshBuilder(private val bounds: MBR) {
    fun build(meshBounds: MBR?, data: ByteArray?, color: TrafficColorPicker?, style: Any?): TrafficMesh {
        val mesh = TrafficMesh(if (data != null) meshBounds else null)
        if (data == null) return mesh
        for (i in data.indices) {
            mesh.linkItems.add(TrafficMesh.LinkItem(data[i].toInt(), i, i + 1, 0, 0, i, i))
        }
        mesh.extraData = data
        mesh.expiresAt = Calendar.getInstance().apply { add(Calendar.MINUTE, LIFETIME_MINUTES) }
        return mesh
    }

    companion object {
        /** How long traffic states hold before the mesh asks to be refreshed. */
        const val LIFETIME_MINUTES = 5
    }
}
