/*
 * MapDataManager's answers to its two attribute requests. poly/poly.info (record 0) is JSON:
 *   {"scale": s, "mbr": [minX, minY, maxX, maxY],
 *    "geometry" | "text" | "traffic": [{"id", "cellWidth", "cellHeight", "columns", "rows"}, ...] (in the order of the levels),
 *    "levels": [{"minScale", "maxScale"}, ...] (the camera scales of each level, coarsest first),
 *    "parkingLots": [{"id", "name", "mbr", "outline": [x, y, ...], "floors": [{"floorIdx", "refIdx", "name"}]}],
 *    "parkingRanges": [{"minScale", "maxScale", "lod"}]}
 * MapLoadCallback reads the answer's bytes as that JSON; MapJsonCallback sets the grids (here and
 * in MapInfoStore), the session's level data and level tables, the parking lots (KNMeshCacheLoader.parkingMapInfo),
 * the parking collection and fresh caches. poly/poly_default.style (record 10000) is stored by the
 * request itself; it is JSON too: {"dayColor": [r, g, b, a], "nightColor": [r, g, b, a],
 * "items": {"<layer id>": style item (StyleConverter)}}. DefaultStyleLoadCallback makes it the
 * default (drive) style of MapDownloadCache and tells StyleLoadCallback the outcome. complete hears
 * only of a failure.
 */
package com.brisavik.knsdk.display

import androidx.collection.LruCache
import com.brisavik.knsdk.KN_MAP_MESH_PARKING_PATH
import com.brisavik.knsdk.common.network.http.KNHttpRequestType
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.objects.error
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.converter.StyleConverter
import com.brisavik.knsdk.decoder.ParkingMeshDecoder
import com.brisavik.knsdk.layer.ParkingFloor
import com.brisavik.knsdk.map.MapEntry
import com.brisavik.knsdk.maploader.KNMeshCacheLoader
import com.brisavik.knsdk.meshinfo.MapMeshInfo
import com.brisavik.knsdk.parking.MapCollection
import com.brisavik.knsdk.session.LevelRange
import com.brisavik.knsdk.session.LevelTable
import com.brisavik.knsdk.session.MapDownloadCache
import com.brisavik.knsdk.session.MapLevel
import com.brisavik.knsdk.session.MapLevelData
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.store.MapInfoStore
import com.brisavik.knsdk.style.BackgroundStyle
import com.brisavik.knsdk.style.MapStyle
import com.brisavik.knsdk.styleinfo.BoundsInfo
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

internal class MapLoadCallback(private val handler: MapJsonCallback) : (KNError?, HashMap<String, Any?>?) -> Unit {
    override fun invoke(err: KNError?, result: HashMap<String, Any?>?) {
        val data = result?.get("data") as? ByteArray
        val json = try {
            data?.let { JSONObject(it.toString(Charsets.UTF_8)) }
        } catch (e: Exception) {
            null
        }
        handler(if (json == null) err ?: error() else null, json)
    }
}

