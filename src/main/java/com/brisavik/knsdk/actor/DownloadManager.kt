/*
 * Runs the offline map download queue. pendingItems holds the files still to fetch (its head is
 * the one in progress), completedItems those done. startDownload fetches the head file's zip from
 * the map server into the SDK's zip dir and hands it to StartDownloadTask, which unzips it through
 * downloadFile (map rows into the map store, other files into the map dir) and goes on with the
 * next file. totalProgress is in percent; each file's share is 1/totalCount of it. onStop ends the
 * run (state 2).
 */
package com.brisavik.knsdk.actor

import com.brisavik.knsdk.KNGetMapDir
import com.brisavik.knsdk.KNGetZipDir
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.util.OnDownloadStateListener
import com.brisavik.knsdk.config.KNConfiguration
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.display.MapController
import com.brisavik.knsdk.display.MapDataManager
import com.brisavik.knsdk.map.knmaploader.worker.manager.md5Hex
import com.brisavik.knsdk.download.FileDownloadInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch
import java.io.File
import java.io.Serializable
import java.net.URL
import java.util.LinkedList
import java.util.zip.ZipFile

class DownloadManager(val mapController: MapController) {
    val pendingItems: LinkedList<DownloadItem> = LinkedList()
    val completedItems: ArrayList<DownloadItem> = ArrayList()
    var totalCount: Int = 0
    var totalProgress: Float = 0f
    /** Each downloaded zip's URL path and where it was stored. */
    var pathMap: HashMap<String, String> = HashMap()
    /** 0 while downloading, 2 once stopped. */
    var state: Int = 0
    var job: Deferred<Unit>? = null
    var currentFileSize: Long = 0L
    /** Whether a finished download replaces the map in use at once. */
    var cacheProgress: Boolean = true

    fun startDownload(route: KNConfiguration, listener: OnDownloadStateListener) {
        val item = pendingItems.peek() ?: return
        state = 0
        CoroutineScope(AppDispatchers.getDispatcher()).launch {
            val zip = File(KNGetZipDir(), item.name + ".zip")
            try {
                zip.parentFile?.mkdirs()
                URL(route.mapServerUrl.trimEnd('/') + item.path).openStream().use { input -> zip.outputStream().use { input.copyTo(it) } }
            } catch (e: Exception) {
                listener.onError(KNError("C020", "download of ${item.path} failed: ${e.message}"))
                return@launch
            }
            pathMap[item.path] = zip.absolutePath
            val info = FileDownloadInfo().apply {
                fileName = item.name
                percent = 100f
                size = zip.length()
                nextFile = zip.absolutePath
            }
            StartDownloadTask(this@DownloadManager, AppDispatchers.getDispatcher(), info, 1f / totalCount, listener,
                completedItems.sumOf { it.size }, route.pointId, item, route).run()
        }
    }

    /**
     * Unzips the downloaded zip at [path], telling the percent of entries done: an entry named
     * <table>/<id>/<version> is a map database row and goes into the SQLite store's download database,
     * any other into the map dir.
     */
    fun downloadFile(path: String, callback: (KNError?, Float, Long) -> Unit) {
        try {
            ZipFile(path).use { zip ->
                val entries = zip.entries().toList()
                val store = mapController.cacheSettings() as? MapDataManager
                val mapDir = File(KNGetMapDir(), ".").canonicalFile
                entries.forEachIndexed { i, entry ->
                    val out = File(KNGetMapDir(), entry.name)
                    val row = entry.name.split("/")
                    if (store != null && row.size == 3 && !entry.isDirectory) {
                        val data = zip.getInputStream(entry).use { it.readBytes() }
                        store.writeRecords(row[0], row[1].toInt(), hashMapOf<String, Serializable>("version" to row[2].toInt(), "data" to data, "md5" to md5Hex(data)), null)
                    } else if (out.canonicalFile != mapDir && !out.canonicalPath.startsWith(mapDir.path + File.separator)) {
                        throw IllegalStateException("zip entry ${entry.name} lies outside the map dir")
                    } else if (entry.isDirectory) out.mkdirs() else {
                        out.parentFile?.mkdirs()
                        zip.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                    }
                    callback(null, (i + 1) * 100f / entries.size, File(path).length())
                }
            }
        } catch (e: Exception) {
            callback(KNError("C021", "unzip of $path failed: ${e.message}"), 0f, 0L)
        }
    }

    fun onStop() {
        state = 2
    }
}
