/*
 * Decides whether an update item needs downloading by comparing the version in its cached data
 * with the version it requires. If they differ, the URL is fetched through
 * MapResourceManager.requestData and the result goes to DownloadResultHandler. If they match, the
 * answer is built from the cache alone.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.mapdata.UpdateWorkData
import kotlin.jvm.internal.Ref

class UpdateDataHandler(private val owner: MapResourceManager) {

    /**
     * The body is empty, so calling this has no effect.
     */
    fun acknowledge(consumeKey: String) {
    }

    fun checkVersion(
        workDataByUpdate: UpdateWorkData,
        onResult: (error: KNError?, response: Map<String, Any?>?) -> Unit
    ) {
        // The md5 is kept in a Ref so DownloadResultHandler can receive the value read from the
        // cache.
        val resMD5 = Ref.ObjectRef<String?>()
        // No cached data counts as version 0. For example, cached 3 against required 4 triggers a
        // download.
        val resVersion: Int =
            if(workDataByUpdate.cachedData != null){
                resMD5.element = workDataByUpdate.cachedData["md5"] as? String
                // The cast throws if "version" is missing or not an Int.
                workDataByUpdate.cachedData["version"] as Int
            }
            else
                0

        if (resVersion != workDataByUpdate.version) {
            workDataByUpdate.key.toString()
            MapResourceManager.requestData(
                owner,
                -1,
                workDataByUpdate.callId,
                workDataByUpdate.url,
                false,
                null,
                DownloadResultHandler(
                    callback = onResult,
                    md5Ref = resMD5,
                    request = workDataByUpdate,
                    loader = this
                ),
                80
            )
        } else {
            // The versions match, so the response is made from the cached "data" bytes and md5,
            // with no network call.
            val responseMap =
                mapOf(
                    "key" to workDataByUpdate.key,
                    "version" to workDataByUpdate.version,
                    "data" to workDataByUpdate.cachedData?.get("data") as? ByteArray,
                    "md5" to resMD5.element
                )
            onResult(null, responseMap)
        }
    }

}
