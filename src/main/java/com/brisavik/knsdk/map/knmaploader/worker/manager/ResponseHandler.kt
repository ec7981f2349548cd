/*
 * Checks a downloaded map resource against the MD5 the server gave for it. A mismatch asks again,
 * up to three tries in all, and then fails; the bytes that match go on to the complete handler.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

import com.brisavik.knsdk.common.network.http.KNHttpRequestType
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.network.HttpRequestFactory
import java.security.MessageDigest

internal class ResponseHandler(
    private val retryCount: Int,
    private val requestType: KNHttpRequestType,
    private val loader: UpdateDataHandler,
    private val md5: String?,
    private val url: String,
    private val completeHandler: (KNError?, ByteArray?) -> Unit
) : (ByteArray?, KNError?) -> Unit {
    override fun invoke(data: ByteArray?, error: KNError?) {
        when {
            error != null || data == null -> completeHandler(error ?: com.brisavik.knsdk.common.objects.error(), null)
            md5 == null || md5Hex(data) == md5 -> completeHandler(null, data)
            retryCount < 2 -> HttpRequestFactory.createRequest(url, requestType, ResponseHandler(retryCount + 1, requestType, loader, md5, url, completeHandler))
                .execute("GET")
            else -> completeHandler(KNError("C000", "MD5 mismatch: $url"), null)
        }
    }
}

internal fun md5Hex(data: ByteArray): String =
    MessageDigest.getInstance("MD5").digest(data).joinToString("") { "%02x".format(it) }
