/*
 * Drives one queued item through a download phase and an unzip phase and reports combined progress
 * to the listener. A lazy async job stored in downloader.job first reports 30% of this item's
 * weight from the file's progress and saves the process state. Once the manager's state is 0 and
 * the file reached 100, it downloads nextFile and reports the remaining 70% as unzip progress.
 * When unzip reaches 100, the item moves from pendingItems to completedItems. Then either the next
 * item is started, or the cache is flushed, download points are updated, settings are saved and
 * the manager stops.
 */
package com.brisavik.knsdk.actor

import com.brisavik.knsdk.KNGetDownloadFileSize
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.KNSavedProcess
import com.brisavik.knsdk.KNUpdateDownloadPoint
import com.brisavik.knsdk.common.util.OnDownloadStateListener
import com.brisavik.knsdk.common.util.ProcessType
import com.brisavik.knsdk.config.KNConfiguration
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.download.FileDownloadInfo
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async

class StartDownloadTask(
    private val downloader: DownloadManager,
    private val dispatcher: CoroutineDispatcher,
    private val fileInfo: FileDownloadInfo,
    private val progress: Float,
    private val listener: OnDownloadStateListener,
    private val bytesDone: Long,
    private val processId: Int,
    private val pointInfo: DownloadItem,
    private val route: KNConfiguration
) {
    fun run() {
        // The lazy start lets the job be stored in downloader.job before its body runs, so the
        // body can cancel itself through that field; it is started at the end of run.
        downloader.job = CoroutineScope(dispatcher).async(dispatcher, CoroutineStart.LAZY) {
            synchronized(AppDispatchers.getDispatcher()) {
                // In state 2 the job cancels itself without reporting or saving anything.
                if (downloader.state == 2) {
                    downloader.job?.cancel()
                } else {
                    // A null or zero progress skips the download report and leaves
                    // downloadProgress at 0 for the unzip phase.
                    val filePercent: Float? = fileInfo.percent
                    var downloadProgress = 0f
                    filePercent?.let { percent ->
                        val fileName = fileInfo.fileName
                        if (percent != 0f) {
                            try {
                                // downloading covers 30% of this file's share, unzipping the other 70%
                                downloadProgress = percent * 0.3f * progress + downloader.totalProgress
                                downloader.currentFileSize = fileInfo.size
                                // For file percent 50, progress 0.2 and totalProgress 40, the
                                // listener receives 50*0.3*0.2+40 = 43, with bytesDone plus this
                                // file's size as the byte count.
                                listener.onProgress(fileName, downloadProgress, ProcessType.FileDownload, bytesDone + fileInfo.size)
                                // The saved value is the progress from before this file, not
                                // downloadProgress.
                                KNSavedProcess(downloader.totalProgress, 0L, 0L, processId)
                            } catch (exception: Exception) {
                                exception.printStackTrace()
                            }
                        }
                    }

                    fileInfo.also { info ->
                        if (downloader.state == 0 && info.percent == 100f) {
                            // This file's bytes are added to the saved count, and currentFileSize
                            // is reset so the next file starts from zero.
                            KNSavedProcess(downloader.totalProgress, 0L, bytesDone + downloader.currentFileSize, processId)
                            downloader.currentFileSize = 0
                            val totalSize = KNGetDownloadFileSize(processId)
                            var lastPercent = 0f
                            // Without a nextFile nothing more happens and the item stays in
                            // pendingItems.
                            info.nextFile?.let { nextUrl ->
                                downloader.downloadFile(nextUrl) { error, percent, _ ->
                                    if (error != null) {
                                        listener.onError(error)
                                        return@downloadFile
                                    }
                                    // Repeated percentages are dropped, so each value is saved and
                                    // reported only once.
                                    if (percent == lastPercent) {
                                        return@downloadFile
                                    }

                                    // E.g. percent 100, progress 0.2 and downloadProgress 46 give
                                    // 14+46 = 60, which is the starting 40 plus the item's full
                                    // share of 20.
                                    val totalProgress = 0.7f * percent * progress + downloadProgress
                                    val fileName = fileInfo.fileName
                                    // Writing it back makes the next item's phases start from this
                                    // value.
                                    downloader.totalProgress = totalProgress
                                    KNSavedProcess(totalProgress, 0L, 0L, processId)
                                    listener.onProgress(fileName, totalProgress, ProcessType.Unzip, totalSize)
                                    lastPercent = percent

                                    // The item at the head of the queue is taken as finished;
                                    // while more remain, startDownload continues with the next
                                    // one.
                                    if (percent == 100f) {
                                        downloader.completedItems.add(pointInfo)
                                        downloader.pendingItems.poll()
                                        if (downloader.pendingItems.isNotEmpty()) {
                                            downloader.startDownload(route, listener)
                                            return@downloadFile
                                        }

                                        // This step is reached only after the last item finishes,
                                        // and it marks the whole process as 100.
                                        KNSDK.mapManager?.mapController?.cacheSettings()?.flushDownloadDatabase()
                                        KNUpdateDownloadPoint(downloader.completedItems)
                                        KNSavedProcess(100f, 0L, 0L, processId)
                                        downloader.mapController.cacheSettings()?.let { cacheSettings ->
                                            cacheSettings.finishDownload(processId, listener, -1L, downloader.cacheProgress)
                                        }
                                        downloader.onStop()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        downloader.job?.start()
    }
}
