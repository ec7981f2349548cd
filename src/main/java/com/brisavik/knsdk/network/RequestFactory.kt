/*
 * Builds KNHttpRequest objects whose type is always KNHttpRequestType_Packet. One overload reports
 * results through an HttpListener and carries a cancel tag. The other reports through a lambda
 * that receives response bytes or a KNError, and it sets no cancel tag; both pass null as the last
 * constructor argument.
 */
package com.brisavik.knsdk.network

import com.brisavik.knsdk.common.network.http.KNHttpRequest
import com.brisavik.knsdk.common.network.http.KNHttpRequestType
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.listener.HttpListener

object RequestFactory {

    /**
     * Creates a packet request with a http listener.
     */
    fun createPacketRequest(aUrl: String,
                            params: Any?,
                            cancelTag: String?,
                            httpListener: HttpListener?
    ): KNHttpRequest {
        return KNHttpRequest(aUrl, params, KNHttpRequestType.KNHttpRequestType_Packet, cancelTag, httpListener, null)
    }

    /**
     * Creates a packet request with a callback.
     */
    fun createPacketRequest(aUrl: String,
                            params: Any?,
                            callback: ((ByteArray?, KNError?) -> Unit)?
    ): KNHttpRequest {
        return KNHttpRequest(aUrl, params, KNHttpRequestType.KNHttpRequestType_Packet, null, callback, null)
    }
}
