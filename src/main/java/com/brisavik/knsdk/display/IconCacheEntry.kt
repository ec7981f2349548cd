/*
 * A POI icon as the icon cache holds it: its decoded bitmap, null when the image could not be
 * decoded (or there was none), and the key its bitmap is packed into the bitmap atlas under.
 */
package com.brisavik.knsdk.display

import android.graphics.Bitmap

class IconCacheEntry(val bitmap: Bitmap?, val atlasKey: String? = null) {
    fun isLoaded(): Boolean = bitmap != null
}
