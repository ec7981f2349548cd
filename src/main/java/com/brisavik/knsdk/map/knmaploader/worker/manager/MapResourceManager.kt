/*
 * Finds where a map resource is served and its MD5 before it is downloaded: a HEAD request on the
 * resource's URL (a path is taken on the map server of the configuration) that follows the
 * server's redirect from an old version to the current one. The callback gets the final URL and
 * the server's md5 header, or an error when the resource can't be had.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.objects.errorWithCode
import com.brisavik.knsdk.coroutine.AppDispatchers
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MapResourceManager {
    companion object {
        fun requestData(
            owner: MapResourceManager,
            id: Int,
            callId: String,
            url: String,
            useCache: Boolean,
            log: String?,
            callback: (KNError?, String?, String?) -> Unit,
            priority: Int
        ) {
            CoroutineScope(AppDispatchers.getDispatcher()).launch {
                val absolute = if (url.startsWith("http://") || url.startsWith("https://")) url
                    else (KNSDK.configuration?.mapServerUrl ?: "").trimEnd('/') + "/" + url.trimStart('/')
                var connection: HttpURLConnection? = null
                try {
                    connection = URL(absolute).openConnection() as HttpURLConnection
                    connection.requestMethod = "HEAD"
                    connection.connectTimeout = 20000
                    connection.readTimeout = 30000
                    val code = connection.responseCode
                    if (code == 200) callback(null, connection.url.toString(), connection.getHeaderField("md5"))
                    else callback(errorWithCode("C200", "File not Found"), null, null)
                    connection.disconnect()
                } catch (e: Exception) {
                    connection?.disconnect()
                    callback(KNError("C020", "Network Request Failed - $e"), null, null)
                }
            }
        }
    }
}
