/*
 * Keeps decoded resource bitmaps in an LRU cache keyed by the resource id as a string, shared
 * through NaviStateHolder.
 */
package com.brisavik.knsdk.livedata

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory

internal class BitmapCache {
    /**
     * The size is one eighth of the maximum heap in kilobytes; for example, 256 MB gives 32768.
     */
    private val cache: LruBitmapCache = LruBitmapCache(((Runtime.getRuntime().maxMemory() / 1024).toInt()) / 8)

    fun getBitmap(res: Resources, id: Int): Bitmap {
        val key = id.toString()
        var bitmap: Bitmap? = cache[key]
        if (bitmap == null) {
            val decoded: Bitmap = BitmapFactory.decodeResource(res, id)
            // The cache is checked again so that a bitmap stored in the meantime is kept rather
            // than replaced.
            if (cache[key] == null) {
                cache.put(key, decoded)
            }
            bitmap = decoded
        }
        return bitmap
    }

    fun clear() {
        cache.evictAll()
    }
}
