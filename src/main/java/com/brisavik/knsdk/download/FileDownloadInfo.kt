package com.brisavik.knsdk.download

/**
 * What a file transfer has done so far: bytes sent with its requests, bytes received and, when the
 * total is known, the percent received.
 */
class FileDownloadInfo {
    var requestBytes: Long = 0L
    var downloadedBytes: Long = 0L
    var percent: Float = 0f
    var fileName: String = ""
    var size: Long = 0L
    /** What comes after this file: for an offline map zip, where it was stored to be unzipped. */
    var nextFile: String? = null
}
