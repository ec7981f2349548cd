/*
 * Ends an update check with a fresh download: the caller gets the error, or the request's key and
 * version with the downloaded bytes and their MD5.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.mapdata.UpdateWorkData

internal class DownloadCompleteHandler(
    private val callback: ((KNError?, Map<String, Any?>?) -> Unit)?,
    private val request: UpdateWorkData,
    private val md5: String?
) : (KNError?, ByteArray?) -> Unit {
    override fun invoke(error: KNError?, data: ByteArray?) {
        if (error != null) callback?.invoke(error, null)
        else callback?.invoke(null, mapOf("key" to request.key, "version" to request.version, "data" to data, "md5" to md5))
    }
}
