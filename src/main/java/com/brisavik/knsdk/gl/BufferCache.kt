/*
 * Maps mesh keys to slots of one of the renderer's GL buffer-name arrays: the first vertexSlots
 * names hold vertex data (kind 0), the indexSlots names after them hold index data (kind 1 for
 * triangles, 2 for lines, sharing that run). A key seen again gets its slot back marked uploaded;
 * when a run is full, its least recently used key gives up its slot to the new one.
 */
package com.brisavik.knsdk.gl

import com.brisavik.knsdk.actor.DipConverter

class BufferCache(
    val dipUtils: DipConverter,
    vertexSlots: Int,
    indexSlots: Int,
    val stride: Int,
    val flags: Int = 0
) {
    private val capacities = intArrayOf(vertexSlots, indexSlots)
    private val starts = intArrayOf(0, vertexSlots)
    private val entries = Array(2) { LinkedHashMap<String, BufferCacheEntry>(16, 0.75f, true) }

    /** Slot positions of the route arrows kept by the renderer between frames. */
    var mainStartIdx: Int = -1
    var unusedIdx: Int = -1
    var subIdx: Int = -1
    var mainIdx: Int = -1

    /**
     * The entry of [key] in [kind]: found again it is marked uploaded, new it takes a free slot
     * (or the least recently used one of its run) with uploaded false. Null when the run is empty.
     */
    @Synchronized
    fun findEntry(kind: Int, key: String): BufferCacheEntry? {
        val run = if (kind == 0) 0 else 1
        val map = entries[run]
        val mapKey = "$kind:$key"
        map[mapKey]?.let {
            it.uploaded = true
            return it
        }
        val capacity = capacities[run]
        if (capacity <= 0) return null
        val index = if (map.size < capacity) {
            starts[run] + map.size
        } else {
            val eldest = map.entries.first()
            map.remove(eldest.key)
            eldest.value.index
        }
        return BufferCacheEntry(key, index).also { map[mapKey] = it }
    }

    fun getEntry(kind: Int, key: String): BufferCacheEntry? = findEntry(kind, key)

    fun obtain(kind: Int, key: Any): BufferCacheEntry? = findEntry(kind, key.toString())

    /** Forgets every key; with [all] the arrow slot positions are reset too. */
    @Synchronized
    fun release(all: Boolean) {
        entries.forEach { it.clear() }
        if (all) {
            mainStartIdx = -1
            unusedIdx = -1
            subIdx = -1
            mainIdx = -1
        }
    }

    fun clear() = release(false)

    companion object {
        @JvmStatic
        fun destroy(cache: BufferCache) = cache.release(true)
    }
}
