/*
 * The parking lots of the map (lots, zoom ranges) and the layer set (floor meshes) of each lot,
 * which load keeps once it has loaded it. MapDataManager releases it on every reset.
 */
package com.brisavik.knsdk.parking

import com.brisavik.knsdk.map.MapEntry
import com.brisavik.knsdk.maploader.KNMeshCacheLoader
import com.brisavik.knsdk.mesh.ParkingMesh
import java.util.concurrent.ConcurrentHashMap

class MapCollection(
    val parkingLotList: KNMeshCacheLoader.ParkingMapInfo,
    private val load: (parkingLotId: Int, complete: (ParkingMesh?) -> Unit) -> Unit,
) {
    val parkingLotsById: Map<Int, MapEntry> = parkingLotList.parkingLots.associateBy { it.id }
    private val layerSets = ConcurrentHashMap<Int, ParkingMesh>()

    /** The lot's layer set when it is loaded (callback gets it at once), else null and a load starts. */
    fun loadLayerSet(parkingLotId: Int, callback: ((ParkingMesh?) -> Unit)?): ParkingMesh? {
        layerSets[parkingLotId]?.let {
            callback?.invoke(it)
            return it
        }
        load(parkingLotId) { mesh ->
            if (mesh != null) layerSets[parkingLotId] = mesh
            callback?.invoke(mesh)
        }
        return null
    }

    fun release() {
        layerSets.clear()
    }
}
