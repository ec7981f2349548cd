/*
 * Stages bitmaps for GL upload and keeps the uploaded textures in a bounded LRU cache. putTexture
 * queues a key and texture from any thread, and uploadPending drains that queue on the GL thread
 * and moves textures into the cache. Textures leaving the cache wait in recycleQueue until
 * deleteRecycled frees their GL names. The concurrent collections let producers add entries while
 * the GL thread drains them.
 */
package com.brisavik.knsdk.cache

import android.util.LruCache
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

class TextureCache<T>(maxSize: Int, private val recycleOnEvict: Boolean) {

    internal val recycleQueue = ConcurrentLinkedQueue<Texture>()
    private val pendingKeys = ConcurrentLinkedQueue<T>()
    private val pendingTextures = ConcurrentHashMap<T, Texture>()
    /**
     * No sizeOf override is given, so maxSize counts entries rather than bytes.
     */
    private val cache = EvictingLruCache(maxSize)

    val loadingFlags = ConcurrentHashMap<String, Boolean>()

    /**
     * True when no flag is false, which includes an empty map.
     */
    val isReady: Boolean
        get() = loadingFlags.filterValues { !it }.isEmpty()

    // Uploads at most 100 pending textures per call.
    fun uploadPending(mipmap: Boolean) {
        var count = 0
        // Each pass counts one poll even when it yields null, so 250 queued keys need three calls.
        while (pendingKeys.isNotEmpty() && count < 100) {
            val key = pendingKeys.poll()
            if (key != null) {
                val texture = pendingTextures[key]
                if (texture != null && !texture.bitmap.isRecycled) {
                    texture.upload(mipmap)
                    // With the flag set, the bitmap is freed right after upload and only the GL
                    // copy remains.
                    if (recycleOnEvict) texture.recycle()
                    cache.put(key, texture)
                }
                // The entry is removed even when it was skipped for a recycled bitmap, so that key
                // can be put again.
                pendingTextures.remove(key)
            }
            count++
        }
    }

    operator fun contains(key: T?): Boolean {
        if (key == null) return false
        if (pendingTextures[key] != null) return true
        // The lookup also marks the entry as most recently used.
        return cache[key] != null
    }

    fun getTexture(key: T): Texture? = cache[key]

    fun putTexture(key: T?, texture: Texture) {
        // A key that is already pending is ignored. A key that is already cached is replaced on
        // upload, and that replacement queues the old texture.
        if (key == null || pendingTextures[key] != null) return
        pendingTextures[key] = texture
        pendingKeys.add(key)
    }

    inner class EvictingLruCache(maxSize: Int) : LruCache<T, Texture>(maxSize) {

        override fun entryRemoved(evicted: Boolean, key: T, oldValue: Texture, newValue: Texture?) {
            super.entryRemoved(evicted, key, oldValue, newValue)
            // Runs for evictions, replacements and evictAll alike, so every texture that leaves
            // the cache waits here for deleteRecycled on the GL thread.
            recycleQueue.add(oldValue)
        }
    }

    fun reset() {
        this.deleteRecycled()
        this.recycleQueue.clear()
        this.pendingKeys.clear()
        // Because the queue was cleared first, this eviction puts the cached textures back into
        // recycleQueue.
        this.cache.evictAll()
        this.loadingFlags.clear()
        pendingTextures.clear()
    }

    fun deleteRecycled() {
        loadingFlags.clear()

        var texture = recycleQueue.poll()
        while (texture != null) {
            texture.deleteTexture()

            texture = recycleQueue.poll()
        }
    }

    fun releaseAll(recycleBitmaps: Boolean) {
        this.loadingFlags.clear()
        this.deleteRecycled()
        this.cache.snapshot().values.forEach { texture ->
            texture.deleteTexture()
            if (recycleBitmaps) texture.recycle()
        }
        this.recycleQueue.clear()
        this.pendingKeys.clear()
        this.cache.evictAll()
        this.pendingTextures.clear()
    }

    fun clearCache() {
        this.loadingFlags.clear()
        this.cache.evictAll()
    }

    companion object {

        @JvmStatic
        fun flushPending(imageCache: TextureCache<*>, mipmap: Boolean) {
            imageCache.uploadPending(mipmap)
        }

        @JvmStatic
        fun releaseAndRecycle(imageCache: TextureCache<*>) {
            imageCache.releaseAll(true)
        }
    }
}
