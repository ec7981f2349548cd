/*
 * Hears an offline map download: progress of each file's download and unzip phases, the first
 * error, and the finish with the bytes the download holds.
 */
package com.brisavik.knsdk.common.util

import com.brisavik.knsdk.common.objects.KNError

interface OnDownloadStateListener {
    fun onProgress(fileName: String, progress: Float, type: ProcessType, bytes: Long)
    fun onError(error: KNError)
    fun onFinish(size: Long)
}
