/*
 * The SDK's map side: its map data controller and the offline download manager built on it.
 */
package com.brisavik.knsdk.map

import com.brisavik.knsdk.actor.DownloadManager
import com.brisavik.knsdk.display.MapController

class KNMapManager(val mapController: MapController) {
    val downloadManager: DownloadManager = DownloadManager(mapController)
}
