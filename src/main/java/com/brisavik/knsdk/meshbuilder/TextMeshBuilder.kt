/*
 * Builds a text mesh from a mesh's data: each non-empty UTF-8 line is a map text placed at the
 * mesh's centre, all in one shown text layer.
 */
package com.brisavik.knsdk.meshbuilder

import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.mesh.MeshPayload
import com.brisavik.knsdk.meshlayer.TextMeshLayer
import com.brisavik.knsdk.overlays.MapText

class TextMeshBuilder(private val scale: Float, private val bounds: MBR) {
    fun build(meshBounds: MBR?, data: ByteArray?, style: Any?, isAuto: Boolean): MeshPayload {
        val mesh = MeshPayload(bounds = if (data != null) meshBounds else null)
        if (data == null || meshBounds == null) return mesh
        val texts = data.toString(Charsets.UTF_8).lines().filter { it.isNotEmpty() }.map { line ->
            MapText().apply {
                names = listOf(line)
                position = FloatPoint(meshBounds.centerX().toFloat(), meshBounds.centerY().toFloat())
            }
        }
        mesh.textLayers.add(TextMeshLayer(0, texts, true))
        return mesh
    }
}
