/*
 * Loads the geometry mesh of one grid cell for MapDataManager: the row from the map database, or
 * from the map server (version and MD5 checked, then stored), decoded by MeshBuilder and put in
 * the geometry cache of its mode and display; the in-flight key is dropped either way.
 */
package com.brisavik.knsdk.display

import com.brisavik.knsdk.KN_MAP_MESH_GEOMETRY_PATH
import com.brisavik.knsdk.common.network.http.KNHttpRequestType
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.lod.LodManager
import com.brisavik.knsdk.meshbuilder.MeshBuilder
import com.brisavik.knsdk.meshinfo.MapMeshInfo
import kotlinx.coroutines.CoroutineScope

internal class GeometryMeshLoadTask(
    private val manager: MapDataManager,
    private val id: Int,
    private val levelId: Int,
    private val index: Int,
    private val dim: Boolean,
    private val x: Int,
    private val meshLevel: MapMeshInfo.Level,
    private val y: Int,
    private val lodManager: LodManager,
    private val frameRect: List<FloatPoint>,
    private val autoMode: Boolean,
    private val displayValue: Int,
    private val key: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val info = manager.mapInfo
        if (info == null) {
            manager.meshesOnLoading.remove(key)
            return
        }
        val path = KN_MAP_MESH_GEOMETRY_PATH(levelId, meshLevel.meshCode(x, y), manager.mapVersion)
        manager.request("geometry", id, manager.mapVersion, manager.mapUrl, path, KNHttpRequestType.KNHttpRequestType_Packet) { err, result ->
            val data = result?.get("data") as? ByteArray
            if (err == null && data != null) {
                val mesh = MeshBuilder(info.scale, info.mbr).buildMesh(dim, info.cellBounds(meshLevel, x, y), data, null)
                mesh.meshId = id
                mesh.meshVersion = manager.mapVersion.toLong()
                mesh.setMeshIndex(index)
                manager.cacheSet.getGeometryCache(displayValue, autoMode).put(id, mesh)
            } else {
                manager.listener?.onLoadResult(0, err)
            }
            manager.meshesOnLoading.remove(key)
        }
    }
}
