/*
 * Answer to the offline download's second list request: on success the files not stored yet are
 * queued on the map manager's download manager (QueueDownloadTask), which starts downloading;
 * an error goes to the listener.
 */
package com.brisavik.knsdk

import com.brisavik.knsdk.actor.DownloadItem
import com.brisavik.knsdk.actor.QueueDownloadTask
import com.brisavik.knsdk.cache.CacheSettings
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.util.OnDownloadStateListener
import com.brisavik.knsdk.display.FileEntry

internal class MapDownloadCallback(
    val zoom: Int,
    val url: String,
    val tag: String,
    val sdk: KNBaseSDK,
    val listener: OnDownloadStateListener,
    val downloadedPoints: HashMap<String, DownloadItem>,
    val items: ArrayList<FileEntry>,
    val cache: CacheSettings,
) : (KNError?, List<FileEntry>?) -> Unit {
    override fun invoke(error: KNError?, list: List<FileEntry>?) {
        val downloader = sdk.mapManager?.downloadManager
        if (error != null || downloader == null) {
            listener.onError(error ?: KNError("C104", "map manager is not ready"))
            return
        }
        QueueDownloadTask(downloader, downloadedPoints, items, sdk.configuration!!, listener).run()
    }
}
