/*
 * Fetches one piece of map data from the map server: up to the given number of tries, a redirect
 * to the current version followed, and the bytes checked against the MD5 the server sent.
 */
package com.brisavik.knsdk.request

import com.brisavik.knsdk.actor.MapResponse
import com.brisavik.knsdk.common.objects.errorWithCode
import com.brisavik.knsdk.core.DataPath
import com.brisavik.knsdk.core.MapFetcher
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class MeshLoader {
    fun load(index: Int, path: String, dataPath: DataPath, tries: Int, fetchRequest: MapFetcher.MapFetchRequest?): MapResponse {
        var reason = ""
        // Always at least one try, even for 0 or negative tries. With tries = 3 there are up to
        // three connections, and the first good answer returns at once.
        repeat(maxOf(tries, 1)) {
            try {
                val connection = URL(dataPath.url).openConnection() as HttpURLConnection
                connection.instanceFollowRedirects = true
                try {
                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        val data = connection.inputStream.use { it.readBytes() }
                        // With no md5 header the bytes are taken unchecked. The compare ignores
                        // case because md5Of gives lowercase hex.
                        val md5 = connection.getHeaderField("md5")
                        // A missing or non-numeric version header gives version 0.
                        val version = connection.getHeaderField("version")?.toIntOrNull() ?: 0
                        if (md5 == null || md5.equals(md5Of(data), ignoreCase = true)) {
                            // Returning from inside repeat leaves load at once; the finally block
                            // still disconnects.
                            return MapResponse(null, data, version, md5)
                        }
                        // reason is overwritten on each try, so only the last failure is reported.
                        reason = "md5 mismatch of $path"
                    } else {
                        reason = "HTTP ${connection.responseCode} for $path"
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                reason = e.message ?: e.toString()
            }
        }
        // Reached only when every try failed: an error with code C020, no data and version 0.
        return MapResponse(errorWithCode("C020", "Network Request Failed - $reason"), null, 0, null)
    }

    private fun md5Of(data: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(data).joinToString("") { "%02x".format(it) }
}
