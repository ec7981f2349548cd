/*
 * Loads the traffic states of one traffic grid cell for MapDataManager from the map server (or
 * the stored row), builds the traffic mesh with the palette's colours and puts it in the traffic
 * cache under id (level id * 1000000 + cell index).
 */
package com.brisavik.knsdk.display

import com.brisavik.knsdk.KN_MAP_MESH_TRAFFIC_PATH
import com.brisavik.knsdk.common.network.http.KNHttpRequestType
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.TrafficColorPicker
import com.brisavik.knsdk.lod.LodManager
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme
import com.brisavik.knsdk.meshbuilder.CachedMeshBuilder
import com.brisavik.knsdk.meshinfo.MapMeshInfo
import kotlinx.coroutines.CoroutineScope

internal class TrafficMeshLoadTask(
    private val id: Int,
    private val manager: MapDataManager,
    private val zoomLevel: Int,
    private val index: Int,
    private val x: Int,
    private val meshLevel: MapMeshInfo.Level,
    private val y: Int,
    private val palette: TrafficColorPicker?,
    private val theme: KNMapRouteTheme?,
    private val lodManager: LodManager?,
    private val screenToPoint: List<FloatPoint>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val grid = manager.gridInfo ?: return
        val path = KN_MAP_MESH_TRAFFIC_PATH(meshLevel.id, meshLevel.meshCode(x, y))
        manager.request("traffic", id, manager.mapVersion, manager.mapUrl, path, KNHttpRequestType.KNHttpRequestType_Packet) { err, result ->
            val data = result?.get("data") as? ByteArray
            if (err == null && data != null) {
                val mesh = CachedMeshBuilder(grid.mbr).build(grid.cellBounds(meshLevel, x, y), data, palette, theme)
                mesh.meshId = id
                mesh.displayIndex = index
                manager.cachedTrafficMeshs.put(id, mesh)
            } else {
                manager.listener?.onLoadResult(2, err)
            }
        }
    }
}
