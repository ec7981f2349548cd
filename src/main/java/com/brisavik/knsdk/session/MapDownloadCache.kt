/*
 * The map data the start and the offline download share: the download in progress (its URL, path,
 * name, target and job), the map styles loaded from the local map store (drive, search, parking and
 * their extra/sub styles; the default pair is the drive pair) and the local map store itself
 * (instance), null until one is opened. It is the configured map manager's controller: the
 * download hands a finished map to that store.
 */
package com.brisavik.knsdk.session

import com.brisavik.knsdk.cache.CacheSettings
import com.brisavik.knsdk.display.MapController
import com.brisavik.knsdk.style.MapStyle
import kotlinx.coroutines.Job

object MapDownloadCache : MapController {
    @Volatile
    var instance: CacheSettings? = null

    var downloadUrl: String? = null
    var downloadPath: String? = null
    var downloadName: String? = null
    var downloadTarget: String? = null
    var downloadJob: Job? = null

    var driveStyle: MapStyle? = null
    var searchStyle: MapStyle? = null
    var parkingStyle: MapStyle? = null
    var extraDriveStyle: MapStyle? = null
    var extraSearchStyle: MapStyle? = null

    val defaultStyle: MapStyle? get() = driveStyle
    val defaultSubStyle: MapStyle? get() = extraDriveStyle
    val searchSubStyle: MapStyle? get() = extraSearchStyle

    override fun cacheSettings(): CacheSettings? = instance
}
