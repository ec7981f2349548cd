/*
 * Where the SDK keeps its files (under the app's external files dir, or its files dir when there
 * is none) and the gateway's URLs.
 */
package com.brisavik.knsdk

import java.io.File

fun KNGetRootDir(): String =
    (KNSDK.appContext.getExternalFilesDir(null) ?: KNSDK.appContext.filesDir).absolutePath + File.separator + "KNSDK"

fun KNMakeDirIfNotExist(path: String) {
    File(path).mkdirs()
}

fun KNGetMapDir(): String = KNGetRootDir() + File.separator + "map"

fun KNGetZipDir(): String = KNGetRootDir() + File.separator + "zip"

fun KNGetNetworkLinkDir(): String = KNGetRootDir() + File.separator + "networklink"

fun KNGetUrlForGWServer(path: String): String = KNSDK.gwUrl.trimEnd('/') + "/" + path

/** The version of the map data stored on this device; the configuration's map data version once loaded. */
var localMapVersion: String = "0"

// Paths on the map server (relative to its base URL) of each kind of map data.
fun KN_MAP_MESH_GEOMETRY_PATH(level: Int, meshCode: Int, dataVersion: Int): String = "map/geometry/$level/$meshCode/$dataVersion"

fun KN_MAP_MESH_TEXT_KO_PATH(level: Int, meshCode: Int, dataVersion: Int): String = "map/text/ko/$level/$meshCode/$dataVersion"

fun KN_MAP_MESH_TEXT_EN_PATH(level: Int, meshCode: Int, dataVersion: Int): String = "map/text/en/$level/$meshCode/$dataVersion"

fun KN_MAP_MESH_TRAFFIC_PATH(level: Int, meshCode: Int): String = "map/traffic/$level/$meshCode"

fun KN_MAP_MESH_PARKING_PATH(meshCode: Int): String = "map/parking/$meshCode"

fun KN_MAP_POI_ICON_PATH(iconName: String): String = "map/poi/$iconName.png"

fun KN_MAP_SCALES_POI_ICON_PATH(iconName: String, ext: String, prefix: String): String = "map/poi/$prefix/$iconName.$ext"

// Paths on the network link server of one road-network tile and one indoor floor.
fun KN_NETWORKLINK_NETWORKMESH_PATH(tile: Int): String = "link/network/$tile"

fun KN_NETWORKLINK_INDOORMESH_PATH(floor: Int): String = "link/indoor/$floor"

private const val DOWNLOAD_PREFS = "KNSDK_download"

private fun downloadPrefs() = KNSDK.appContext.getSharedPreferences(DOWNLOAD_PREFS, android.content.Context.MODE_PRIVATE)

/** Puts the offline map files already downloaded into [points], keyed by their URL path. */
fun KNGetDownloadPoint(pointId: Int, points: HashMap<String, com.brisavik.knsdk.actor.DownloadItem>, clear: Boolean) {
    if (clear) KNClearDownloadPoint(pointId)
    val list = org.json.JSONArray(downloadPrefs().getString("points", "[]"))
    for (i in 0 until list.length()) {
        val o = list.getJSONObject(i)
        points[o.getString("path")] = com.brisavik.knsdk.actor.DownloadItem(o.getString("name"), o.getString("type"), o.getString("path"), o.getLong("size"))
    }
}

/** Forgets the downloaded offline map files (of the point that is replaced). */
fun KNClearDownloadPoint(pointId: Int) {
    downloadPrefs().edit().remove("points").apply()
}

/** Records the offline map files that are now downloaded. */
fun KNUpdateDownloadPoint(items: Collection<com.brisavik.knsdk.actor.DownloadItem>) {
    val list = org.json.JSONArray()
    items.forEach { list.put(org.json.JSONObject().put("name", it.name).put("type", it.type).put("path", it.path).put("size", it.size)) }
    downloadPrefs().edit().putString("points", list.toString()).apply()
}

/** Saves a download's progress (percent) and, when known, the bytes it holds so far. */
fun KNSavedProcess(progress: Float, startTime: Long, bytes: Long, processId: Int) {
    val edit = downloadPrefs().edit().putFloat("progress_$processId", progress)
    if (bytes > 0) edit.putLong("size_$processId", bytes)
    edit.apply()
}

/** The bytes a download has saved so far. */
fun KNGetDownloadFileSize(processId: Int): Long = downloadPrefs().getLong("size_$processId", 0L)
