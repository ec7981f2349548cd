package com.brisavik.knsdk.network

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.download.FileDownloadInfo

/**
 * One transfer's progress reporting: its URL, who hears progress, the shared info, the expected
 * length (0 when unknown) and a separate info to fill instead of the shared one.
 */
class RequestProgress(
    val url: String?,
    val callback: ((KNError?, FileDownloadInfo?) -> Unit)?,
    val info: FileDownloadInfo,
    val totalLength: Long,
    val progressInfo: FileDownloadInfo?,
)
