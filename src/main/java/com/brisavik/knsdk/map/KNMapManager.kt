/*
 * The SDK's map side: its map data controller, the offline download manager built on it, and the
 * bitmaps drawn for markers, kept by image id.
 */
package com.brisavik.knsdk.map

import android.graphics.Bitmap
import com.brisavik.knsdk.actor.DownloadManager
import com.brisavik.knsdk.display.MapController

class KNMapManager(val mapController: MapController) {
    val downloadManager: DownloadManager = DownloadManager(mapController)
    val mapBitmaps: HashMap<Int, Bitmap> = HashMap()

    fun getMapBitmap(imageId: Int, isPublic: Boolean): Bitmap? = mapBitmaps[imageId]
}
