/*
 * The offline download's requests to the map server: meshLoader fetches the list of files of one
 * level (a JSON array of {name, url, path, size}) from the server's URL and the list's path.
 */
package com.brisavik.knsdk.display

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.objects.errorWithCode
import org.json.JSONArray
import java.net.URL

object DownloadServices {
    val meshLoader = MapListLoader()

    class MapListLoader {
        fun loadMapList(level: Int, url: String, path: String, callback: (KNError?, List<FileEntry>?) -> Unit) {
            val list = try {
                JSONArray(URL(url.trimEnd('/') + "/" + path.trimStart('/')).readText())
            } catch (e: Exception) {
                return callback(errorWithCode("C101", "map list of level $level: ${e.message}"), null)
            }
            callback(null, (0 until list.length()).map { i ->
                list.getJSONObject(i).let { FileEntry(it.getString("name"), it.getString("url"), it.optString("path", null), it.optLong("size")) }
            })
        }
    }
}
