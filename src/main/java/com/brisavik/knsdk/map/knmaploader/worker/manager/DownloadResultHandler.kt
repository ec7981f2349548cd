/*
 * Handles the reply to an update request, which is an error or a URL and MD5 pair. It either
 * passes the error on, returns the request's current bytes, or starts an HTTP GET that
 * ResponseHandler and DownloadCompleteHandler finish. The cached MD5 is read from md5Ref when
 * invoke runs, so it must be set before then.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.display.MeshCacheStore
import com.brisavik.knsdk.mapdata.UpdateWorkData
import com.brisavik.knsdk.network.HttpRequestFactory
import kotlin.jvm.internal.Ref

internal class DownloadResultHandler(
    private val callback: ((KNError?, Map<String, Any?>?) -> Unit)?,
    private val md5Ref: Ref.ObjectRef<String?>,
    private val request: UpdateWorkData,
    private val loader: UpdateDataHandler
) : Function3<KNError?, String?, String?, Unit> {
    override fun invoke(error: KNError?, url: String?, md5: String?) {
        when {
            error != null -> {
                callback?.invoke(error, null)
            }

            // With nothing to fetch, the callback gets the request's bytes and the stored MD5. The
            // bytes are null if "data" is not a ByteArray.
            url.isNullOrEmpty() || md5.isNullOrEmpty() -> {
                callback?.invoke(null, mapOf("key" to request.key, "version" to request.version, "data" to (request.cachedData?.get("data") as? ByteArray), "md5" to md5Ref.element))
            }

            // When the checksums match (for example "abc" and "abc"), the download is skipped, but
            // the status listener is still told first.
            md5 == md5Ref.element -> {
                MeshCacheStore.statusListener?.onMeshStatus(request.key, request.path, request.version, md5)
                callback?.invoke(null, mapOf("key" to request.key, "version" to request.version, "data" to (request.cachedData?.get("data") as? ByteArray), "md5" to md5Ref.element))
            }

            else -> {
                val requestType = request.requestType
                val completeHandler = DownloadCompleteHandler(callback, request, md5)
                HttpRequestFactory.createRequest(url, requestType, ResponseHandler(0, requestType, loader, md5, url, completeHandler))
                    .execute("GET")
            }
        }
    }
}
