package com.brisavik.knsdk.stats

/** Bytes the SDK sent and received over HTTP, in all and per URL (counted in debug mode). */
object NetworkTrafficStats {
    var totalSentBytes: Long = 0L
    var totalReceivedBytes: Long = 0L
    val sentBytesByUrl = HashMap<String, Long>()
    val receivedBytesByUrl = HashMap<String, Long>()
}
