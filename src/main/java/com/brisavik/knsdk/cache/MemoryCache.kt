/*
 * The in-memory map data cache: per display index and cache key the decoded geometry (route)
 * meshes, text (map) meshes, traffic meshes, POI icons and parking meshes, and the buffers of
 * entries waiting for the next sync to the map store. Storing an item marks its key DONE in the
 * query filter, so the queries stop asking for it.
 */
package com.brisavik.knsdk.cache

import com.brisavik.knsdk.display.IconCacheEntry
import com.brisavik.knsdk.map.knmaploader.worker.manager.KNQueryFilter
import com.brisavik.knsdk.mapdata.GeoMeshEntry
import com.brisavik.knsdk.mapdata.PoiIconItem
import com.brisavik.knsdk.mapdata.TextMeshEntry
import com.brisavik.knsdk.mapdata.TrafficItem
import com.brisavik.knsdk.mesh.MeshTile
import com.brisavik.knsdk.mesh.ParkingMesh
import com.brisavik.knsdk.mesh.TrafficMesh
import com.brisavik.knsdk.meshcache.TileDatabase
import java.util.concurrent.ConcurrentHashMap

class MemoryCache : TileDatabase {
    /** Entries in arrival order until a sync drains them. */
    class EntryBuffer<T> {
        private val items = ArrayList<T>()

        @Synchronized
        fun add(item: T) {
            items.add(item)
        }

        /** A copy of the entries held now. */
        @Synchronized
        fun drain(): List<T> = ArrayList(items)

        @Synchronized
        fun reset() {
            items.clear()
        }
    }

    val geoCaches = ConcurrentHashMap<Int, ConcurrentHashMap<String, MeshTile>>()
    val textCaches = ConcurrentHashMap<Int, ConcurrentHashMap<String, MeshTile>>()
    val trafficCaches = ConcurrentHashMap<Int, ConcurrentHashMap<String, MeshTile>>()
    val textureCaches = ConcurrentHashMap<Int, ConcurrentHashMap<String, IconCacheEntry>>()
    val parkingCaches = ConcurrentHashMap<Int, ConcurrentHashMap<String, ParkingMesh>>()

    var geoEntries: EntryBuffer<GeoMeshEntry>? = EntryBuffer()
    var textEntries: EntryBuffer<TextMeshEntry>? = EntryBuffer()
    var poiEntries: EntryBuffer<PoiIconItem>? = EntryBuffer()
    var trafficEntries: EntryBuffer<TrafficItem>? = EntryBuffer()

    override fun getRouteMesh(index: Int, key: String): MeshTile? = geoCaches[index]?.get(key)

    override fun getMapMesh(index: Int, key: String): MeshTile? = textCaches[index]?.get(key)

    override fun getTrafficMesh(index: Int, key: String): TrafficMesh? = trafficCaches[index]?.get(key) as? TrafficMesh

    override fun getIcon(index: Int, key: String): IconCacheEntry? = textureCaches[index]?.get(key)

    override fun getParkingMesh(index: Int, key: String): ParkingMesh? = parkingCaches[index]?.get(key)

    /**
     * Stores, for display index id, each text entry of data under its key: the decoded mesh at the
     * same place in decoded when there is one, else the entry's own decoded layer data.
     */
    internal fun loadTextCache(
        id: Int,
        cacheMap: ConcurrentHashMap<Int, ConcurrentHashMap<String, MeshTile>>,
        decoded: List<Any>,
        data: List<Any>?,
        type: KNQueryFilter.QueryType
    ) {
        data?.forEachIndexed { i, item ->
            val entry = item as? TextMeshEntry ?: return@forEachIndexed
            val mesh = decoded.getOrNull(i) as? MeshTile ?: entry.layerData ?: return@forEachIndexed
            store(this, id, cacheMap, entry.key, mesh, type)
        }
    }

    /** Drops everything cached for one display index. */
    fun remove(index: Int) {
        geoCaches.remove(index)
        textCaches.remove(index)
        trafficCaches.remove(index)
        textureCaches.remove(index)
        parkingCaches.remove(index)
    }

    fun clear() {
        geoCaches.clear()
        textCaches.clear()
        trafficCaches.clear()
        textureCaches.clear()
        parkingCaches.clear()
    }

    companion object {
        /** Puts data under key for display index id and marks the key DONE for type. */
        @JvmStatic
        internal fun <T : Any> store(
            cache: MemoryCache,
            id: Int,
            cacheMap: ConcurrentHashMap<Int, ConcurrentHashMap<String, T>>,
            key: String,
            data: T,
            type: KNQueryFilter.QueryType
        ) {
            synchronized(cache) {
                cacheMap.getOrPut(id) { ConcurrentHashMap() }[key] = data
            }
            KNQueryFilter.storeStep(type, id, key, KNQueryFilter.QueryStep.DONE)
        }
    }
}
