package com.brisavik.knsdk.network

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.download.FileDownloadInfo
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okio.buffer

/**
 * Reads each answer's body through a ProgressForwardingSource, so its bytes are counted and
 * progress reaches the callback as it is read; an answer that failed reaches the callback as a
 * C020 error.
 */
class ResponseInterceptor(
    private val url: String?,
    private val callback: ((KNError?, FileDownloadInfo?) -> Unit)?,
    private val globalInfo: FileDownloadInfo,
    private val totalLength: Long,
    private val progressInfo: FileDownloadInfo?,
) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (!response.isSuccessful) {
            callback?.invoke(KNError("C020", "Network Request Failed - " + response.code), null)
        }
        val body = response.body ?: return response
        val progress = RequestProgress(url, callback, globalInfo, totalLength, progressInfo)
        val source = ProgressForwardingSource(body.source(), progress).buffer()
        return response.newBuilder().body(source.asResponseBody(body.contentType(), body.contentLength())).build()
    }
}
