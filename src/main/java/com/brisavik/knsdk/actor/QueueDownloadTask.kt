/*
 * Builds the DownloadManager's queue of geometry items from the file entries and then starts
 * downloading. Skipped items are first recorded as completed; file entries whose path is not yet
 * completed are queued only when the queue is empty. If nothing is pending but unexpired cache
 * settings exist, the completed state is cleared and every file is queued again. The total count
 * and starting progress are set on the manager before startDownload is called, so later progress
 * builds on these values.
 */
package com.brisavik.knsdk.actor

import com.brisavik.knsdk.KNClearDownloadPoint
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.util.OnDownloadStateListener
import com.brisavik.knsdk.config.KNConfiguration
import com.brisavik.knsdk.display.FileEntry

class QueueDownloadTask(
    private val downloader: DownloadManager,
    private val skipList: HashMap<String, DownloadItem>,
    private val files: ArrayList<FileEntry>,
    private val route: KNConfiguration,
    private val listener: OnDownloadStateListener
) {
    fun run() {
        // Skipped entries count as finished, so the path check below leaves them out of the queue.
        skipList.keys.forEach { key ->
            skipList[key]?.let { item ->
                downloader.completedItems.add(item)
            }
        }

        // With no file entries, work can only continue from an already filled queue; otherwise the
        // listener gets error C101 and nothing starts.
        if (files.isEmpty()) {
            if (downloader.pendingItems.isNotEmpty()) {
                downloader.startDownload(route, listener)
            } else {
                listener.onError(KNError("C101", "api 경로가 정상적이지 않습니다."))
            }
            return
        }

        // An existing queue is resumed rather than extended; path and size must be non-null for
        // every queued file.
        if (downloader.pendingItems.isEmpty()) {
            files.forEach { point ->
                if (downloader.completedItems.none { it.path == point.path }) {
                    downloader.pendingItems.add(
                        DownloadItem(
                            point.name,
                            "geometry",
                            point.path!!,
                            point.size!!
                        )
                    )
                }
            }
        }

        val cache = downloader.mapController.cacheSettings()
        // When every file was skipped or completed but the cache is still valid, the finished
        // state is wiped and all files are downloaded again.
        if (cache != null && !cache.isExpired && downloader.pendingItems.isEmpty()) {
            KNClearDownloadPoint(0)
            downloader.completedItems.clear()
            skipList.clear()
            files.forEach { point ->
                downloader.pendingItems.add(
                    DownloadItem(
                        point.name,
                        "geometry",
                        point.path!!,
                        point.size!!
                    )
                )
            }
        }

        // Skipped items count toward both values, e.g. 2 skipped and 3 pending give totalCount 5
        // and a starting totalProgress of 40.
        downloader.totalCount = downloader.pendingItems.size + skipList.size
        downloader.totalProgress = skipList.size.toFloat() / downloader.totalCount * 100f

        // A fresh pathMap is made only when something will actually be downloaded.
        if (downloader.pendingItems.isNotEmpty()) {
            downloader.pathMap = HashMap()
        }

        downloader.startDownload(route, listener)
    }
}
