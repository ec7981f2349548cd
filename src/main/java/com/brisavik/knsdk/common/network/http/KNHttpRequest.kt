package com.brisavik.knsdk.common.network.http

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.listener.HttpListener

/**
 * One request of the SDK: its URL (absolute, or a path on the map server), its parameters (sent as
 * the body of a POST), its type, a tag to cancel it by, and who hears the answer (a listener or a
 * callback, each with the answer's bytes or an error).
 */
class KNHttpRequest private constructor(
    val url: String,
    val params: Any?,
    val requestType: KNHttpRequestType,
    val cancelTag: String?,
    val listener: HttpListener?,
    val callback: ((ByteArray?, KNError?) -> Unit)?,
    val headers: Map<String, String>?,
) {
    constructor(url: String, params: Any?, requestType: KNHttpRequestType, cancelTag: String?, listener: HttpListener?, headers: Map<String, String>?) :
        this(url, params, requestType, cancelTag, listener, null, headers)

    constructor(url: String, params: Any?, requestType: KNHttpRequestType, cancelTag: String?, callback: ((ByteArray?, KNError?) -> Unit)?, headers: Map<String, String>?) :
        this(url, params, requestType, cancelTag, null, callback, headers)

    /** Sends this request with [method] ("GET" or "POST"). */
    fun execute(method: String) {
        KNAbsRetrofitClient.request(this, method, false, false, 0)
    }

    internal fun deliver(data: ByteArray?, error: KNError?) {
        listener?.onResult(data, error)
        callback?.invoke(data, error)
    }
}
