/*
 * An LRU cache of bitmaps whose size counts kilobytes.
 */
package com.brisavik.knsdk.livedata

import android.graphics.Bitmap
import android.util.LruCache

internal class LruBitmapCache(maxSizeKb: Int) : LruCache<String, Bitmap>(maxSizeKb) {
    override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount / 1024
}
