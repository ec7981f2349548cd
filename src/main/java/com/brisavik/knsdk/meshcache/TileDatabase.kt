/*
 * Where the map data queries look up decoded tiles, icons and parking meshes: per display index,
 * by cache key; null means not loaded.
 */
package com.brisavik.knsdk.meshcache

import com.brisavik.knsdk.display.IconCacheEntry
import com.brisavik.knsdk.mesh.MeshTile
import com.brisavik.knsdk.mesh.ParkingMesh
import com.brisavik.knsdk.mesh.TrafficMesh

interface TileDatabase {
    fun getRouteMesh(index: Int, key: String): MeshTile?
    fun getMapMesh(index: Int, key: String): MeshTile?
    fun getTrafficMesh(index: Int, key: String): TrafficMesh?
    fun getIcon(index: Int, key: String): IconCacheEntry?
    fun getParkingMesh(index: Int, key: String): ParkingMesh?
}
