/*
 * Builds the GET requests of the map data loader: each reports the answer's bytes or a KNError to
 * its callback. A path that is not absolute is taken on the map server of the configuration.
 */
package com.brisavik.knsdk.network

import com.brisavik.knsdk.common.network.http.KNHttpRequest
import com.brisavik.knsdk.common.network.http.KNHttpRequestType
import com.brisavik.knsdk.common.objects.KNError

object HttpRequestFactory {
    fun create(url: String, requestType: KNHttpRequestType, callback: (ByteArray?, KNError?) -> Unit): KNHttpRequest =
        KNHttpRequest(url, null, requestType, null, callback, null)

    fun createRequest(url: String, requestType: KNHttpRequestType, callback: (ByteArray?, KNError?) -> Unit): KNHttpRequest =
        create(url, requestType, callback)
}
