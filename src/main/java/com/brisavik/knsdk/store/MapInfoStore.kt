/*
 * Process-wide copies of MapDataManager's mesh grids and of the parking lot list of its map.
 */
package com.brisavik.knsdk.store

import com.brisavik.knsdk.maploader.KNMeshCacheLoader
import com.brisavik.knsdk.meshinfo.MapMeshInfo
import com.brisavik.knsdk.meshinfo.TrafficGridInfo

object MapInfoStore {
    @Volatile
    var mapInfo: MapMeshInfo? = null

    @Volatile
    var searchMapInfo: MapMeshInfo? = null

    @Volatile
    var gridInfo: TrafficGridInfo? = null

    @Volatile
    var parkingLotList: KNMeshCacheLoader.ParkingMapInfo? = null
}
