/*
 * Wraps a response source to count bytes as they are read and to report download progress through
 * the RequestProgress callback. Each read updates the running total, the debug traffic statistics,
 * and either the separate progressInfo or the shared info object. The read count is then returned
 * unchanged.
 */
package com.brisavik.knsdk.network

import com.brisavik.knsdk.KN_DEBUG_MODE
import com.brisavik.knsdk.stats.NetworkTrafficStats
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource

/**
 * A [ForwardingSource] that tracks the progress of reading data from the source.
 *
 */
class ProgressForwardingSource(
    source: BufferedSource,
    val progress: RequestProgress
) : ForwardingSource(source) {

    var bytesRead = 0L

    override fun read(sink: Buffer, byteCount: Long): Long {
        val read = super.read(sink, byteCount)
        // At end of stream the read returns -1, which must not reduce the running total.
        bytesRead += if (read != -1L) read else 0L

        if (KN_DEBUG_MODE()) {
            NetworkTrafficStats.totalReceivedBytes += if (read != -1L) read else 0L
            progress.url?.takeIf { read != -1L && read > 0 }?.let { url ->
                NetworkTrafficStats.receivedBytesByUrl[url] =
                    NetworkTrafficStats.receivedBytesByUrl[url]?.plus(read) ?: read
            }
        }

        // Without a known total length no percent is computed, and only a downloaded byte count is
        // reported.
        if (progress.totalLength <= 0L) {
            progress.progressInfo?.apply {
                this.downloadedBytes = bytesRead
                progress.callback?.invoke(null, this)
            } ?: progress.info.apply {
                this.downloadedBytes = bytesRead
                progress.callback?.invoke(null, this)
            }
        } else {
            // Percent is the running total over totalLength, forced to 100 at end of stream; for
            // example, 250 of 1000 bytes gives 25.
            val percent = 100f * if (read == -1L) 1f else bytesRead / progress.totalLength.toFloat()

            // Only values from 0 to 99 are reported, so the end-of-stream 100 is never sent from
            // here.
            if (percent in 0f..99f) {
                progress.progressInfo?.apply {
                    this.downloadedBytes = bytesRead
                    this.percent = percent
                    progress.callback?.invoke(null, this)
                } ?: progress.info.apply {
                    this.downloadedBytes = bytesRead
                    this.percent = percent
                    progress.callback?.invoke(null, this)
                }
            }
        }

        return read
    }
}
