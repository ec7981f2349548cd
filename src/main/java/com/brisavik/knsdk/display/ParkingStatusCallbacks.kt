/*
 * MapDataManager's parking answers. The status server answers {"floors": {floor: {spot: taken}}}:
 * FloorStatusCallback hands one floor's spot states on, FloorsStatusCallback those of each floor
 * asked for, LayerStatusCallback marks the areas of a floor mesh taken or free; a failed request
 * hands nothing on. ParkingLotCallback makes the KNMapParkingLot of a lot once its layer set is in.
 */
package com.brisavik.knsdk.display

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.map.knmaploader.parking.settings.deliver.KNMapParkingLot
import com.brisavik.knsdk.map.knmaploader.parking.settings.deliver.KNMapParkingLotFloor
import com.brisavik.knsdk.mesh.ParkingMesh
import com.brisavik.knsdk.parking.MapCollection
import java.util.Date
import org.json.JSONObject

private fun floorStates(data: JSONObject?, floorName: String?): Map<String, Boolean> {
    val floor = data?.optJSONObject("floors")?.optJSONObject(floorName ?: return emptyMap()) ?: return emptyMap()
    return floor.keys().asSequence().associateWith { floor.optBoolean(it) }
}

class FloorStatusCallback(
    private val complete: (Map<String, Boolean>, Date) -> Unit,
    private val floorName: String,
) : (KNError?, JSONObject?, Date) -> Unit {
    override fun invoke(error: KNError?, data: JSONObject?, time: Date) {
        if (error == null) complete(floorStates(data, floorName), time)
    }
}

class FloorsStatusCallback(
    private val floorNames: List<String>,
    private val complete: (Map<String, Map<String, Boolean>>, Date) -> Unit,
) : (KNError?, JSONObject?, Date) -> Unit {
    override fun invoke(error: KNError?, data: JSONObject?, time: Date) {
        if (error == null) complete(floorNames.associateWith { floorStates(data, it) }, time)
    }
}

class LayerStatusCallback(
    private val mesh: ParkingMesh.LayerSetEntry,
    private val level: Int,
) : (KNError?, JSONObject?, Date) -> Unit {
    override fun invoke(error: KNError?, data: JSONObject?, time: Date) {
        if (error != null) return
        val states = floorStates(data, mesh.floorName)
        mesh.spots?.forEach { spot -> spot.areas?.forEach { it.occupied = states[it.id] == true } }
    }
}

class ParkingLotCallback(
    private val collection: MapCollection,
    private val parkingLotId: Int,
    private val complete: (KNMapParkingLot?) -> Unit,
) : (ParkingMesh?) -> Unit {
    override fun invoke(layerSet: ParkingMesh?) {
        val lot = collection.parkingLotsById[parkingLotId]
        complete(lot?.let {
            KNMapParkingLot(it.name, parkingLotId, it.outline, it.floors.map { floor ->
                KNMapParkingLotFloor(floor.floorIdx < 0f, floor.name, floor.areas).apply {
                    floorIdx = floor.floorIdx
                    refIdx = floor.refIdx
                }
            })
        })
    }
}
