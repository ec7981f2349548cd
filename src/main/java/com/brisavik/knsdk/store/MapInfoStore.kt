/*
 * Process-wide copies of MapDataManager's mesh grids (its map's parking lots are
 * KNMeshCacheLoader.parkingMapInfo).
 */
package com.brisavik.knsdk.store

import com.brisavik.knsdk.meshinfo.MapMeshInfo
import com.brisavik.knsdk.meshinfo.TrafficGridInfo

object MapInfoStore {
    @Volatile
    var mapInfo: MapMeshInfo? = null

    @Volatile
    var searchMapInfo: MapMeshInfo? = null

    @Volatile
    var gridInfo: TrafficGridInfo? = null
}
