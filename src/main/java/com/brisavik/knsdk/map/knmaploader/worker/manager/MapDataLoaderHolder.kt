/*
 * The mesh store's map data loader and update handler, built on one resource manager.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

class MapDataLoaderHolder(owner: MapResourceManager = MapResourceManager()) {
    val callback: MapDataLoader? = MapDataLoader(owner)
    val listener: UpdateDataHandler? = UpdateDataHandler(owner)
}