internal class MapJsonCallback(
    private val manager: MapDataManager,
    private val complete: ((error: KNError) -> Unit)?,
) : (KNError?, JSONObject?) -> Unit {
    override fun invoke(err: KNError?, json: JSONObject?) {
        if (err != null || json == null) {
            complete?.invoke(err ?: error())
            return
        }
        val scale = json.optDouble("scale", 1.0).toFloat()
        val mbr = mbrOf(json.optJSONArray("mbr"))
        val levels = objects(json.optJSONArray("levels")).map { MapLevel(it.optDouble("minScale").toFloat(), it.optDouble("maxScale").toFloat()) }
        MapSession.levelData = MapLevelData(scale, mbr, levels).apply { loaded = true }
        MapSession.textLevelData = MapSession.levelData
        MapSession.levelGroup = MapSession.levelData
        // a zoom's geometry, text and traffic level: the index of the level whose camera scales hold it
        MapSession.geometryLevelTable = LevelTable(levels.mapIndexed { index, level -> LevelRange(level.minScale, level.maxScale, index) })
        MapSession.textLevelTable = MapSession.geometryLevelTable
        MapSession.trafficLevelTable = MapSession.geometryLevelTable

        val lots = objects(json.optJSONArray("parkingLots")).map { lot ->
            val outline = lot.optJSONArray("outline") ?: JSONArray()
            MapEntry(
                lot.optInt("id"), lot.optString("name"), mbrOf(lot.optJSONArray("mbr")),
                (0 until outline.length() / 2).map { FloatPoint(outline.optDouble(2 * it).toFloat(), outline.optDouble(2 * it + 1).toFloat()) },
                objects(lot.optJSONArray("floors")).map {
                    ParkingFloor(it.optDouble("floorIdx").toFloat(), it.optInt("refIdx"), it.optString("name"))
                },
            )
        }
        val ranges = objects(json.optJSONArray("parkingRanges")).map {
            KNMeshCacheLoader.LodRange(it.optDouble("minScale").toFloat(), it.optDouble("maxScale").toFloat(), it.optInt("lod"))
        }
        val parkingLots = KNMeshCacheLoader.ParkingMapInfo(scale, lots, ranges)
        KNMeshCacheLoader.parkingMapInfo = parkingLots
        manager.mapCollection = MapCollection(parkingLots) { parkingLotId, done ->
            manager.request("attribute", PARKING_RECORD + parkingLotId, manager.parkingLotVersion, manager.parkingLotUrl,
                KN_MAP_MESH_PARKING_PATH(parkingLotId), KNHttpRequestType.KNHttpRequestType_Packet) { err, result ->
                val data = result?.get("data") as? ByteArray
                done(if (err == null && data != null) ParkingMeshDecoder(scale, mbr).decode(parkingLotId, data) else null)
            }
        }

        with(manager.cacheSet) {
            cachedDriveGeometryMeshs = LruCache(MESH_CACHE_SIZE)
            cachedDriveTextMeshs = LruCache(MESH_CACHE_SIZE)
            cachedDrivePoiIcons = LruCache(ICON_CACHE_SIZE)
            cachedSearchGeometryMeshs = LruCache(MESH_CACHE_SIZE)
            cachedSearchTextMeshs = LruCache(MESH_CACHE_SIZE)
            cachedSearchPoiIcons = LruCache(ICON_CACHE_SIZE)
            cachedAutoDriveGeometryMeshs = LruCache(MESH_CACHE_SIZE)
            cachedAutoDriveTextMeshs = LruCache(MESH_CACHE_SIZE)
            cachedAutoDrivePoiIcons = LruCache(ICON_CACHE_SIZE)
            cachedAutoSearchGeometryMeshs = LruCache(MESH_CACHE_SIZE)
            cachedAutoSearchTextMeshs = LruCache(MESH_CACHE_SIZE)
            cachedAutoSearchPoiIcons = LruCache(ICON_CACHE_SIZE)
        }
        manager.cachedTrafficMeshs = LruCache(MESH_CACHE_SIZE)
        manager.meshesOnLoading = ConcurrentHashMap()
        manager.iconsOnLoading = ConcurrentHashMap()
        // the grids last: a query starts as soon as it sees them
        manager.mapInfo = gridOf(scale, mbr, json.optJSONArray("geometry"))
        manager.searchMapInfo = gridOf(scale, mbr, json.optJSONArray("text"))
        manager.gridInfo = gridOf(scale, mbr, json.optJSONArray("traffic"))
        MapInfoStore.mapInfo = manager.mapInfo
        MapInfoStore.searchMapInfo = manager.searchMapInfo
        MapInfoStore.gridInfo = manager.gridInfo
    }

    private fun objects(array: JSONArray?): List<JSONObject> =
        (0 until (array?.length() ?: 0)).mapNotNull { array?.optJSONObject(it) }

    private fun mbrOf(array: JSONArray?): MBR =
        MBR(IntPoint(array?.optInt(0) ?: 0, array?.optInt(1) ?: 0), IntPoint(array?.optInt(2) ?: 0, array?.optInt(3) ?: 0))

    private fun gridOf(scale: Float, mbr: MBR, levels: JSONArray?): MapMeshInfo =
        MapMeshInfo(scale, mbr, objects(levels).map {
            MapMeshInfo.Level(it.optInt("id"), it.optInt("cellWidth"), it.optInt("cellHeight"), it.optInt("columns"), it.optInt("rows"))
        })

    companion object {
        const val MESH_CACHE_SIZE = 200
        const val ICON_CACHE_SIZE = 300

        /** The attribute records of the parking layer sets are 20000 + lot id. */
        const val PARKING_RECORD = 20000
    }
}

internal class StyleLoadCallback(
    private val manager: MapDataManager,
    private val complete: ((error: KNError) -> Unit)?,
) : (KNError?) -> Unit {
    override fun invoke(error: KNError?) {
        if (error != null) complete?.invoke(error)
    }
}

internal class DefaultStyleLoadCallback(
    private val manager: MapDataManager,
    private val styleCallback: StyleLoadCallback,
) : (KNError?, HashMap<String, Any?>?) -> Unit {
    override fun invoke(err: KNError?, result: HashMap<String, Any?>?) {
        val style = try {
            (result?.get("data") as? ByteArray)?.let { styleOf(JSONObject(it.toString(Charsets.UTF_8))) }
        } catch (e: Exception) {
            null
        }
        if (style != null) MapDownloadCache.driveStyle = style
        styleCallback(if (style != null) null else err ?: error())
    }

    /** Items that fail to convert are left out, as the style store's loader leaves them. */
    private fun styleOf(json: JSONObject): MapStyle {
        val items = json.optJSONObject("items") ?: JSONObject()
        val styles = LinkedHashMap<Int, BoundsInfo>()
        for (key in items.keys()) {
            try {
                styles[key.toInt()] = StyleConverter.convert(items.getJSONObject(key).toString())
            } catch (e: Exception) {
            }
        }
        return MapStyle(BackgroundStyle(color(json.optJSONArray("dayColor")), color(json.optJSONArray("nightColor")), styles), null)
    }

    private fun color(rgba: JSONArray?): FloatArray? = rgba?.let { FloatArray(it.length()) { i -> it.getDouble(i).toFloat() } }
}
