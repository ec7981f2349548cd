/*
 * The local map store as the offline download sees it: the map file of a download point is made
 * ready, pending writes are flushed, and a finished download is handed over (applied now or kept
 * as the rollback). isExpired tells whether the stored map is out of date.
 */
package com.brisavik.knsdk.cache

import com.brisavik.knsdk.common.util.OnDownloadStateListener

interface CacheSettings {
    val isExpired: Boolean
    fun switchToMapFile(i: Int)
    fun flushDownloadDatabase()
    fun finishDownload(i: Int, downloadStateListener: OnDownloadStateListener, size: Long, applyNow: Boolean)
}
