/*
 * Serves map data to the renderer from a local SQLite map database: it cuts the visible area into
 * grid cells, returns cached geometry, text and traffic meshes, and launches background load tasks
 * for cells that are missing. It also swaps, backs up, resets and promotes the map database files
 * on disk. Parking-lot layer, floor and occupancy requests are passed on to a MapCollection and a
 * ParkingStatusRequester. The nullable map infos, mesh sets, LRU caches and in-flight key maps are
 * shared state, and every reset path runs in one order: close both databases, null the infos here
 * and in MapInfoStore or MeshSetStore, empty the caches, then reopen through openMapDatabase.
 * Query methods report to listener with a number for each data kind, 0 for geometry, 1 for text, 2
 * for traffic and a resolution value for icons.
 */
package com.brisavik.knsdk.display

import android.app.Application
import android.graphics.Bitmap

import androidx.collection.LruCache

import com.brisavik.knsdk.KNClearDownloadPoint
import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.KNGetDownloadFileSize
import com.brisavik.knsdk.KNGetMapDir
import com.brisavik.knsdk.KNLanguageType
import com.brisavik.knsdk.KNLog
import com.brisavik.knsdk.KNMapMode
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.localMapVersion
import com.brisavik.knsdk.mapLoadModeInternal
import com.brisavik.knsdk.actor.AbstractMapDataSource
import com.brisavik.knsdk.atlas.BitmapAtlas
import com.brisavik.knsdk.actor.FloatBytes
import com.brisavik.knsdk.core.DataPath
import com.brisavik.knsdk.actor.DatabaseFlushTask
import com.brisavik.knsdk.core.MapFetcher
import com.brisavik.knsdk.actor.FetchResultCallback
import com.brisavik.knsdk.actor.MeshCacheDatabase
import com.brisavik.knsdk.actor.MapFileNames
import com.brisavik.knsdk.meshbuilder.MeshBuilder
import com.brisavik.knsdk.common.network.http.KNHttpRequestType
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.objects.error
import com.brisavik.knsdk.common.objects.errorWithCode
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.common.util.TrafficColorPicker
import com.brisavik.knsdk.common.util.OnDownloadStateListener
import com.brisavik.knsdk.coroutine.CoroutineDispatchers
import com.brisavik.knsdk.layer.DbLayerData
import com.brisavik.knsdk.layer.LayerData
import com.brisavik.knsdk.layer.parking.ParkingArea
import com.brisavik.knsdk.lod.LodManager
import com.brisavik.knsdk.map.MapEntry
import com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.GeometryLayerType
import com.brisavik.knsdk.map.knmaploader.parking.settings.deliver.KNMapParkingLot
import com.brisavik.knsdk.map.knmaploader.parking.settings.deliver.KNMapParkingLotFloor
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme
import com.brisavik.knsdk.cache.CacheSettings
import com.brisavik.knsdk.listeners.MapEventListener
import com.brisavik.knsdk.mesh.GeometryMesh
import com.brisavik.knsdk.mesh.MapMesh
import com.brisavik.knsdk.mesh.ParkingMesh
import com.brisavik.knsdk.mesh.TrafficMesh
import com.brisavik.knsdk.meshdata.TextMesh
import com.brisavik.knsdk.meshinfo.MapMeshInfo
import com.brisavik.knsdk.meshinfo.TrafficGridInfo
import com.brisavik.knsdk.meshset.MeshSet
import com.brisavik.knsdk.parking.MapCollection
import com.brisavik.knsdk.maploader.ParkingDataService
import com.brisavik.knsdk.mesh.MeshTile
import com.brisavik.knsdk.store.MapInfoStore
import com.brisavik.knsdk.maploader.KNMeshCacheLoader
import com.brisavik.knsdk.session.MapLevelData
import com.brisavik.knsdk.store.MeshSetStore
import com.brisavik.knsdk.util.FontType

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.Serializable
import java.net.URL
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * The constructor values fix the remote sources for the session. mapUrl and mapVersion drive the
 * database request and the versioned file names, and languageType picks the attribute record read
 * by getAttributeBytes. The instance also serves as its own CacheSettings through cacheSettings.
 */
