/*
 * A POI icon as the icon cache holds it: its decoded bitmap, null when the image could not be
 * decoded (or there was none).
 */
package com.brisavik.knsdk.display

import android.graphics.Bitmap

class IconCacheEntry(val bitmap: Bitmap?) {
    fun isLoaded(): Boolean = bitmap != null
}
