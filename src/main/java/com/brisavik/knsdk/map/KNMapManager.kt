/*
 * The SDK's map side: its map data controller, the offline download manager built on it, and the
 * bitmaps drawn for markers, kept by image id.
 */
package com.brisavik.knsdk.map

import android.graphics.Bitmap
import com.brisavik.knsdk.actor.DownloadManager
import com.brisavik.knsdk.KNLanguageType
import com.brisavik.knsdk.config.KNDBLibType
import com.brisavik.knsdk.display.MapController
import com.brisavik.knsdk.display.MapDataManager
import com.brisavik.knsdk.session.MapDownloadCache

class KNMapManager(val mapController: MapController) {
    /**
     * The manager the start builds from the configuration: with the SQLite store (dbLibType) its
     * controller is MapDataManager on the map server (MapLoadJob opens its map database), else the
     * shared MapDownloadCache.
     */
    constructor(
        mapServerUrl: String, mapServerPort: Int, mapDataPath: String, mapDataVersion: Int, mapCachePath: String,
        mapCacheVersion: Int, mapTileUrl: String, mapTileVersion: Int, parkingEnabled: Boolean,
        language: KNLanguageType, dbLibType: Int,
    ) : this(
        if (dbLibType == KNDBLibType.KNDBLibType_SQLite.value) {
            MapDataManager(mapServerUrl, mapDataVersion, mapServerUrl, mapCacheVersion, mapTileUrl.ifEmpty { mapServerUrl },
                mapTileVersion, mapServerUrl, mapDataVersion, false, language)
        } else {
            MapDownloadCache
        }
    )

    val downloadManager: DownloadManager = DownloadManager(mapController)
    val mapBitmaps: HashMap<Int, Bitmap> = HashMap()

    fun getMapBitmap(imageId: Int, isPublic: Boolean): Bitmap? = mapBitmaps[imageId]
}
