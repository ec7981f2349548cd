/*
 * Brings the floors of a parking lot up to date: once the lot's layer set is loaded, asks the
 * status of each floor mesh, which LayerStatusCallback marks on its areas.
 */
package com.brisavik.knsdk.display

import kotlinx.coroutines.CoroutineScope

internal class ParkingFloorsApplyTask(
    private val manager: MapDataManager,
    private val parkingLotId: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        manager.mapCollection?.loadLayerSet(parkingLotId) { layerSet ->
            layerSet?.floorMeshes?.forEach { (level, floor) -> manager.requestLayerStatus(floor, level) }
        }
    }
}
