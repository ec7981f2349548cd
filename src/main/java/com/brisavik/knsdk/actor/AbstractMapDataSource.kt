/*
 * What a map data source shares: its cache directory, its SQLite database of the fetched
 * resources (one table each, rows of id, version, data and md5) and request, which answers a
 * resource from that database when the stored version is the one asked for, and otherwise checks
 * it with the server (UpdateDataHandler: download URL and MD5, then the download) and stores what
 * comes back. The answer holds "key", "version", "data" (bytes) and "md5".
 */
package com.brisavik.knsdk.actor

import com.brisavik.knsdk.common.network.http.KNHttpRequestType
import com.brisavik.knsdk.core.DataPath
import com.brisavik.knsdk.core.MapFetcher
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.objects.error
import com.brisavik.knsdk.map.knmaploader.worker.manager.MapResourceManager
import com.brisavik.knsdk.map.knmaploader.worker.manager.UpdateDataHandler
import com.brisavik.knsdk.mapdata.UpdateWorkData
import com.brisavik.knsdk.request.MeshLoader
import java.io.Serializable
import kotlinx.coroutines.runBlocking

abstract class AbstractMapDataSource {
    var mapPath: String? = null
    var mapDb: MeshCacheDatabase? = null

    /** The database a map download writes into, apart from the one mapDb reads. */
    var downloadMapDb: MeshCacheDatabase? = null
    private val resourceManager = MapResourceManager()

    fun cacheDir(): String? = mapPath

    fun setCacheDir(path: String?) {
        mapPath = path
    }

    fun currentDatabase(): MeshCacheDatabase? = mapDb

    fun setDatabase(database: MeshCacheDatabase?) {
        mapDb = database
    }

    /** The stored row ("id", "version", "data", "md5") of id in table, or null. */
    fun readRecord(table: String, id: Int): Map<String, Serializable>? =
        mapDb?.let { runBlocking { it.fetchRow(table, id) } }

    /** Loads the resource at path (tries times at most) and answers it as a MapResponse. */
    fun fetch(index: Int, path: String, dataPath: DataPath, tries: Int, fetchRequest: MapFetcher.MapFetchRequest?): MapResponse =
        MeshLoader().load(index, path, dataPath, tries, fetchRequest)

    fun request(
        table: String,
        id: Int,
        version: Int,
        baseUrl: String,
        path: String,
        type: KNHttpRequestType,
        callback: (KNError?, HashMap<String, Any?>?) -> Unit
    ) {
        val database = mapDb
        val cached = readRecord(table, id)
        val url = baseUrl.trimEnd('/') + "/" + path.trimStart('/')
        UpdateDataHandler(resourceManager).checkVersion(UpdateWorkData(table, path, version, url, "$table/$id", type, cached)) { err, response ->
            val data = response?.get("data") as? ByteArray
            if (err != null || response == null) {
                callback(err ?: error(), null)
                return@checkVersion
            }
            val md5 = response["md5"] as? String
            if (database != null && data != null && md5 != null && (cached?.get("version") != version || cached["md5"] != md5)) {
                runBlocking { database.upsertRow(table, id, hashMapOf("version" to version, "data" to data, "md5" to md5), null) }
            }
            callback(null, HashMap(response))
        }
    }
}
