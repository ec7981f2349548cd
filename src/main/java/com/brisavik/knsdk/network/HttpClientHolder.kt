/*
 * Builds one OkHttpClient per holder for file transfers, wiring in byte counting and progress
 * reporting. A first interceptor stamps each request with headers and adds its body length to the
 * shared FileDownloadInfo and, in debug mode, to NetworkTrafficStats. A ResponseInterceptor then
 * receives the URL, callback and progress state. The connection pool and dispatcher come from
 * DispatcherProvider.
 */
package com.brisavik.knsdk.network

import com.brisavik.knsdk.KN_DEBUG_MODE
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.download.FileDownloadInfo
import com.brisavik.knsdk.http.shared.DispatcherProvider
import com.brisavik.knsdk.stats.NetworkTrafficStats
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

class HttpClientHolder(
    url: String?,
    callback: ((KNError?, FileDownloadInfo?) -> Unit)?,
    globalInfo: FileDownloadInfo,
    totalLength: Long,
    progressInfo: FileDownloadInfo?
) {
    val client = OkHttpClient.Builder()
        .addInterceptor { chain ->
            var request = chain.request()
            val requestBody = request.body

            // Connection: close asks the server not to keep the connection alive, and
            // sdk-request-time carries the send time in epoch milliseconds.
            request = request.newBuilder()
                .addHeader("Connection", "close")
                .addHeader("sdk-request-time", System.currentTimeMillis().toString())
                .build()

            val contentLength = requestBody?.contentLength() ?: 0L
            if (KN_DEBUG_MODE()) {
                NetworkTrafficStats.totalSentBytes += contentLength
                // Per-URL counts are kept only for a non-null URL and a positive body length, and
                // they add up across requests to the same URL.
                url?.takeIf { contentLength > 0 }?.let { urlKey ->
                    NetworkTrafficStats.sentBytesByUrl[urlKey] = NetworkTrafficStats.sentBytesByUrl[urlKey]?.plus(contentLength) ?: contentLength
                }
            }
            // This count is taken regardless of debug mode, on the same globalInfo that is handed
            // to the ResponseInterceptor.
            globalInfo.requestBytes += contentLength
            chain.proceed(request)
        }
        .connectionPool(DispatcherProvider.connectionPool())
        .dispatcher(DispatcherProvider.dispatcher())
        .addInterceptor(
            ResponseInterceptor(url, callback, globalInfo, totalLength, progressInfo)
        )
        .callTimeout(2, TimeUnit.MINUTES)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * For callers without a known total size or a separate progress object, this passes
     * totalLength 0 and progressInfo null.
     */
    constructor(
        url: String?,
        callback: ((KNError?, FileDownloadInfo?) -> Unit)?,
        globalInfo: FileDownloadInfo
    ) : this(url, callback, globalInfo, 0L, null)

}