internal class MapDataManager(
    val mapUrl: String,
    val mapVersion: Int,
    private val ctlMapUrl: String,
    private val ctlMapVersion: Int,
    val poiIconUrl: String,
    val poiIconVersion: Int,
    val parkingLotUrl: String,
    val parkingLotVersion: Int,
    private val isLocalMode: Boolean,
    val languageType: KNLanguageType,
) : AbstractMapDataSource(), MapController, CacheSettings {

    /**
     * All twelve caches inside are lateinit, so any access throws until they have been assigned.
     * This includes evictAllCaches, which every reset path calls.
     */
    val cacheSet = TrafficCacheSet()

    /**
     * Receives onLoadResult when a query was served entirely from cache with everything in frame,
     * and onLoadStart when something was short. The first argument tells the data kind.
     */
    var listener: MapEventListener? = null

    /**
     * Used for single-floor and per-layer status requests, which are dropped without any callback
     * while it is null. Multi-floor requests use ParkingStatusRequester from ParkingStatusStore
     * instead.
     */
    var parkingStatusRequester: ParkingDataService.ParkingStatusLoader? = null

    /**
     * Twelve LRU caches, indexed on three choices: drive or search display, auto mode on or off,
     * and data kind (geometry, text or POI icon). Geometry and text caches are keyed by mesh id,
     * and icon caches by "name_dbKey" strings.
     */
    class TrafficCacheSet {
        lateinit var cachedDriveGeometryMeshs: LruCache<Number, GeometryMesh>
        lateinit var cachedDriveTextMeshs: LruCache<Number, TextMesh>
        lateinit var cachedDrivePoiIcons: LruCache<String, IconCacheEntry>
        lateinit var cachedSearchGeometryMeshs: LruCache<Number, GeometryMesh>
        lateinit var cachedSearchTextMeshs: LruCache<Number, TextMesh>
        lateinit var cachedSearchPoiIcons: LruCache<String, IconCacheEntry>
        lateinit var cachedAutoDriveGeometryMeshs: LruCache<Number, GeometryMesh>
        lateinit var cachedAutoDriveTextMeshs: LruCache<Number, TextMesh>
        lateinit var cachedAutoDrivePoiIcons: LruCache<String, IconCacheEntry>
        lateinit var cachedAutoSearchGeometryMeshs: LruCache<Number, GeometryMesh>
        lateinit var cachedAutoSearchTextMeshs: LruCache<Number, TextMesh>
        lateinit var cachedAutoSearchPoiIcons: LruCache<String, IconCacheEntry>

        /**
         * Takes the 1-based display value built in getGeometryMeshes, not a KNDisplayType. It
         * subtracts one and compares the result with KNDisplayType_DRIVE.value, and every value
         * that does not match, including an unexpected one, falls to the search caches.
         */
        fun getGeometryCache(mapInfoId: Int, autoMode: Boolean): LruCache<Number, GeometryMesh> {
            return if (mapInfoId - 1 == KNDisplayType.KNDisplayType_DRIVE.value) {
                if (autoMode) cachedAutoDriveGeometryMeshs else cachedDriveGeometryMeshs
            } else {
                if (autoMode) cachedAutoSearchGeometryMeshs else cachedSearchGeometryMeshs
            }
        }

        fun getTextCache(autoMode: Boolean, displayType: KNDisplayType): LruCache<Number, TextMesh> {
            return if (displayType == KNDisplayType.KNDisplayType_DRIVE) {
                if (autoMode) cachedAutoDriveTextMeshs else cachedDriveTextMeshs
            } else {
                if (autoMode) cachedAutoSearchTextMeshs else cachedSearchTextMeshs
            }
        }

        fun getPoiIconCache(autoMode: Boolean, displayType: KNDisplayType): LruCache<String, IconCacheEntry> {
            return if (displayType == KNDisplayType.KNDisplayType_DRIVE) {
                if (autoMode) cachedAutoDrivePoiIcons else cachedDrivePoiIcons
            } else {
                if (autoMode) cachedAutoSearchPoiIcons else cachedSearchPoiIcons
            }
        }

        /**
         * Drops every entry in all twelve caches, so meshes and icons built from a database that
         * has just been closed or replaced are discarded.
         */
        fun evictAllCaches() {
            cachedDriveGeometryMeshs.evictAll()
            cachedDriveTextMeshs.evictAll()
            cachedDrivePoiIcons.evictAll()
            cachedSearchGeometryMeshs.evictAll()
            cachedSearchTextMeshs.evictAll()
            cachedSearchPoiIcons.evictAll()
            cachedAutoDriveGeometryMeshs.evictAll()
            cachedAutoDriveTextMeshs.evictAll()
            cachedAutoDrivePoiIcons.evictAll()
            cachedAutoSearchGeometryMeshs.evictAll()
            cachedAutoSearchTextMeshs.evictAll()
            cachedAutoSearchPoiIcons.evictAll()
        }
    }

    /**
     * Parking-lot index that supplies lots, zoom ranges and layer sets. Every reset path releases
     * it and sets it to null, and parking queries then return null or do nothing until it is
     * assigned again.
     */
    var mapCollection: MapCollection? = null

    /**
     * mapInfo is the grid for geometry meshes, searchMapInfo the grid for text meshes and gridInfo
     * the grid for traffic meshes. Each reset path clears all three together with their
     * MapInfoStore copies.
     */
    var mapInfo: MapMeshInfo? = null
    var searchMapInfo: MapMeshInfo? = null
    var gridInfo: TrafficGridInfo? = null

    /**
     * Volatile makes a write on one thread, such as the null set by a reset path, visible to
     * readers on other threads. The value is mirrored into MeshSetStore each time it is reset.
     */
    @Volatile
    var driveMeshSet: MeshSet? = null

    @Volatile
    var backupMeshSet: MeshSet? = null

    /**
     * The traffic cache is keyed by mesh id, which is levelId * 1000000 + cell index.
     * meshesOnLoading holds the keys of geometry loads already launched, and a query skips any
     * cell whose key is present. These are concurrent maps because both the querying thread and
     * tasks on the IO dispatcher can reach them.
     */
    lateinit var cachedTrafficMeshs: LruCache<Number, TrafficMesh>
    lateinit var meshesOnLoading: ConcurrentHashMap<String, String>
    lateinit var iconsOnLoading: ConcurrentHashMap<String, String>

    /**
     * Searches the parking lot list of KNMeshCacheLoader in order. It returns null when the list is
     * absent or no lot has the id, and a duplicate id resolves to the first match.
     */
    fun getMapPathById(id: Int): String? {
        val lots = KNMeshCacheLoader.parkingMapInfo?.parkingLots ?: return null
        for (lot in lots) {
            if (lot.id == id) {
                return lot.name
            }
        }
        return null
    }

    /**
     * Holds the cell indexes, not the full ids, of visible traffic meshes found expired during the
     * latest getTrafficMeshes call. It is cleared at the start of each call and by every reset
     * path.
     */
    val tileIdList: ArrayList<Int> = ArrayList<Int>()

    /**
     * Integer division truncates each size to whole MiB, so a file has to reach 261 MiB
     * (273,678,336 bytes) to count as oversized. A file of 260.9 MiB still counts as 260, and a
     * missing file counts as 0.
     */
    override val isExpired: Boolean get() = isMapFileOversized

    val isMapFileOversized :Boolean
        get() {
            val rootPath = KNGetMapDir()
            val backupMapFile = File(rootPath + File.separator + "map.sqlite_backup")
            val mapFile = File(rootPath + File.separator + "map.sqlite")
            val backupSize = if(backupMapFile.exists()) (backupMapFile.length()/1024/1024) else 0
            val currentSize = if(mapFile.exists()) (mapFile.length()/1024/1024) else 0
            return backupSize > 260 || currentSize > 260
        }

    val localMapSize: Long get() {
        var size : Long = 0
        var backup_size : Long = 0
        val rootPath = KNGetMapDir()
        val backupMapFile = File(rootPath + File.separator + "map.sqlite_backup")
        val mapFile = File(rootPath + File.separator + "map.sqlite")

        if(backupMapFile.exists()) backup_size = backupMapFile.length()
        if(mapFile.exists()) size = mapFile.length()

        return if(size > backup_size) backup_size else size
    }

    private val workerListenerSelf: MapDataManager = this

    /**
     * Returns this same instance, which implements CacheSettings itself.
     */
    override fun cacheSettings(): CacheSettings = workerListenerSelf

    /**
     * Only the path part of the data URL is passed to fetch, together with the fixed 5. The URL
     * constructor throws MalformedURLException for a malformed url before fetch is reached.
     */
    fun fetchData(level: Int, dataPath: DataPath, callback: MapFetcher.MapFetchRequest?) =
        fetch(level, URL(dataPath.url).path, dataPath, 5, callback)

    /**
     * Depth-first. Each subdirectory is emptied before its own delete, because File.delete fails
     * on a directory that is not empty. The directory passed in is kept. listFiles returns null
     * for a missing path or a plain file, which makes the call do nothing, and failed deletes are
     * ignored.
     */
    fun deleteDirectoryContents(directoryPath: String) {
        val directory = File(directoryPath)
        val files = directory.listFiles()
        if (files != null) {
            for (file in files) {
                if (file.isDirectory)
                    deleteDirectoryContents(file.absolutePath)
                val temp = File(file.absolutePath)
                if (temp.exists()) {
                    temp.delete()
                }
            }
        }
    }

    /**
     * mapId serves as the version number in the map_<version>.sqlite name that the download
     * database opens.
     */
    override fun switchToMapFile(i: Int) = preloadMap(i)

    fun preloadMap(mapId: Int) {
        openVersionedMapDatabase(KNSDK.application, mapId)
    }

    fun switchMap(mapId: Int, complete: ((error: KNError) -> Unit)?) {
        switchMapVersion(KNSDK.application, mapId, complete)
    }

    /**
     * Does nothing, and never calls complete, while mapCollection is null.
     */
    override fun requestParkingLot(mapId: Int, complete: (KNMapParkingLot?) -> Unit) {
        val collection = mapCollection
        if (collection != null) {
            collection.loadLayerSet(mapId, ParkingLotCallback(collection, mapId, complete))
        }
    }

    /**
     * Runs ParkingFloorsApplyTask in a new scope on the main dispatcher. The caller does not wait
     * for the task to finish.
     */
    fun applyParkingFloors(mapId: Int) {
        CoroutineScope(CoroutineDispatchers.ui.main()).launch {
            withContext(coroutineContext, ParkingFloorsApplyTask(this@MapDataManager, mapId))
        }
    }

    /**
     * Returns null only when mapCollection is null. An unknown mapId gives an empty list, so a
     * caller can tell a missing collection from a missing lot.
     */
    fun getMapBoundaryPoints(mapId: Int): List<FloatPoint>? {
        return mapCollection?.let {  mapCollection ->
            mapCollection.parkingLotsById[mapId]?.outline ?: emptyList()
        }
    }

    /**
     * Picks one of four attribute record ids from the language (Korean or any other) and the
     * display type (SEARCH or any other). For example, English with DRIVE selects 11002. The
     * record's "data" column is returned, or null when the record is missing or that column is not
     * a ByteArray.
     */
    fun getAttributeBytes(type: KNDisplayType) : ByteArray? {
        val i = when (languageType) {
            KNLanguageType.KNLanguageType_KOREAN -> when(type) {
                KNDisplayType.KNDisplayType_SEARCH -> {
                    11003
                }
                else -> {
                    11001
                }
            }
            else -> when(type) {
                KNDisplayType.KNDisplayType_SEARCH -> {
                    11004
                }
                else -> {
                    11002
                }
            }
        }

        val attribute = readRecord("attribute", i)
        var bytes : ByteArray? = null

        if (attribute != null) {
            bytes = attribute["data"].let { if (it is ByteArray) it else null }
        }

        return bytes
    }

    /**
     * Tears down all local map state. It closes both databases, drops the download job and its
     * download point, and deletes the map directory and its parent. Then it clears all in-memory
     * state and reopens through openMapDatabase. If any step in the try block throws, complete
     * receives C112 and the in-memory infos and caches stay as they were.
     */
    fun resetLocalMap(complete: ((error: KNError) -> Unit)?) {
        try {
            downloadMapDb?.close()
            downloadMapDb = null
            mapDb?.close()
            mapDb = null
            KNSDK.downloadJob = null
            KNClearDownloadPoint(localMapVersion.toInt())
            val mapTilesDir = File(mapPath + File.separator)
            // When the map directory has no parent, the directory itself takes the parent's place,
            // so the second deletion pass runs on the same folder again.
            val parentFolder = File(mapTilesDir.parent ?: mapTilesDir.path)

            // The parent folder is cleared only when the tiles directory existed. Its whole
            // contents go with it, not only map files.
            if(mapTilesDir.exists() && mapTilesDir.isDirectory) {

                deleteDirectoryContents(mapTilesDir.toString())
                val mapTilesDir = File(mapTilesDir.toString())
                if (mapTilesDir.exists()) {
                    mapTilesDir.delete()
                }

                if(parentFolder.exists() && parentFolder.isDirectory) {
                    deleteDirectoryContents(parentFolder.toString())
                    val parentFolder = File(parentFolder.toString())
                    if (parentFolder.exists()) {
                        parentFolder.delete()
                    }
                }
            }
        }
        catch (e: Exception) {
            complete?.invoke(errorWithCode("C112", "Failed to remove local map data"))
            return
        }
        // Reached only when the file deletions did not throw. The state below is cleared in the
        // same order as in switchMapVersion and swapMapBackups.
        val appCtx: Application = KNSDK.application
        mapInfo = null
        MapInfoStore.mapInfo = null

        searchMapInfo = null
        MapInfoStore.searchMapInfo = null

        gridInfo = null
        MapInfoStore.gridInfo = null

        cacheSet.evictAllCaches()
        cachedTrafficMeshs.evictAll()
        meshesOnLoading.clear()
        iconsOnLoading.clear()
        tileIdList.clear()
        driveMeshSet = null
        MeshSetStore.driveMeshSet = driveMeshSet
        backupMeshSet = null
        MeshSetStore.backupMeshSet = backupMeshSet

        mapCollection?.release()
        mapCollection = null
        // complete is passed on, so the caller learns the result of reopening and not of the
        // deletion itself.
        openMapDatabase(appCtx, complete)
    }

    /**
     * Sets mapPath from KNGetMapDir, creates the MapDatabase on map.sqlite and requests
     * poly/poly.info as record 0 of the attribute table. MapJsonCallback, wrapped in
     * MapLoadCallback, receives the response and is handed complete. A path containing the text
     * "null" yields C304. A null or empty path, or an empty mapUrl, sets mapDb to null and reports
     * the generic error. In either failure case no request is sent.
     */
    fun openMapDatabase(appctx: Application, complete: ((error: KNError) -> Unit)?) {
        mapPath = KNGetMapDir()
        val path = mapPath

        // check if path contains "null" word
        if (path != null && path.contains("null")) {
            val error = KNError("C304",
                "Specified storage path is invalid.")
            complete?.invoke(error)
            return
        } else if (path == null || path.isEmpty() || mapUrl.isEmpty()) {
            KNLog("====> mapRoot 없음")
            mapDb = null
            val erro = error()
            complete?.invoke(erro)
            return
        }
        // The database creation and request run under the instance lock, the same lock
        // loadDefaultStyle takes, so these two methods never issue their requests at the same
        // moment.
        synchronized(this) {
            val context = appctx.applicationContext
            // This local shadows the property: it is the full file path, while the mapPath
            // property keeps the directory.
            val mapPath = mapPath + File.separator + "map.sqlite"
            // Table names for the MapDatabase. openVersionedMapDatabase uses the same list for the
            // download database.
            val columns = arrayOf(
                "geometry",
                "text_ko",
                "text_en",
                "traffic",
                "poi_icon",
                "attribute",
            )

            mapDb = MeshCacheDatabase(context, mapPath, columns)
            val handler = MapJsonCallback(this, complete)
            request(
                "attribute",
                0,
                mapVersion,
                mapUrl,
                "poly/poly.info",
                KNHttpRequestType.KNHttpRequestType_Packet,
                MapLoadCallback(handler),
            )
        }

    }

    fun initMapDatabase(application: Application, complete: ((error: KNError) -> Unit)?) {
        openMapDatabase(application, complete)
        loadDefaultStyle(complete)
    }

    /**
     * Requests poly/poly_default.style as attribute record 10000. DefaultStyleLoadCallback
     * forwards the result to StyleLoadCallback, which wraps complete. With no map directory or no
     * mapUrl, mapDb is set to null and the style callback receives the generic error at once.
     * Unlike openMapDatabase, this method creates no MapDatabase and does not reject a path
     * containing "null".
     */
    fun loadDefaultStyle(complete: ((error: KNError) -> Unit)?) {
        val styleCallback = StyleLoadCallback(this, complete)
        val mapDirPath = KNGetMapDir()
        mapPath = mapDirPath
        if (!mapDirPath.isNullOrEmpty() && mapUrl.isNotEmpty()) {
            synchronized(this) {
                request(
                    "attribute",
                    10000,
                    mapVersion,
                    mapUrl,
                    "poly/poly_default.style",
                    KNHttpRequestType.KNHttpRequestType_Packet,
                    DefaultStyleLoadCallback(this, styleCallback),
                )
            }
        } else {
            mapDb = null
            styleCallback.invoke(error())
        }
    }

    /**
     * Rotates the files. The current map.sqlite and its journal are saved as map_<version>.sqlite,
     * where a version of -1 means mapVersion, and the _backup pair becomes current. For example,
     * version -1 with mapVersion 42 renames map.sqlite to map_42.sqlite.
     */
    fun switchMapVersion(
        appctx: Application,
        version: Int,
        complete: ((error: KNError) -> Unit)?,
    ) {
        // Both databases are closed before any rename, so no open handle points at a file that is
        // being moved.
        downloadMapDb?.close()
        downloadMapDb = null
        mapDb?.close()
        mapDb = null

        val rootPath = KNGetMapDir()
        val backupMapFile = File("$rootPath/map.sqlite_backup")
        val backupMapJournalFile = File("$rootPath/map.sqlite-journal_backup")
        val currentMapFile = File("$rootPath/map.sqlite")
        val currentMapJournalFile = File("$rootPath/map.sqlite-journal")

        val versionFileName = String.format("map_%d.sqlite", if (version == -1) mapVersion else version)
        val newBackupMapFile = File("$rootPath/$versionFileName")
        val newBackupMapJournalFile = File("$rootPath/$versionFileName-journal")

        if(currentMapFile.exists()) currentMapFile.renameTo(newBackupMapFile)
        if(currentMapJournalFile.exists()) currentMapJournalFile.renameTo(newBackupMapJournalFile)
        if(backupMapFile.exists()) backupMapFile.renameTo(currentMapFile)
        if(backupMapJournalFile.exists()) backupMapJournalFile.renameTo(currentMapJournalFile)

        // After the clearing sequence, openMapDatabase reopens map.sqlite, which now holds the
        // former backup.
        mapCollection?.release()
        mapCollection = null
        mapInfo = null
        MapInfoStore.mapInfo = null

        searchMapInfo = null
        MapInfoStore.searchMapInfo = null


        gridInfo = null
        MapInfoStore.gridInfo = null

        cacheSet.evictAllCaches()
        cachedTrafficMeshs.evictAll()
        meshesOnLoading.clear()
        iconsOnLoading.clear()
        tileIdList.clear()
        driveMeshSet = null
        MeshSetStore.driveMeshSet = driveMeshSet
        backupMeshSet = null
        MeshSetStore.backupMeshSet = backupMeshSet

        openMapDatabase(appctx, complete)
    }

    /**
     * Exchanges map.sqlite with map.sqlite_backup, and each journal with its backup, by going
     * through a temporary _1 name. With both files present the renames run as current to backup_1,
     * backup to current, then backup_1 to backup. The databases are closed first and reopened at
     * the end.
     */
    fun swapMapBackups(appctx: Application, complete: ((error: KNError) -> Unit)?) {
        downloadMapDb?.close()
        downloadMapDb = null
        mapDb?.close()
        mapDb = null

        val rootPath = KNGetMapDir()
        val backupMapFile = File("$rootPath/map.sqlite_backup")
        val backupMapJournalFile = File("$rootPath/map.sqlite-journal_backup")
        val currentMapFile = File("$rootPath/map.sqlite")
        val currentMapJournalFile = File("$rootPath/map.sqlite-journal")

        // The target is chosen before any rename, while the existence of the backup still reflects
        // the starting state.
        val targetCurrentMapFile = if(backupMapFile.exists()) File("${backupMapFile}_1") else backupMapFile
        val targetCurrentMapJournalFile = if(backupMapJournalFile.exists()) File("${backupMapJournalFile}_1") else backupMapJournalFile

        if(currentMapFile.exists()) currentMapFile.renameTo(targetCurrentMapFile)
        if(backupMapFile.exists()) backupMapFile.renameTo(currentMapFile)

        if(currentMapJournalFile.exists()) currentMapJournalFile.renameTo(targetCurrentMapJournalFile)
        if(backupMapJournalFile.exists()) backupMapJournalFile.renameTo(currentMapJournalFile)

        // the previous current files parked under _1 become the new backups
        val mapFile1 = File("${backupMapFile}_1")
        val mapJournalFile1 = File("${backupMapJournalFile}_1")
        if(mapFile1.exists()) {
            mapFile1.renameTo(backupMapFile)
        }
        if(mapJournalFile1.exists()) {
            mapJournalFile1.renameTo(backupMapJournalFile)
        }

        mapInfo = null
        MapInfoStore.mapInfo = null

        searchMapInfo = null
        MapInfoStore.searchMapInfo = null


        gridInfo = null
        MapInfoStore.gridInfo = null

        cacheSet.evictAllCaches()
        cachedTrafficMeshs.evictAll()
        meshesOnLoading.clear()
        iconsOnLoading.clear()
        tileIdList.clear()
        driveMeshSet = null
        MeshSetStore.driveMeshSet = driveMeshSet
        backupMeshSet = null
        MeshSetStore.backupMeshSet = backupMeshSet

        mapCollection?.release()
        mapCollection = null

        openMapDatabase(appctx, complete)
    }

    /**
     * Always swaps using the application context held by KNSDK.
     */
    fun restoreBackupMap(complete: ((error: KNError) -> Unit)?) {
        swapMapBackups(KNSDK.application, complete)
    }

    /**
     * Prepares map_<version>.sqlite and opens downloadMapDb on it. writeRecords, readRecords,
     * deleteRecords and flushDownloadDatabase all work on that database.
     */
    fun openVersionedMapDatabase(application: Application, version: Int) {
        val rootPath = KNGetMapDir()
        val separator = File.separator
        val mapFile = File(rootPath + separator + "map.sqlite")
        val versionMapFile = File(rootPath + separator + String.format("map_%d.sqlite", version))
        val files = File(rootPath).listFiles()
        if (files != null) {
            for (file in files) {
                val fileVersion = MapFileNames.parseVersion(null, file.toString())
                if (fileVersion != -1 && fileVersion != version) {
                    file.deleteOnExit()
                    break
                }
            }
        }
        if (mapFile.exists() && !versionMapFile.exists()) {
            FileInputStream(mapFile).use { input ->
                FileOutputStream(versionMapFile).use { output ->
                    val inputChannel = input.channel
                    val outputChannel = output.channel
                    inputChannel.transferTo(0L, inputChannel.size(), outputChannel)
                }
            }
        }
        // made empty only when there is no current map to start it from
        if (!versionMapFile.exists()) {
            versionMapFile.createNewFile()
        }
        // This requires a non-empty map directory and a non-empty mapUrl. Otherwise downloadMapDb
        // is null, and the download record methods then do nothing or return null.
        if (rootPath.isNotEmpty() && mapUrl.isNotEmpty()) {
            val columns = arrayOf(
                "geometry",
                "text_ko",
                "text_en",
                "traffic",
                "poi_icon",
                "attribute",
            )
            // Opened on the versioned file and not on map.sqlite, so download writes never touch
            // the database that mapDb reads.
            downloadMapDb = MeshCacheDatabase(application.applicationContext, versionMapFile.toString(), columns)
        } else {
            downloadMapDb = null
        }
    }

    /**
     * Closes both databases, then acts on map_<version>.sqlite. When apply is true it becomes
     * map.sqlite, the old current map is kept as _backup, and the SDK switches to local map mode.
     * When apply is false the download is stored as _backup and the current map stays in place. No
     * database is reopened here, and the listener receives the size from KNGetDownloadFileSize.
     */
    override fun finishDownload(i: Int, downloadStateListener: OnDownloadStateListener, size: Long, applyNow: Boolean) =
        finishMapDownload(i, downloadStateListener, size, applyNow)

    fun finishMapDownload(
        version: Int,
        downloadStateListener: OnDownloadStateListener,
        size: Long,
        apply: Boolean,
    ) {
        val rootPath = KNGetMapDir()
        val separator = File.separator
        val mapFile = File(rootPath + separator + "map.sqlite")
        val mapJournalFile = File(rootPath + separator + "map.sqlite-journal")
        val downloadedMapFile = File(rootPath + separator + String.format("map_%d.sqlite", version))
        val downloadedMapJournalFile =
            File(rootPath + separator + String.format("map_%d.sqlite", version) + "-journal")
        val downloadSize = KNGetDownloadFileSize(version)
        mapDb?.close()
        mapDb = null
        downloadMapDb?.close()
        downloadMapDb = null
        if (apply) {
            // keep the current map as backup and promote the downloaded one
            val backupMapFile = File("${mapFile}_backup")
            if (mapFile.exists()) mapFile.renameTo(backupMapFile)
            // The journal backup is named map.sqlite-journal_backup, the name that
            // switchMapVersion and swapMapBackups look for.
            val backupMapJournalFile = File("${mapFile}-journal_backup")
            if (mapJournalFile.exists()) mapJournalFile.renameTo(backupMapJournalFile)
            if (downloadedMapFile.exists()) downloadedMapFile.renameTo(mapFile)
            if (downloadedMapJournalFile.exists()) downloadedMapJournalFile.renameTo(mapJournalFile)
            // Only this branch changes the map mode. The other branch leaves the mode as it was.
            mapLoadModeInternal = KNMapMode.KNLocal_Map
        } else {
            // park the downloaded map as the backup
            val backupMapFile = File("${mapFile}_backup")
            if (downloadedMapFile.exists()) downloadedMapFile.renameTo(backupMapFile)
            val backupMapJournalFile = File("${mapFile}-journal_backup")
            if (downloadedMapJournalFile.exists()) downloadedMapJournalFile.renameTo(backupMapJournalFile)
        }
        downloadStateListener.onFinish(downloadSize)
    }

    /**
     * Returns localMapSize when the download size is at most 100 MiB (104,857,600 bytes), and
     * otherwise the download size itself.
     */
    fun getDownloadSize(mapId: Int): Long {
        return if(KNGetDownloadFileSize(mapVersion) <= 100*1024*1024) localMapSize else KNGetDownloadFileSize(mapVersion)
    }

    /**
     * Writes go only to the download database. When downloadMapDb is null, neither the write nor
     * its callback runs.
     */
    @Throws(InterruptedException::class)
    fun writeRecords(
        tableName: String,
        id: Int,
        dic: Map<String, Serializable>,
        callback: FetchResultCallback?,
    ) {
        this.downloadMapDb?.enqueueSave(tableName, id, dic, callback)
    }

    /**
     * Returns null when no download database is open.
     */
    fun readRecords(tableName: String): HashMap<Int, HashMap<String, Serializable>>? {
        return downloadMapDb?.queryVersions(tableName)
    }

    @Throws(InterruptedException::class)
    fun deleteRecords(from: Int, to: Int, tableName: String) {
        downloadMapDb?.deleteRecords(from, to, tableName)
    }

    /**
     * runBlocking holds the calling thread until DatabaseFlushTask completes. With no download
     * database the call returns at once.
     */
    override fun flushDownloadDatabase() {
        val db = downloadMapDb
        if (db != null) {
            runBlocking(block = DatabaseFlushTask(db))
        }
    }

    /**
     * Uses the shared requester in ParkingStatusStore, not parkingStatusRequester, with floor
     * index -1 and an empty JSON query. FloorsStatusCallback receives floorName and complete along
     * with the answer.
     */
    override fun requestParkingLotFloorsAreaStates(
        parkingLotId: Int,
        floorName: List<String>,
        level: Int,
        complete: (Map<String, Map<String, Boolean>>, Date) -> Unit,
    ) {
        ParkingDataService.loader.request(
            parkingLotId, -1, JSONObject(), level, FloorsStatusCallback(floorName, complete), false, true
        )
    }

    /**
     * Same request shape, but sent through parkingStatusRequester. complete is never invoked while
     * that requester is null.
     */
    override fun requestParkingLotFloorAreaStates(
        parkingLotId: Int,
        floorName: String,
        level: Int,
        complete: (Map<String, Boolean>, Date) -> Unit,
    ) {
        val requester = parkingStatusRequester
        if (requester != null) {
            requester.request(parkingLotId, -1, JSONObject(), level, FloorStatusCallback(complete, floorName), false, true)
        }
    }

    /**
     * A layer without a statusQuery is not requested. LayerStatusCallback gets the mesh and the
     * level for the result.
     */
    fun requestLayerStatus(mesh: ParkingMesh.LayerSetEntry, level: Int) {
        val query = mesh.spotQuery
        if (query != null) {
            parkingStatusRequester?.request(
                mesh.parkingLotId, mesh.floorRefIdx, query, level, LayerStatusCallback(mesh, level), false, true
            )
        }
    }

    /**
     * Cancels by the same lot, floor index and level that requestLayerStatus used, so both calls
     * need the same level.
     */
    fun cancelLayerStatus(mesh: ParkingMesh.LayerSetEntry, level: Int) {
        parkingStatusRequester?.cancel(mesh.parkingLotId, mesh.floorRefIdx, level)
    }

    /**
     * The first zoom range whose inclusive [minZoom, maxZoom] contains zoom wins. For example,
     * ranges 10–14 and 14–18 both contain 14, and the first one listed supplies the level. The
     * result is null when there is no collection or no range matches.
     */
    fun getPoiIconPrefetch(zoom: Float): Int? {
        // find the zoom range containing the given zoom
        if (mapCollection != null) {
            for (item in mapCollection!!.parkingLotList.lodRanges) {
                if (zoom <= item.maxScale && item.minScale <= zoom) {
                    return item.lod
                }
            }
        }
        return null
    }

    fun getPoiIcon(
        mapRequest: Int,
        dim: Boolean,
        useAlternate: Boolean,
        styleType: KNDisplayType,
        iconName: ArrayList<String>,
        dbKey: ArrayList<Int>,
        autoMode: Boolean,
    ): IconCacheEntry? {
        return getPoiIconInternal(dim, styleType, useAlternate, iconName, dbKey)
    }

    /**
     * Looks up two entries under "name_dbKey", the primary from index 0 and the alternate from
     * index 1, so both lists need at least two items. useAlternate picks which one may be
     * returned, and only an entry that is loaded counts. A hit reports onLoadResult(5). A miss
     * starts loads for all names on the IO dispatcher and returns null.
     */
    fun getPoiIconInternal(
        autoMode: Boolean,
        displayType: KNDisplayType,
        useAlternate: Boolean,
        aIconName: ArrayList<String>,
        dbKey: ArrayList<Int>,
    ): IconCacheEntry? {
        // Starts one async PoiIconLoadTask per name with its matching dbKey, so dbKey needs at
        // least as many items as aIconName or the loop throws.
        fun requestIcons() {
            for (i in 0 until aIconName.size) {
                if (!iconsOnLoading.containsKey("${autoMode}_${displayType.ordinal}_${aIconName[i]}")) {
                    iconsOnLoading["${autoMode}_${displayType.ordinal}_${aIconName[i]}"] = ""
                    val iconName = aIconName[i]
                    val key = dbKey[i]
                    CoroutineScope(CoroutineDispatchers.worker.io()).async(
                        PoiIconErrorHandler(CoroutineExceptionHandler.Key),
                        block = PoiIconLoadTask(this, iconName, autoMode, displayType, 5, key),
                    ).start()
                }
            }
        }

        // The cache is chosen by autoMode and displayType. An entry that is present but not yet
        // loaded is treated like a miss.
        var icon = cacheSet.getPoiIconCache(autoMode, displayType).get("${aIconName[0]}_${dbKey[0]}")
        val alternate = cacheSet.getPoiIconCache(autoMode, displayType).get("${aIconName[1]}_${dbKey[1]}")
        if (useAlternate) {
            if (alternate != null && alternate.isLoaded()) {
                listener?.onLoadResult(5, null)
                icon = alternate
            } else {
                requestIcons()
                icon = null
            }
        } else if (icon != null && icon.isLoaded()) {
            listener?.onLoadResult(5, null)
        } else {
            requestIcons()
            icon = null
        }
        return icon
    }

    fun getPoiIconBitmapByKey(
        id: Int,
        theme: Boolean,
        dim: Boolean,
        styleType: KNDisplayType,
        iconName: List<String>,
        dbKey: List<Int>,
        resolution: Int,
        autoMode: Boolean
    ): Bitmap? {
        return getPoiIconBitmapByKeyInternal(theme, styleType, dim, iconName, dbKey, resolution)
    }

    /**
     * Uses the same lookup and load start as getPoiIconInternal, but returns the entry's bitmap
     * and passes resolution both to the listener and to each load task.
     */
    fun getPoiIconBitmapByKeyInternal(
        autoMode: Boolean,
        displayType: KNDisplayType,
        useAlternate: Boolean,
        aIconName: List<String>,
        dbKey: List<Int>,
        resolution: Int,
    ): Bitmap? {
        fun requestIcons() {
            for (i in 0 until aIconName.size) {
                if (!iconsOnLoading.containsKey("${autoMode}_${displayType.ordinal}_${aIconName[i]}")) {
                    iconsOnLoading["${autoMode}_${displayType.ordinal}_${aIconName[i]}"] = ""
                    val iconName = aIconName[i]
                    val key = dbKey[i]
                    CoroutineScope(CoroutineDispatchers.worker.io()).async(
                        PoiIconErrorHandler(CoroutineExceptionHandler.Key),
                        block = PoiIconLoadTask(this, iconName, autoMode, displayType, resolution, key),
                    ).start()
                }
            }
        }

        val icon = cacheSet.getPoiIconCache(autoMode, displayType).get("${aIconName[0]}_${dbKey[0]}")
        val alternate = cacheSet.getPoiIconCache(autoMode, displayType).get("${aIconName[1]}_${dbKey[1]}")
        var bitmap: Bitmap? = null
        if (useAlternate) {
            if (alternate != null && alternate.isLoaded()) {
                listener?.onLoadResult(resolution, null)
                bitmap = alternate.bitmap
            } else {
                requestIcons()
            }
        } else if (icon != null && icon.isLoaded()) {
            listener?.onLoadResult(resolution, null)
            bitmap = icon.bitmap
        } else {
            requestIcons()
        }
        return bitmap
    }

    /**
     * For each lot whose MBR intersects mbr, and whose boundary overlaps the anchor point when
     * checkAnchor is set, takes the layer at layerIndex from the lot's layer set. Lots without
     * floors are skipped. A layerIndex of -1, a missing collection or an empty result all give
     * null.
     */
    fun getParkingLotLayers(
        mapRequest: Int,
        dim: Boolean,
        autoMode: Boolean,
        styleType: KNDisplayType,
        layerIndex: Int,
        mbr: MBR,
        mapAnchorPoint: FloatPoint,
        checkAnchor: Boolean,
    ): ArrayList<Pair<MapEntry, ParkingMesh.LayerSetEntry>>? {
        if (layerIndex == -1) {
            return null
        }
        val result = ArrayList<Pair<MapEntry, ParkingMesh.LayerSetEntry>>()
        val collection = mapCollection
        val lotsInMbr: ArrayList<MapEntry>?
        if (collection != null) {
            lotsInMbr = ArrayList()
            for (lot in collection.parkingLotList.parkingLots) {
                if (MBR(mbr).intersect(lot.bounds)) {
                    // optionally keep only lots whose outline contains the anchor point
                    if (checkAnchor && !LodManager.isVisible(listOf(mapAnchorPoint), lot.outline)) {
                        continue
                    }
                    lotsInMbr.add(lot)
                }
            }
        } else {
            lotsInMbr = null
        }
        if (lotsInMbr != null) {
            for (lot in lotsInMbr) {
                if (lot.floors.isNotEmpty()) {
                    val layer = mapCollection?.loadLayerSet(lot.id, null)?.floorMeshes?.get(layerIndex)
                    if (layer != null) {
                        // Assigns the lot's MBR to the layer object returned by loadLayerSet,
                        // changing that object in place.
                        layer.bounds = lot.bounds
                        result.add(Pair(lot, layer))
                    }
                }
            }
        }
        return if (result.isNotEmpty()) result else null
    }

    /**
     * Only text meshes are produced, and the second list of the pair is always empty.
     */
    fun getMeshesForQuery(
        getMapRequest: Int,
        dim: Boolean,
        autoMode: Boolean,
        theme: Boolean,
        queryMbr: MBR,
        zoomLevel: Int,
        displayType: KNDisplayType,
        lodManager: LodManager,
        screenToPoint: List<FloatPoint>,
        autoUpdate: Boolean
    ): Pair<List<MapMesh>?, List<MapMesh>> {
        val textMeshesInternal =
            getTextMeshesInternal(dim, autoUpdate, autoMode, displayType, queryMbr, zoomLevel, lodManager, screenToPoint)
        val textMeshesInternalCallback = ArrayList<MapMesh>()
        return Pair(textMeshesInternal, textMeshesInternalCallback)
    }

    /**
     * Turns the display type into a 1-based value, DRIVE's ordinal + 1 or otherwise SEARCH's
     * ordinal + 1, which getGeometryCache and the loading keys expect. The frame passed on is
     * screenToFitPoint, not screenToPoint.
     */
    fun getGeometryMeshes(
        getMapRequest: Int,
        styleId: Int,
        dim: Boolean,
        autoMode: Boolean,
        theme: Boolean,
        queryMbr: MBR,
        zoomLevel: Int,
        displayType: KNDisplayType,
        lodManager: LodManager,
        screenToPoint: List<FloatPoint>,
        screenToFitPoint: List<FloatPoint>,
        autoUpdate: Boolean,
    ): Pair<List<MapMesh>, List<MapMesh>>? {
        val drive = KNDisplayType.KNDisplayType_DRIVE
        val displayValue = if (displayType.ordinal == drive.ordinal) {
            drive.ordinal + 1
        } else {
            KNDisplayType.KNDisplayType_SEARCH.ordinal + 1
        }
        return getGeometryMeshesInternal(
            dim, autoUpdate, autoMode, displayValue, queryMbr, zoomLevel, lodManager, screenToFitPoint
        )
    }

    /**
     * Returns the lot path with its info and a floor list built fresh on every call. The first
     * constructor argument is true for a negative floor index: floorIdx -1.0 gives true and 0.0
     * gives false.
     */
    fun getMapWithFloors(mapId: Int): Pair<String, Pair<MapEntry, List<KNMapParkingLotFloor>>>? {
        if (mapCollection != null) {
            val mapDescriptor = mapCollection!!.parkingLotsById[mapId]
            if (mapDescriptor != null) {
                return Pair(mapDescriptor.name, Pair(mapDescriptor, mapDescriptor.floors.map { floor ->
                    val ret = KNMapParkingLotFloor(floor.floorIdx < 0.0f, floor.name, floor.areas)
                    ret.floorIdx = floor.floorIdx
                    ret.refIdx = floor.refIdx
                    ret
                }
                ))
            }
        }
        return null
    }

    /**
     * Walks the traffic grid. It turns queryMbr into the column and row span of gridInfo's level
     * for zoomLevel. For each cell it either returns a loaded cached mesh that lies in the frame
     * or starts a TrafficMeshLoadTask. Visible meshes that report expiry are collected in
     * tileIdList and refreshed by one TrafficMeshRefreshTask at zoomLevel + 1.
     */
    fun getTrafficMeshes(
        getMapRequest: Int,
        dim: Boolean,
        palette: TrafficColorPicker,
        theme: KNMapRouteTheme?,
        queryMbr: MBR,
        zoomLevel: Int,
        displayType: KNDisplayType,
        lodManager: LodManager,
        screenToPoint: List<FloatPoint>,
    ): ArrayList<TrafficMesh>? {
        // A negative zoom returns null. zoomLevel must also be a valid index into grid.levels.
        if (zoomLevel >= 0) {
            val result = ArrayList<TrafficMesh>()
            tileIdList.clear()
            val grid = gridInfo
            if (grid != null) {
                // Works on a copy because offset shifts the MBR it is called on, and queryMbr must
                // stay as the caller passed it.
                val mbr = MBR(queryMbr)
                if (grid.isAvailable && mbr.intersect(grid.mbr)) {
                    // After the offset the coordinates are relative to the grid origin, so integer
                    // division by the cell size gives the column and the row.
                    mbr.offset(-grid.mbr.min.x, -grid.mbr.min.y)
                    val meshLevel = grid.levels[zoomLevel]
                    val cellWidth = meshLevel.cellWidth
                    val cellHeight = meshLevel.cellHeight
                    // The span is clamped to the grid. For example, with cellWidth 1000, 8 columns
                    // and an offset x range of 2500..9500, the columns run from 2 to min(9, 7) =
                    // 7.
                    val minMeshX = max(mbr.min.x / cellWidth, 0)
                    val maxMeshX = min(mbr.max.x / cellWidth, meshLevel.columnCount - 1)
                    val minMeshY = max(mbr.min.y / cellHeight, 0)
                    val maxMeshY = min(mbr.max.y / cellHeight, meshLevel.rowCount - 1)
                    // Ids follow levelId * 1000000 + index, where index = rowCount * x + y. For
                    // example, level id 3, rowCount 5, x 2 and y 3 give index 13 and id 3000013.
                    // An index must stay below 1000000, or the ids of different levels overlap.
                    val idBase = meshLevel.id * 1000000
                    // loadingCount counts the cells that had to be requested, and visitedCount
                    // counts every cell in the span.
                    var loadingCount = 0
                    var visitedCount = 0
                    for (x in minMeshX..maxMeshX) {
                        for (y in minMeshY..maxMeshY) {
                            val index = meshLevel.rowCount * x + y
                            val id = idBase + index
                            val trafficMesh = cachedTrafficMeshs.get(id)
                            // A loaded mesh outside the frame is not returned but still counts as
                            // visited, so the completion check treats it as a shortfall.
                            if (trafficMesh != null && trafficMesh.isValid()) {
                                if (lodManager.isVisible(screenToPoint, trafficMesh.corners())) {
                                    result.add(trafficMesh)
                                    // The time is read again for each mesh, so expiry is checked
                                    // against the moment that mesh is examined.
                                    val now = Calendar.getInstance(Locale.getDefault())
                                    if (trafficMesh.isExpired(now)) {
                                        tileIdList.add(index)
                                    }
                                }
                            } else {
                                // No in-flight check is made here, so a cell that is still missing
                                // on the next call is requested again.
                                loadingCount++
                                CoroutineScope(CoroutineDispatchers.worker.io()).async(
                                    TrafficMeshErrorHandler(CoroutineExceptionHandler.Key),
                                    block = TrafficMeshLoadTask(
                                        id, this, zoomLevel, index, x, meshLevel, y, palette, theme,
                                        lodManager, screenToPoint
                                    ),
                                ).start()
                            }
                            visitedCount++
                        }
                    }
                    // Completion is reported only when no cell was missing: onLoadResult(2) if
                    // every visited cell produced a mesh, otherwise onLoadStart(2).
                    if (loadingCount == 0) {
                        if (result.size == visitedCount) {
                            listener?.onLoadResult(2, null)
                        } else {
                            listener?.onLoadStart(2)
                        }
                    }
                    // refresh the visible meshes whose traffic data expired
                    if (tileIdList.isNotEmpty()) {
                        // A snapshot is handed over because the next call clears tileIdList while
                        // the refresh task may still be running.
                        val expiredIds = tileIdList.toList()
                        CoroutineScope(CoroutineDispatchers.worker.io()).async(
                            TrafficRefreshErrorHandler(CoroutineExceptionHandler.Key),
                            block = TrafficMeshRefreshTask(zoomLevel + 1, expiredIds, this, dim),
                        ).start()
                    }
                }
            }
            // An empty result comes back as null, and so does the case where gridInfo is unset,
            // unavailable or does not overlap the query.
            if (result.isNotEmpty()) {
                return result
            }
        }
        return null
    }

    /**
     * Geometry query. It always starts the result with a background polygon built from mapInfo's
     * extent, then adds cached meshes for grid cells in the query area. For missing cells inside
     * the frame it starts a GeometryMeshLoadTask. The list comes back paired with an empty second
     * list.
     */
    fun getGeometryMeshesInternal(
        dim: Boolean,
        autoUpdate: Boolean,
        autoMode: Boolean,
        displayValue: Int,
        aMbr: MBR,
        zoomLevel: Int,
        knMeshLodManager: LodManager,
        frameRect: List<FloatPoint>,
    ): Pair<List<MapMesh>, List<MapMesh>>? {
        if (zoomLevel < 0) {
            return null
        }
        val result = ArrayList<MapMesh>()
        val info = mapInfo
        if (info != null) {
            val mbrCopy = MBR(aMbr)

            // background polygon covering the whole map area
            val materials = MeshBuilder(info.scale, info.mbr).buildMesh(false, info.mbr, null, null)
            // The four corners of the map MBR in the order min-min, max-min, max-max, min-max,
            // each shifted by the same constant. The indices 0,1,3 and 1,2,3 split this quad into
            // two triangles along the diagonal from corner 1 to corner 3.
            val polygonMbr = floatArrayOf(
                info.mbr.min.x - 400000.0f, info.mbr.min.y - 400000.0f,
                info.mbr.max.x - 400000.0f, info.mbr.min.y - 400000.0f,
                info.mbr.max.x - 400000.0f, info.mbr.max.y - 400000.0f,
                info.mbr.min.x - 400000.0f, info.mbr.max.y - 400000.0f
            )
            val vertices = FloatBytes.toByteArray(polygonMbr)
            // points lists the corners of the map MBR in the same order as the vertices.
            val partCoords = listOf(
                FloatPoint(
                    info.mbr.min.x - 0.0f,
                    info.mbr.min.y - 0.0f
                ),
                FloatPoint(
                    info.mbr.max.x - 0.0f,
                    info.mbr.min.y - 0.0f
                ),
                FloatPoint(
                    info.mbr.max.x - 0.0f,
                    info.mbr.max.y - 0.0f
                ),
                FloatPoint(
                    info.mbr.min.x - 0.0f,
                    info.mbr.max.y - 0.0f
                )
            )
            materials.points = partCoords
            val indices = FloatBytes.toByteArray(shortArrayOf(0, 1, 3, 1, 2, 3))
            // Each key comes from the content hash of its array plus a suffix, so equal vertex or
            // index data share a key. intern keeps one String instance per key.
            val meshPart = DbLayerData.Part(
                vertices, "${vertices.contentHashCode()}_11".intern(),
                indices, "${indices.contentHashCode()}_15".intern(),
            )
            val material = DbLayerData(0, GeometryLayerType.POLYGON, listOf(meshPart))
            material.kind = 1
            materials.setLayers(listOf(material))
            result.add(materials)

            // Cells are examined only when the grid is available, has meshes and overlaps the
            // query. Otherwise the background mesh is the only result.
            if (info.isAvailable && info.hasMeshes && mbrCopy.intersect(info.mbr)) {
                mbrCopy.offset(-info.mbr.min.x, -info.mbr.min.y)
                val meshLevel = info.levels[zoomLevel]
                // Uses the same clamped span and id scheme as the traffic grid, with mapInfo's
                // level for zoomLevel.
                val min_mesh_x = max(mbrCopy.min.x / meshLevel.cellWidth, 0)
                val max_mesh_x = min(mbrCopy.max.x / meshLevel.cellWidth, meshLevel.columnCount - 1)
                val min_mesh_y = max(mbrCopy.min.y / meshLevel.cellHeight, 0)
                val max_mesh_y = min(mbrCopy.max.y / meshLevel.cellHeight, meshLevel.rowCount - 1)
                val idBase = meshLevel.id * 1000000

                var drawCount = 0
                var loadingCount = 0
                for (x in min_mesh_x..max_mesh_x) {
                    for (y in min_mesh_y..max_mesh_y) {
                        val index = meshLevel.rowCount * x + y
                        val id = idBase + index
                        val cachedMesh: MapMesh? = cacheSet.getGeometryCache(displayValue, autoMode).get(id)
                        // counted marks a cell that was drawn from cache, whether in frame or not,
                        // or that is being loaded for the frame. A cell skipped because it is
                        // off-frame or because autoUpdate is set is not counted.
                        var counted: Boolean
                        if (cachedMesh != null && cachedMesh.isLoaded()) {
                            if (knMeshLodManager.isVisible(frameRect, cachedMesh.boundary())) {
                                cachedMesh.setMeshIndex(index)
                                result.add(cachedMesh)
                            }
                            counted = true
                        } else {
                            loadingCount++
                            val start = IntPoint(meshLevel.cellWidth * x, meshLevel.cellHeight * y)
                            val end = IntPoint(meshLevel.cellWidth + start.x, meshLevel.cellHeight + start.y)
                            // autoUpdate blocks new loads. The cell still adds to loadingCount, so
                            // no completion is reported on this call.
                            if (!autoUpdate) {
                                val bbox = MeshTile(MBR(start, end)).corners()
                                if (knMeshLodManager.isVisible(frameRect, bbox)) {
                                    // The key holds the mode, the display value and the id, so the
                                    // same cell loads separately for each cache. The same key is
                                    // handed to the load task.
                                    val key = "${autoMode}_${displayValue}_geo_$id".intern()
                                    if (!meshesOnLoading.containsKey(key)) {
                                        meshesOnLoading[key] = ""
                                        val levelId = meshLevel.id
                                        // mapInfo is read again here, and no task starts if it has
                                        // become null or unavailable since the walk began.
                                        val currentInfo = mapInfo
                                        if (currentInfo != null && currentInfo.isAvailable) {
                                            CoroutineScope(CoroutineDispatchers.worker.io()).async(
                                                GeometryMeshErrorHandler(CoroutineExceptionHandler.Key),
                                                block = GeometryMeshLoadTask(
                                                    this, id, levelId, index, dim, x, meshLevel, y,
                                                    knMeshLodManager, frameRect, autoMode, displayValue, key
                                                ),
                                            ).start()
                                        }
                                    }
                                    counted = true
                                } else {
                                    counted = false
                                }
                            } else {
                                counted = false
                            }
                        }

                        if (counted) drawCount++
                    }
                }

                // Reported only when no cell was missing, on geometry channel 0.
                if (loadingCount == 0) {
                    if (result.size - 1 == drawCount) {
                        listener?.onLoadResult(0, null)
                    } else {
                        listener?.onLoadStart(0)
                    }
                }
            }
        }
        // Once mapInfo is set the background mesh makes the result non-empty, so null comes only
        // from a missing mapInfo or a negative zoom.
        return if (result.isNotEmpty()) Pair(result, ArrayList<MapMesh>()) else null
    }

    /**
     * Text query. It walks the same grid scheme as geometry but over searchMapInfo, adds no
     * background mesh, and starts a TextMeshLoadTask for each missing cell. There is no in-flight
     * key and no frame test before loading, so unless autoUpdate is set, every missing cell starts
     * a task on each call.
     */
    fun getTextMeshesInternal(
        dim: Boolean,
        autoUpdate: Boolean,
        autoMode: Boolean,
        displayType: KNDisplayType,
        aMbr: MBR,
        zoomLevel: Int,
        knMeshLodManager: LodManager,
        frameRect: List<FloatPoint>,
    ): ArrayList<MapMesh>? {
        if (zoomLevel < 0) {
            return null
        }
        val result = ArrayList<MapMesh>()
        val info = searchMapInfo
        if (info != null) {
            val mbrCopy = MBR(aMbr)
            if (info.isAvailable && info.hasMeshes && mbrCopy.intersect(info.mbr)) {
                mbrCopy.offset(-info.mbr.min.x, -info.mbr.min.y)
                val meshLevel = info.levels[zoomLevel]
                val min_mesh_x = max(mbrCopy.min.x / meshLevel.cellWidth, 0)
                val max_mesh_x = min(mbrCopy.max.x / meshLevel.cellWidth, meshLevel.columnCount - 1)
                val min_mesh_y = max(mbrCopy.min.y / meshLevel.cellHeight, 0)
                val max_mesh_y = min(mbrCopy.max.y / meshLevel.cellHeight, meshLevel.rowCount - 1)
                val idBase = meshLevel.id * 1000000

                var drawTextCount = 0
                var loadingCount = 0
                for (x in min_mesh_x..max_mesh_x) {
                    for (y in min_mesh_y..max_mesh_y) {
                        val index = meshLevel.rowCount * x + y
                        val id = idBase + index
                        val textMesh: MapMesh? = cacheSet.getTextCache(autoMode, displayType).get(id)
                        var counted: Boolean
                        if (textMesh != null && textMesh.isLoaded()) {
                            if (knMeshLodManager.isVisible(frameRect, textMesh.boundary())) {
                                result.add(textMesh)
                            }
                            counted = true
                        } else {
                            loadingCount++
                            if (!autoUpdate) {
                                val levelId = meshLevel.id
                                val currentInfo = searchMapInfo
                                if (currentInfo != null && currentInfo.isAvailable) {
                                    CoroutineScope(CoroutineDispatchers.worker.io()).async(
                                        TextMeshErrorHandler(CoroutineExceptionHandler.Key),
                                        block = TextMeshLoadTask(
                                            this, autoMode, displayType, id, levelId, index, dim, x, meshLevel, y,
                                            knMeshLodManager, frameRect
                                        ),
                                    ).start()
                                }
                                counted = true
                            } else {
                                counted = false
                            }
                        }

                        if (counted) drawTextCount++
                    }
                }

                if (loadingCount == 0) {
                    // When no cell was missing, drawTextCount equals the number of cells, so
                    // onLoadResult(1) fires only when every cached mesh was in frame.
                    if (result.size >= drawTextCount) {
                        listener?.onLoadResult(1, null)
                    } else {
                        listener?.onLoadStart(1)
                    }
                }
            }
        }
        // An empty result comes back as null, so a caller cannot tell "nothing visible" from "no
        // search info".
        return if (result.isNotEmpty()) result else null
    }

    /** The text meshes of the view; fast selection serves the cached ones only (no loads). */
    override fun selectLayers(
        fast: Boolean, sub: Boolean, isHighDensity: Boolean, displayType: KNDisplayType, bounds: MBR, level: Int,
        lodManager: LodManager, screenToPoint: List<FloatPoint>
    ): List<LayerData>? =
        getMeshesForQuery(0, isHighDensity, sub, false, bounds, level, displayType, lodManager, screenToPoint, fast).first

    override fun queryRouteMeshes(
        levelOffset: Int, index: Int, withUv: Boolean, isAuto: Boolean, isSub: Boolean, queryMbr: MBR, level: Int,
        displayType: KNDisplayType, lodManager: LodManager, screenToPoint: List<FloatPoint>,
        screenToFitPoint: List<FloatPoint>, reserved: Boolean
    ): Pair<List<LayerData>, List<LayerData>>? =
        getGeometryMeshes(levelOffset, index, withUv, isAuto, isSub, queryMbr, level, displayType, lodManager, screenToPoint, screenToFitPoint, reserved)

    override fun queryMapMeshes(
        index: Int, withUv: Boolean, isAuto: Boolean, isSub: Boolean, queryMbr: MBR, level: Int,
        displayType: KNDisplayType, lodManager: LodManager, screenToPoint: List<FloatPoint>, reserved: Boolean
    ): Pair<List<LayerData>, List<LayerData>>? =
        getMeshesForQuery(index, withUv, isAuto, isSub, queryMbr, level, displayType, lodManager, screenToPoint, reserved)
            .let { (meshes, subMeshes) -> meshes?.let { it to subMeshes } }

    override fun queryTrafficMeshes(
        index: Int, isSub: Boolean, palette: TrafficColorPicker, theme: KNMapRouteTheme?, queryMbr: MBR, level: Int,
        displayType: KNDisplayType, lodManager: LodManager, screenToPoint: List<FloatPoint>
    ): List<LayerData>? = getTrafficMeshes(index, isSub, palette, theme, queryMbr, level, displayType, lodManager, screenToPoint)

    /** The area of each floor kept while the floor is in view; its spot states are asked when it is made. */
    private val parkingAreas = HashMap<ParkingMesh.LayerSetEntry, ParkingArea>()

    override fun findParkingAreas(
        viewId: Int, highDetail: Boolean, cameraMoving: Boolean, displayType: KNDisplayType, region: MapLevelData?,
        viewBounds: MBR, center: FloatPoint, busy: Boolean
    ): List<Pair<*, ParkingArea>>? {
        val floors = mapCollection?.parkingLotList?.parkingLots?.flatMap { lot -> lot.floors.map { it.refIdx } }?.distinct() ?: return null
        val areas = ArrayList<Pair<*, ParkingArea>>()
        for (refIdx in floors) {
            getParkingLotLayers(viewId, highDetail, cameraMoving, displayType, refIdx, viewBounds, center, busy)?.forEach { (lot, floor) ->
                val area = synchronized(parkingAreas) {
                    parkingAreas.getOrPut(floor) {
                        requestLayerStatus(floor, viewId)
                        ParkingArea(refIdx, floor.bounds, MeshCacheStore.parkingGroundItems(floor))
                    }
                }
                areas.add(lot to area)
            }
        }
        return if (areas.isEmpty()) null else areas
    }

    override fun releaseParkingArea(area: ParkingArea, viewId: Int) {
        synchronized(parkingAreas) { parkingAreas.values.remove(area) }
    }

    /** getPoiIcon's icon as its region in the bitmap atlas, with the label's text; null while it loads. */
    override fun loadIcon(
        zoomLevel: Int, useAnimation: Boolean, useAltStyle: Boolean, displayType: KNDisplayType,
        texts: ArrayList<String>, keys: ArrayList<Int>, force: Boolean
    ): FontType? {
        val entry = getPoiIcon(zoomLevel, useAnimation, useAltStyle, displayType, texts, keys, force) ?: return null
        val region = BitmapAtlas.getEntry(entry.atlasKey ?: return null)?.second ?: return null
        return region.copy().apply { text = texts[if (useAltStyle) 1 else 0] }
    }
}
