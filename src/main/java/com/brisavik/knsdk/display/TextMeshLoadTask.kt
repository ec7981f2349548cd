/*
 * Loads the labels of one grid cell for MapDataManager from the text table of the session's
 * language (the map server's ko/en texts on a miss): each line of the UTF-8 data is one label,
 * placed at the cell centre as one text layer, and the mesh goes into the text cache of its mode
 * and display type.
 */
package com.brisavik.knsdk.display

import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.KNLanguageType
import com.brisavik.knsdk.KN_MAP_MESH_TEXT_EN_PATH
import com.brisavik.knsdk.KN_MAP_MESH_TEXT_KO_PATH
import com.brisavik.knsdk.common.network.http.KNHttpRequestType
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.lod.LodManager
import com.brisavik.knsdk.maplayer.MapLayer
import com.brisavik.knsdk.mesh.MeshTile
import com.brisavik.knsdk.meshdata.TextMesh
import com.brisavik.knsdk.meshinfo.MapMeshInfo
import com.brisavik.knsdk.overlays.MapText
import kotlinx.coroutines.CoroutineScope

internal class TextMeshLoadTask(
    private val manager: MapDataManager,
    private val autoMode: Boolean,
    private val displayType: KNDisplayType,
    private val id: Int,
    private val levelId: Int,
    private val index: Int,
    private val dim: Boolean,
    private val x: Int,
    private val meshLevel: MapMeshInfo.Level,
    private val y: Int,
    private val lodManager: LodManager,
    private val frameRect: List<FloatPoint>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val info = manager.searchMapInfo ?: return
        val korean = manager.languageType == KNLanguageType.KNLanguageType_KOREAN
        val code = meshLevel.meshCode(x, y)
        val path = if (korean) KN_MAP_MESH_TEXT_KO_PATH(levelId, code, manager.mapVersion) else KN_MAP_MESH_TEXT_EN_PATH(levelId, code, manager.mapVersion)
        manager.request(if (korean) "text_ko" else "text_en", id, manager.mapVersion, manager.mapUrl, path, KNHttpRequestType.KNHttpRequestType_Packet) { err, result ->
            val data = result?.get("data") as? ByteArray
            if (err != null || data == null) {
                manager.listener?.onLoadResult(1, err)
                return@request
            }
            val bounds = info.cellBounds(meshLevel, x, y)
            val center = FloatPoint(bounds.centerX().toFloat(), bounds.centerY().toFloat())
            val layers = data.toString(Charsets.UTF_8).lines().filter { it.isNotBlank() }.mapIndexed { i, line ->
                MapLayer().apply {
                    objects = listOf(MapText().apply {
                        id = this@TextMeshLoadTask.id * 1000L + i
                        position = center
                        lines = listOf(line)
                        names = listOf(line)
                    })
                }
            }
            val mesh = TextMesh(layers)
            mesh.meshId = id
            mesh.meshVersion = manager.mapVersion.toLong()
            mesh.points = MeshTile(bounds).corners()
            mesh.setMeshIndex(index)
            mesh.loaded = true
            manager.cacheSet.getTextCache(autoMode, displayType).put(id, mesh)
        }
    }
}
