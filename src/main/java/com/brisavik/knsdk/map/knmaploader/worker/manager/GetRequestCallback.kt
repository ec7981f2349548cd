/*
 * Answer of a plain GET of the map data loader: the caller gets the error, or the bytes ("data")
 * with the URL they came from. fetchItem is the step every item load shares after its resource
 * check: it downloads the item from the URL the check answered, checks the bytes against the MD5
 * the check gave, puts both on the item and runs its store task, or hands the error on.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

import com.brisavik.knsdk.common.network.http.KNHttpRequestType
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.objects.error
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.mesh.MeshPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class GetRequestCallback(
    private val tileY: Int,
    private val callType: KNHttpRequestType,
    private val loader: MapDataLoader,
    private val callID: String,
    private val url: String,
    private val callback: ((error: KNError?, response: Map<String, Any?>?) -> Unit)?,
    private val isWorker: Boolean
) : (ByteArray?, KNError?) -> Unit {
    override fun invoke(data: ByteArray?, error: KNError?) {
        if (error != null || data == null) callback?.invoke(error ?: error(), null)
        else callback?.invoke(null, mapOf("data" to data, "url" to url))
    }
}

internal fun fetchItem(
    item: MeshPayload,
    error: KNError?,
    dataUrl: String?,
    md5: String?,
    loader: MapDataLoader,
    callID: String,
    useCache: Boolean,
    onError: (KNError) -> Unit,
    store: suspend () -> Unit
) {
    if (error != null || dataUrl == null) {
        onError(error ?: error())
        return
    }
    MapDataLoader.requestGet(item.id, KNHttpRequestType.KNHttpRequestType_Packet, loader, dataUrl, callID, { err, response ->
        val data = response?.get("data") as? ByteArray
        if (err != null || data == null) {
            onError(err ?: error())
        } else if (md5 != null && md5Hex(data) != md5) {
            onError(KNError("C000", "MD5 mismatch: $dataUrl"))
        } else {
            item.data = data
            item.md5 = md5
            CoroutineScope(AppDispatchers.getDispatcher()).launch { store() }
        }
    }, useCache)
}
