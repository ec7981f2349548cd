/*
 * Builds a lazy background job that works out which map files for one zoom level still need
 * downloading, then hands them to the download step. The job is stored in sdk.downloadJob before
 * it runs, so other SDK code can reach it. It first reads the points already stored for the zoom
 * and clears them when they belong to a lower level. It then asks the mesh loader for the map list
 * and keeps only the entries whose URL path is not yet stored. A second list request passes those
 * entries, the stored points and the cache to MapDownloadCallback. If the first request fails, the
 * download manager is stopped and the error goes to the listener.
 */
package com.brisavik.knsdk

import com.brisavik.knsdk.actor.DownloadItem
import com.brisavik.knsdk.actor.RedirectUrlParser
import com.brisavik.knsdk.cache.CacheSettings
import com.brisavik.knsdk.common.util.OnDownloadStateListener
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.display.DownloadServices
import com.brisavik.knsdk.display.FileEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import java.net.URL

internal class DownloadStarter(
    private val zoom: Int,
    private val sdk: KNBaseSDK,
    private val listener: OnDownloadStateListener,
    private val cache: CacheSettings,
    private val url: String,
    private val path: String,
    private val host: String,
    private val tag: String
) {
    // Collects the map files that are not stored yet and passes them on to the download step.

    suspend fun start() {
        val scope: CoroutineScope = CoroutineScope(AppDispatchers.getDispatcher())

        // With a LAZY start the block runs only once start() is called below. The suspend function
        // itself returns without awaiting the job.
        sdk.downloadJob = scope.async(AppDispatchers.getDispatcher(), start = CoroutineStart.LAZY) {
            val items: ArrayList<FileEntry> = ArrayList()
            val downloadedPoints = HashMap<String, DownloadItem>()

            // Points already stored for this zoom
            KNGetDownloadPoint(zoom, downloadedPoints, false)
            cache.switchToMapFile(zoom)

            // Clear the stored points when the first one belongs to a lower level than requested.
            downloadedPoints.keys.firstOrNull()?.let { firstUrl ->
                val pointId = RedirectUrlParser.parsePointId(sdk.configuration!!, firstUrl)
                if (pointId < zoom) {
                    KNClearDownloadPoint(pointId)
                    downloadedPoints.clear()
                }
            }

            DownloadServices.meshLoader.loadMapList(zoom, url, path) { error, mapDownloadList ->
                if (error == null) {
                    if (mapDownloadList != null) {
                        for (mapDownloadItem in mapDownloadList) {
                            // Stored points are keyed by URL path, so only the path part of each
                            // item's URL is compared; scheme, host and query are ignored.
                            val itemPath = URL(mapDownloadItem.url).path
                            if (downloadedPoints.containsKey(itemPath) && downloadedPoints.isNotEmpty()) {
                                // skip: already stored
                            } else {
                                items.add(mapDownloadItem)
                            }
                        }
                    }

                    // The follow-up request uses host where the first one used path, and it
                    // receives the filtered items through MapDownloadCallback.
                    DownloadServices.meshLoader.loadMapList(zoom, url, host, MapDownloadCallback(
                        zoom = zoom,
                        url = url,
                        tag = tag,
                        sdk = sdk,
                        listener = listener,
                        downloadedPoints = downloadedPoints,
                        items = items,
                        cache = cache
                    ))
                } else {
                    // stop + onError
                    sdk.mapManager?.downloadManager?.onStop()
                    listener.onError(error)
                }
            }
        }

        sdk.downloadJob?.start()
    }
}
