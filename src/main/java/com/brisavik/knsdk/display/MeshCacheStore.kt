/*
 * Answers the map renderer's per-frame requests for route, base map, traffic, icon and parking
 * meshes out of a shared tile database, and starts background loads for anything that is missing.
 * Each tile query clips the requested MBR to the layer's bounds and walks the tile grid it covers.
 * It returns cached tiles that pass the screen-visibility test and hands misses to coroutines on
 * the worker pools. The shared query filter is checked for DB_READ or REQUEST first, so a key that
 * is already waiting is not requested again. Per-display progress listeners receive onLoadResult
 * (ready) or onLoadStart (not ready) with a per-layer code, and cache keys always come from buildMeshCacheKey or
 * buildMeshKeyHash, so anything that stores tiles must build keys the same way.
 */
package com.brisavik.knsdk.display

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.KNLanguageType
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.KN_MAP_MESH_GEOMETRY_PATH
import com.brisavik.knsdk.KN_MAP_MESH_PARKING_PATH
import com.brisavik.knsdk.KN_MAP_MESH_TEXT_EN_PATH
import com.brisavik.knsdk.KN_MAP_MESH_TEXT_KO_PATH
import com.brisavik.knsdk.KN_MAP_MESH_TRAFFIC_PATH
import com.brisavik.knsdk.KN_MAP_POI_ICON_PATH
import com.brisavik.knsdk.common.objects.errorWithCode
import com.brisavik.knsdk.session.MapSession
import io.realm.Realm
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.common.util.TrafficColorPicker
import com.brisavik.knsdk.concurrent.KNMapTaskManager
import com.brisavik.knsdk.core.DataPath
import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.core.MapFetcher.MapFetchRequest
import com.brisavik.knsdk.actor.MapResponse
import com.brisavik.knsdk.meshbuilder.TextMeshBuilder
import com.brisavik.knsdk.decoder.ParkingMeshDecoder
import com.brisavik.knsdk.meshbuilder.MeshBuilder
import com.brisavik.knsdk.meshbuilder.CachedMeshBuilder
import com.brisavik.knsdk.layer.MeshLevel
import com.brisavik.knsdk.layer.ParkingFloor
import com.brisavik.knsdk.lod.LodManager
import com.brisavik.knsdk.map.KNMapParkingLotArea
import com.brisavik.knsdk.map.MapEntry
import com.brisavik.knsdk.map.knmaploader.cache.KNMeshCache
import com.brisavik.knsdk.cache.CacheSettings
import com.brisavik.knsdk.map.knmaploader.parking.settings.deliver.KNMapParkingLot
import com.brisavik.knsdk.map.knmaploader.parking.settings.deliver.KNMapParkingLotFloor
import com.brisavik.knsdk.map.knmaploader.worker.manager.KNQueryFilter
import com.brisavik.knsdk.map.knmaploader.worker.manager.MapDataLoaderHolder
import com.brisavik.knsdk.map.knmaploader.worker.manager.MapDataLoader
import com.brisavik.knsdk.map.knmaploader.worker.manager.UpdateDataHandler
import com.brisavik.knsdk.map.knmaploader.worker.manager.WorkerManager
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme
import com.brisavik.knsdk.maploader.KNMeshCacheLoader
import com.brisavik.knsdk.maploader.ParkingDataService
import com.brisavik.knsdk.maploader.ParkingStyleRegistry
import com.brisavik.knsdk.cache.MemoryCache
import com.brisavik.knsdk.mesh.CachedMesh
import com.brisavik.knsdk.mesh.MeshPayload
import com.brisavik.knsdk.mesh.MeshTile
import com.brisavik.knsdk.mesh.ParkingMesh
import com.brisavik.knsdk.mesh.ParkingMesh.LayerSetEntry
import com.brisavik.knsdk.mesh.TrafficMesh
import com.brisavik.knsdk.listeners.MapEventListener
import com.brisavik.knsdk.meshcache.MeshDataListener
import com.brisavik.knsdk.listeners.MeshErrorListener
import com.brisavik.knsdk.meshcache.MeshLoadListener
import com.brisavik.knsdk.display.MeshSource
import com.brisavik.knsdk.meshcache.MeshStatusListener
import com.brisavik.knsdk.meshcache.TileDatabase
import com.brisavik.knsdk.query.MapItem
import com.brisavik.knsdk.mapdata.PoiIconItem
import com.brisavik.knsdk.query.QueryRequest
import com.brisavik.knsdk.request.MeshLoader
import com.brisavik.knsdk.atlas.BitmapAtlas
import com.brisavik.knsdk.GroundItem
import com.brisavik.knsdk.layer.DbLayerData
import com.brisavik.knsdk.layer.parking.ParkingArea
import com.brisavik.knsdk.map.knmaploader.knmapmesh.knmaplayer.GeometryLayerType
import com.brisavik.knsdk.session.MapLevelData
import com.brisavik.knsdk.styleinfo.BoundsInfo
import com.brisavik.knsdk.util.FontType
import java.nio.ByteBuffer
import java.nio.ByteOrder
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute

import java.net.URL
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

import kotlin.ranges.IntProgression
import kotlin.ranges.IntRange
import kotlin.ranges.downTo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * One instance serves the whole process, so every display shares these caches and listeners;
 * per-display data is kept apart only by the index argument that each method passes down to the
 * database and the listener map.
 */
object MeshCacheStore : MapController {

    /**
     * The init block also installs this cache as tileDatabase, so assigning a new MemoryCache
     * later leaves tileDatabase pointing at the old one unless tileDatabase is reassigned as well.
     */
    @JvmField
    var memoryCache = MemoryCache()

    /**
     * Performs the path-based load that loadMeshFromPath delegates to.
     */
    @JvmField
    val meshLoader = MeshLoader()

    @JvmField
    val routeCache = HashMap<String, KNRoute>()

    @JvmField
    val workerManager = WorkerManager()

    /**
     * Taken from the MapDataLoaderHolder built in init; queryTrafficMeshes sends expired traffic
     * tiles to it for refresh and skips that refresh when it is null.
     */
    @JvmField
    val workerCallback: MapDataLoader?

    @JvmField
    val workerListener: UpdateDataHandler?

    @JvmField
    val progressListeners = hashMapOf<Int, MapEventListener?>()

    @JvmField
    var pendingFloors: List<MapItem> = emptyList()

    /**
     * Shared dedupe queue: request paths ask isInQueue for DB_READ or REQUEST before launching a
     * load, so tiles that stay missing across many frames are not fetched once per frame.
     */
    @JvmField
    internal val queryFilter = KNQueryFilter

    /**
     * Built lazily by the first ready route query and then placed first in every route result.
     */
    @JvmField
    var cachedMesh: CachedMesh? = null

    @JvmField
    var meshSource: MeshSource? = null

    @JvmField
    var loadListener: MeshLoadListener? = null

    @JvmField
    var dataListener: MeshDataListener? = null

    @JvmField
    var statusListener: MeshStatusListener? = null

    @JvmField
    var errorListener: MeshErrorListener? = null

    @JvmField
    var cacheSettings: CacheSettings? = null

    /**
     * Source of every cached tile, icon and parking mesh lookup; when it is null, every lookup
     * misses and every visible tile gets requested.
     */
    @JvmField
    var tileDatabase: TileDatabase? = null

    @JvmStatic
    fun setDataListener(listener: MeshEventRelay.DataRelay?) {
        dataListener = listener
    }

    @JvmStatic
    fun setStatusListener(listener: MeshEventRelay.StatusRelay?) {
        statusListener = listener
    }

    /**
     * Runs after the property initializers above, so memoryCache already exists when it becomes
     * the tile database; both worker hooks are read from the same holder instance.
     */
    init {
        val mapLoader = MapDataLoaderHolder()

        tileDatabase = memoryCache
        workerCallback = mapLoader.callback
        workerListener = mapLoader.listener
    }

    @JvmStatic
    fun setLoadListener(listener: MeshEventRelay.LoadRelay?) {
        loadListener = listener
    }

    @JvmStatic
    fun setErrorListener(listener: MeshEventRelay.ErrorRelay?) {
        errorListener = listener
    }

    @JvmStatic
    fun setCacheSettings(settings: CacheSettings?) {
        cacheSettings = settings
    }

    override fun cacheSettings(): CacheSettings? = cacheSettings

    @JvmStatic
    fun getMemoryCache(): MemoryCache = memoryCache

    @JvmStatic
    fun getRouteCache(): HashMap<String, KNRoute> = routeCache

    @JvmStatic
    fun getProgressListeners(): HashMap<Int, MapEventListener?> = progressListeners

    @JvmStatic
    fun getWorkerManager(): WorkerManager = workerManager

    @JvmStatic
    fun getWorkerListener(): UpdateDataHandler? = workerListener

    @JvmStatic
    internal fun getQueryFilter(): KNQueryFilter = queryFilter

    fun getMeshSource(): MeshSource? = meshSource

    @JvmStatic
    fun setMeshSource(source: MeshSource?) {
        meshSource = source
    }

    /**
     * Asks the parking loader for the lot's current status with floor ref -1 and an empty query.
     * Only a response with a null error is applied, on the result dispatcher, so on failure
     * complete is never invoked and callers must not block waiting for it.
     */
    override fun requestParkingLotFloorAreaStates(
        index: Int,
        floorName: String,
        type: Int,
        complete: (status: Map<String, Boolean>, time: Date) -> Unit
    ) {
        ParkingDataService.loader.request(index, -1, JSONObject(), type,
            { err, data, timestamp ->
                if (err == null) {
                    CoroutineScope(KNMapTaskManager.resultPool.resultDispatcher()).launch {
                        applyFloorStatus(data, floorName, complete, timestamp)
                    }
                }
            }, false, true)
    }

    /**
     * Issues the same request as requestFloorStatus; the whole list of floor names travels with
     * the response, so one fetch serves several floors.
     */
    override fun requestParkingLotFloorsAreaStates(
        index: Int,
        floorName: List<String>,
        type: Int,
        complete: (status: Map<String, Map<String, Boolean>>, time: Date) -> Unit
    ) {
        ParkingDataService.loader.request(index, -1, JSONObject(), type,
            { err, data, timestamp ->
                if (err == null) {
                    CoroutineScope(KNMapTaskManager.resultPool.resultDispatcher()).launch {
                        applyFloorList(floorName, complete, timestamp, data)
                    }
                }
            }, false, true)
    }

    /**
     * Gives the lot outline for index, or an empty list when the lot map is not loaded yet or has
     * no entry for index.
     */
    fun getFloorPoints(index: Int): List<FloatPoint> {
        val entries = KNMeshCacheLoader.parkingLotMap() ?: return emptyList()
        val entry = entries.get(index) ?: return emptyList()
        return entry.outline
    }

    /**
     * Scans the loaded parking lots in order and returns the name of the first one whose id equals
     * index; returns null when map info is missing or nothing matches.
     */
    fun getFloorName(index: Int): String? {
        val floors = KNMeshCacheLoader.parkingMapInfo?.parkingLots ?: return null
        for (floor in floors) {
            if (floor.id == index) {
                return floor.name
            }
        }
        return null
    }

    /**
     * Copies each floor into a KNMapParkingLotFloor whose first argument is true for a negative
     * floorIdx, carrying over floorIdx and refIdx. The result nests as (lot name, (lot entry,
     * floor copies)) and is null for an unknown lot.
     */
    fun getParkingLotFloors(index: Int): Pair<String, Pair<MapEntry, List<KNMapParkingLotFloor>>>? {
        val entries = KNMeshCacheLoader.parkingLotMap() ?: return null
        val entry = entries.get(index) ?: return null
        return entry.name to (entry to entry.floors.map {
            KNMapParkingLotFloor(it.floorIdx < 0f, it.name, it.areas).apply {
                floorIdx = it.floorIdx
                refIdx = it.refIdx
            }
        })
    }

    /**
     * complete runs synchronously and only when the lot is found; for an unknown index it is never
     * called.
     */
    override fun requestParkingLot(index: Int, complete: (info: KNMapParkingLot?) -> Unit) {
        getParkingLotFloors(index)?.let {
            complete(KNMapParkingLot(it.first, index, it.second.first.outline, it.second.second))
        }
    }

    /**
     * Returns at once; initialization runs on the worker pool's init dispatcher, and onResult goes
     * to initializeMeshStore.
     */
    fun initialize(application: Application, onResult: ((KNError?) -> Unit)?) {
        CoroutineScope(KNMapTaskManager.workerPool.initDispatcher()).launch {
            initializeMeshStore(application, onResult)
        }
    }

    fun prefetchParkingData(index: Int) {
        CoroutineScope(KNMapTaskManager.resultPool.resultDispatcher()).launch {
            prefetchParkingLot(index)
        }
    }

    /**
     * Only the path component of the URL reaches the loader, so host and query string are dropped;
     * a malformed url makes the URL constructor throw MalformedURLException here, on the caller's
     * thread.
     */
    fun loadMeshFromPath(
        index: Int,
        dataPath: DataPath,
        fetchRequest: MapFetchRequest?
    ): MapResponse {
        val path = URL(dataPath.url).path
        return meshLoader.load(index, path, dataPath, 5, fetchRequest)
    }

    /**
     * Requires the spotQuery that applyParkingStyles builds, so a floor mesh without one sends no
     * request at all. The returned status is applied on the IO dispatcher, and only when err is
     * null.
     */
    fun setMeshData(mesh: LayerSetEntry, layerType: Int) {
        val spotQuery = mesh.spotQuery ?: return
        ParkingDataService.loader.request(mesh.parkingLotId, mesh.floorRefIdx, spotQuery, layerType,
            { err, data, _ ->
                if (err == null) {
                    CoroutineScope(KNMapTaskManager.workerPool.ioDispatcher()).launch {
                        applyParkingSpotStatus(mesh, layerType, data)
                    }
                }
            }, false, true)
    }

    fun refreshMesh(mesh: LayerSetEntry, layerType: Int) {
        ParkingDataService.loader.refresh(mesh.parkingLotId, mesh.floorRefIdx, layerType)
    }

    /**
     * Ranges are inclusive at both ends and checked in list order, so on overlap the first match
     * wins; scale 2.0 with ranges [1,2] and [2,4] gives the lod of the first range.
     */
    fun getLodForScale(scale: Float): Int? {
        val ranges = KNMeshCacheLoader.parkingMapInfo?.lodRanges ?: return null
        for (range in ranges) {
            val min = range.minScale
            val max = range.maxScale
            if (scale <= max && min <= scale) {
                return range.lod
            }
        }
        return null
    }

    /**
     * Returns (visible route tiles, their UV sub tiles) for the levels from level+levelOffset up
     * to level, with the base mesh first. Misses are requested in the background, and readiness is
     * reported with progress code 0. Returns null for a negative level or when nothing, not even
     * the base mesh, was collected.
     */
    override fun queryRouteMeshes(
        levelOffset: Int,
        index: Int,
        withUv: Boolean,
        isAuto: Boolean,
        isSub: Boolean,
        queryMbr: MBR,
        level: Int,
        displayType: KNDisplayType,
        lodManager: LodManager,
        screenToPoint: List<FloatPoint>,
        screenToFitPoint: List<FloatPoint>,
        reserved: Boolean
    ): Pair<List<MeshTile>, List<MeshTile>>? {
        if (level < 0) return null

        val meshes = ArrayList<MeshTile>()
        val subMeshes = ArrayList<MeshTile>()
        val config = KNMeshCacheLoader.routeConfig
        if (config != null) {
            val mbr = MBR(queryMbr)
            // When the route config is missing or not ready, nothing is collected, nothing is
            // requested and no progress callback fires.
            if (config.isReady()) {
                // Created once and reused by later calls; it stays in the result even when no tile
                // is loaded.
                if (cachedMesh == null) {
                    cachedMesh = KNMeshCacheLoader.meshFactory.createBaseMesh(config, -1)
                }
                val baseMesh = cachedMesh
                if (baseMesh != null) {
                    synchronized(meshes) {
                        meshes.add(baseMesh)
                    }
                }
                // Tiles are walked only when the query box overlaps the layer bounds; the offset
                // then shifts the box into layer-relative coordinates, where column and row
                // indices start at 0.
                if (mbr.intersect(config.bounds)) {
                    mbr.offset(-config.bounds.min.x, -config.bounds.min.y)
                    // Example: level 5 with levelOffset -2 walks levels 3..5; levelOffset +2 gives
                    // startLevel 5, so only level 5; level 1 with offset -3 is clamped at 0 and
                    // walks 0..1.
                    val startLevel = minOf(level, maxOf(0, level + levelOffset))
                    val progression: IntProgression =
                        if (level >= startLevel) IntRange(startLevel, level) else startLevel downTo level
                    // 누락 타일 없이 채워진 레벨 수
                    val readyLevels = AtomicInteger(0)
                    // Coarser levels in the range are walked only so that their missing tiles get
                    // requested; loaded tiles are added to the result only when current equals
                    // level.
                    for (current in progression) {
                        val meshLevel = config.levels[current]
                        // Example: tileWidth 256 with box x from 300 to 900 covers columns 1..3; a
                        // box reaching past the layer is clamped to columns - 1.
                        val minCol = maxOf(mbr.min.x / meshLevel.tileWidth, 0)
                        val maxCol = minOf(mbr.max.x / meshLevel.tileWidth, meshLevel.columns - 1)
                        val minRow = maxOf(mbr.min.y / meshLevel.tileHeight, 0)
                        val maxRow = minOf(mbr.max.y / meshLevel.tileHeight, meshLevel.rows - 1)
                        val levelBase = 1000000 * meshLevel.levelId
                        var loadedCount = 0
                        var missingCount = 0
                        var subId = -1
                        for (col in minCol..maxCol) {
                            for (row in minRow..maxRow) {
                                // Tiles are numbered column-major: rows 4, col 2, row 3 give
                                // meshId 11, and levelId 3 then gives tileId 3000011.
                                val meshId = meshLevel.rows * col + row
                                val tileId = levelBase + meshId
                                val key = buildMeshCacheKey(false, isAuto, isSub, displayType, tileId)
                                val subKey = if (withUv) {
                                    // The UV sub tile id adds 10000000, so tileId 3000011 becomes
                                    // 13000011; when withUv is false, the empty subKey signals
                                    // that no sub tile is wanted.
                                    subId = 10000000 + tileId
                                    buildMeshCacheKey(true, isAuto, isSub, displayType, subId)
                                } else {
                                    ""
                                }
                                // Both lookups hit the same database under different keys; when
                                // withUv is false, the sub lookup uses the empty key.
                                val mesh = tileDatabase?.getRouteMesh(index, key)
                                val subMesh = tileDatabase?.getRouteMesh(index, subKey)
                                if (mesh != null && mesh.isValid()) {
                                    // Loaded tiles are culled with screenToFitPoint, while the
                                    // missing tiles handled below are culled with screenToPoint.
                                    if (current == level && lodManager.isVisible(screenToFitPoint, mesh.corners())) {
                                        loadedCount++
                                        mesh.meshId = meshId
                                        // The tile outline is prepended only once; without the
                                        // flag, every query would prepend another outline to the
                                        // same cached mesh.
                                        if (!mesh.shapesPrepared) {
                                            val tileMin = IntPoint(meshLevel.tileWidth * col, meshLevel.tileHeight * row)
                                            val tileMax = IntPoint(tileMin.x + meshLevel.tileWidth, tileMin.y + meshLevel.tileHeight)
                                            mesh.shapes = ArrayList(
                                                listOf(KNMeshCacheLoader.meshFactory.createOutline(MBR(tileMin, tileMax))) + mesh.shapes
                                            )
                                            mesh.shapesPrepared = true
                                        }
                                        synchronized(meshes) {
                                            meshes.add(mesh)
                                        }
                                        // A loaded tile whose sub tile is absent still counts as
                                        // missing, so the level cannot count as ready.
                                        if (subMesh != null) {
                                            subMesh.meshId = meshId
                                            synchronized(subMeshes) {
                                                subMeshes.add(subMesh)
                                            }
                                        } else if (subKey.isNotEmpty()) {
                                            missingCount++
                                            val tileMin = IntPoint(meshLevel.tileWidth * col, meshLevel.tileHeight * row)
                                            val tileMax = IntPoint(tileMin.x + meshLevel.tileWidth, tileMin.y + meshLevel.tileHeight)
                                            val tileMbr = MBR(tileMin, tileMax)
                                            if (lodManager.isVisible(
                                                    screenToPoint,
                                                    listOf(
                                                        FloatPoint(tileMbr.min.x.toFloat(), tileMbr.min.y.toFloat()),
                                                        FloatPoint(tileMbr.max.x.toFloat(), tileMbr.min.y.toFloat()),
                                                        FloatPoint(tileMbr.max.x.toFloat(), tileMbr.max.y.toFloat()),
                                                        FloatPoint(tileMbr.min.x.toFloat(), tileMbr.max.y.toFloat())
                                                    )
                                                ) && subKey.isNotEmpty()
                                            ) {
                                                // isValid is passed as true here, since the main
                                                // mesh has already passed the validity check above.
                                                requestMeshTile(index, true, 0, displayType, subId, meshId,
                                                    IntPoint(col, row), subKey, meshLevel, mesh.isValid())
                                            }
                                        }
                                    }
                                } else {
                                    // Missing or invalid tiles are requested at every level in the
                                    // range, not only the target level, as long as the tile
                                    // rectangle is on screen.
                                    missingCount++
                                    val tileMin = IntPoint(col * meshLevel.tileWidth, meshLevel.tileHeight * row)
                                    val tileMax = IntPoint(tileMin.x + meshLevel.tileWidth, tileMin.y + meshLevel.tileHeight)
                                    val tileMbr = MBR(tileMin, tileMax)
                                    val corners = listOf(
                                        FloatPoint(tileMbr.min.x.toFloat(), tileMbr.min.y.toFloat()),
                                        FloatPoint(tileMbr.max.x.toFloat(), tileMbr.min.y.toFloat()),
                                        FloatPoint(tileMbr.max.x.toFloat(), tileMbr.max.y.toFloat()),
                                        FloatPoint(tileMbr.min.x.toFloat(), tileMbr.max.y.toFloat())
                                    )
                                    if (lodManager.isVisible(screenToPoint, corners)) {
                                        // mesh?.isValid() ?: true passes true when nothing was
                                        // cached and false when a cached mesh was invalid.
                                        requestMeshTile(index, false, 0, displayType, tileId, meshId,
                                            IntPoint(col, row), key, meshLevel, mesh?.isValid() ?: true)
                                        if (subKey.isNotEmpty()) {
                                            requestMeshTile(index, true, 0, displayType, subId, meshId,
                                                IntPoint(col, row), subKey, meshLevel, mesh?.isValid() ?: true)
                                        }
                                    }
                                }
                            }
                        }
                        synchronized(meshes) {
                            // Each pass over a level adds at most one to readyLevels, and only
                            // when that level's walk counted no missing main or sub tile.
                            if (missingCount == 0 && meshes.size >= loadedCount && readyLevels.get() >= 0) {
                                readyLevels.incrementAndGet()
                            }
                        }
                    }
                    // One complete level is enough: with levels 3..5 where only level 4 has every
                    // tile, ready (code 0) is still reported.
                    if (readyLevels.get() > 0) {
                        progressListeners[index]?.onLoadResult(0, null)
                    } else {
                        progressListeners[index]?.onLoadStart(0)
                    }
                }
            }
        }
        // The base mesh is added first whenever it exists, so a ready config yields a non-null
        // pair even when no tile was found.
        return if (meshes.isEmpty()) null else meshes to subMeshes
    }

    /**
     * Runs the same tile walk as queryRouteMeshes, but for a single level and without a base mesh;
     * misses are requested with query type 1, and progress is reported with code 1.
     */
    override fun queryMapMeshes(
        index: Int,
        withUv: Boolean,
        isAuto: Boolean,
        isSub: Boolean,
        queryMbr: MBR,
        level: Int,
        displayType: KNDisplayType,
        lodManager: LodManager,
        screenToPoint: List<FloatPoint>,
        reserved: Boolean
    ): Pair<List<MeshTile>, List<MeshTile>>? {
        if (level < 0) return null

        val meshes = ArrayList<MeshTile>()
        val subMeshes = ArrayList<MeshTile>()
        val config = KNMeshCacheLoader.mapConfig
        if (config != null && config.isReady()) {
            val mbr = MBR(queryMbr)
            if (mbr.intersect(config.bounds)) {
                mbr.offset(-config.bounds.min.x, -config.bounds.min.y)
                // level indexes config.levels directly, so it must be below the number of
                // configured levels.
                val meshLevel = config.levels[level]
                val minCol = maxOf(mbr.min.x / meshLevel.tileWidth, 0)
                val maxCol = minOf(mbr.max.x / meshLevel.tileWidth, meshLevel.columns - 1)
                val minRow = maxOf(mbr.min.y / meshLevel.tileHeight, 0)
                val maxRow = minOf(mbr.max.y / meshLevel.tileHeight, meshLevel.rows - 1)
                val levelBase = 1000000 * meshLevel.levelId
                var loadedCount = 0
                var missingCount = 0
                var subId = -1
                for (col in minCol..maxCol) {
                    for (row in minRow..maxRow) {
                        val meshId = meshLevel.rows * col + row
                        val tileId = levelBase + meshId
                        val key = buildMeshCacheKey(false, isAuto, isSub, displayType, tileId)
                        val subKey = if (withUv) {
                            subId = tileId + 10000000
                            buildMeshCacheKey(true, isAuto, isSub, displayType, subId)
                        } else {
                            ""
                        }
                        val mesh = tileDatabase?.getMapMesh(index, key)
                        val subMesh = tileDatabase?.getMapMesh(index, subKey)
                        if (mesh != null && mesh.isValid()) {
                            // Main and sub tiles are culled independently, each against its own
                            // corners.
                            if (lodManager.isVisible(screenToPoint, mesh.corners())) {
                                loadedCount++
                                synchronized(meshes) {
                                    // A mesh keeps the first id it receives, which is tileId here,
                                    // while sub tiles receive meshId without the level base.
                                    if (mesh.meshId == -1) {
                                        mesh.meshId = tileId
                                    }
                                    meshes.add(mesh)
                                }
                            }
                            if (subMesh != null && lodManager.isVisible(screenToPoint, subMesh.corners())) {
                                subMesh.meshId = meshId
                                synchronized(subMeshes) {
                                    subMeshes.add(subMesh)
                                }
                            } else if (subMesh == null && subKey.isNotEmpty()) {
                                requestMeshTile(index, true, 1, displayType, subId, meshId, IntPoint(col, row), subKey,
                                    meshLevel, mesh.isValid())
                            }
                        } else {
                            missingCount++
                            requestMeshTile(index, false, 1, displayType, tileId, meshId, IntPoint(col, row), key,
                                meshLevel, mesh?.isValid() ?: true)
                            if (subKey.isNotEmpty()) {
                                requestMeshTile(index, true, 1, displayType, subId, meshId, IntPoint(col, row), subKey,
                                    meshLevel, mesh?.isValid() ?: true)
                            }
                        }
                    }
                }
                // When any tile is missing, no callback fires, so listeners hear nothing until a
                // later query finds the full set.
                if (missingCount == 0) {
                    synchronized(meshes) {
                        if (meshes.size >= loadedCount) {
                            progressListeners[index]?.onLoadResult(1, null)
                        } else {
                            progressListeners[index]?.onLoadStart(1)
                        }
                    }
                }
            }
        }
        return if (meshes.isEmpty()) null else meshes to subMeshes
    }

    /**
     * Returns the visible traffic tiles for one level or null if there are none. Each visible miss
     * starts a background load and marks its key DB_READ. Expired but visible tiles are still
     * returned and are also sent to the worker callback in one batch. Readiness is reported with
     * code 2.
     */
    override fun queryTrafficMeshes(
        index: Int,
        isSub: Boolean,
        palette: TrafficColorPicker,
        theme: KNMapRouteTheme?,
        queryMbr: MBR,
        level: Int,
        displayType: KNDisplayType,
        lodManager: LodManager,
        screenToPoint: List<FloatPoint>
    ): ArrayList<TrafficMesh>? {
        val meshes = ArrayList<TrafficMesh>()
        // 갱신이 필요한 타일: 타일 ID -> (메시 ID, 캐시 키)
        val expiredTiles = HashMap<Int, Pair<Int, String>>()
        val config = KNMeshCacheLoader.currentTrafficConfig()
        if (config != null && config.isReady()) {
            val mbr = MBR(queryMbr)
            if (mbr.intersect(config.bounds)) {
                mbr.offset(-config.bounds.min.x, -config.bounds.min.y)
                val meshLevel = config.levels[level]
                val minCol = maxOf(mbr.min.x / meshLevel.tileWidth, 0)
                val maxCol = minOf(mbr.max.x / meshLevel.tileWidth, meshLevel.columns - 1)
                val minRow = maxOf(mbr.min.y / meshLevel.tileHeight, 0)
                val maxRow = minOf(mbr.max.y / meshLevel.tileHeight, meshLevel.rows - 1)
                val levelBase = meshLevel.levelId * 1000000
                // One timestamp serves the whole walk, so every tile is tested for expiry against
                // the same moment.
                val time = Calendar.getInstance(Locale.getDefault())
                var loadedCount = 0
                var missingCount = 0
                for (col in minCol..maxCol) {
                    for (row in minRow..maxRow) {
                        val meshId = meshLevel.rows * col + row
                        val tileId = levelBase + meshId
                        // Traffic keys always use the non-auto DRIVE form, whatever displayType is
                        // passed in, so loaders must store traffic tiles under that same key.
                        val key = buildMeshCacheKey(false, false, isSub, KNDisplayType.KNDisplayType_DRIVE, tileId)
                        val mesh = tileDatabase?.getTrafficMesh(index, key)
                        if (mesh != null && mesh.isValid()) {
                            if (lodManager.isVisible(screenToPoint, mesh.corners())) {
                                loadedCount++
                                synchronized(meshes) {
                                    meshes.add(mesh)
                                }
                                // Expired tiles stay in the result, so the map keeps showing them
                                // until the refresh replaces them.
                                if (mesh.isExpired(time)) {
                                    expiredTiles[tileId] = meshId to key
                                }
                            }
                        } else {
                            missingCount++
                            val point = IntPoint(col, row)
                            mesh?.isValid()
                            val queryType = KNQueryFilter.toQueryType(3)
                            val steps = listOf(KNQueryFilter.QueryStep.DB_READ, KNQueryFilter.QueryStep.REQUEST)
                            // Enqueuing DB_READ before the launch stops the next frame from
                            // starting a second load for the same key while this one is still
                            // running.
                            if (!queryFilter.isStepInList(queryType, index, key, steps)) {
                                queryFilter.storeStep(KNQueryFilter.QueryType.TRAFFIC, index, key,
                                    KNQueryFilter.QueryStep.DB_READ)
                                CoroutineScope(KNMapTaskManager.workerPool.ioDispatcher()).launch {
                                    loadTrafficMesh(point, meshLevel, index, displayType, tileId, meshId, key, palette,
                                        theme)
                                }
                            }
                        }
                    }
                }
                if (missingCount == 0) {
                    synchronized(meshes) {
                        if (meshes.size >= loadedCount) {
                            progressListeners[index]?.onLoadResult(2, null)
                        } else {
                            progressListeners[index]?.onLoadStart(2)
                        }
                    }
                }
                // Refresh is batched per call: all expired tiles go into one requestUpdate, tagged
                // with index and levelId, so index 0 with levelId 7 gives tag 0_7; the level is
                // passed as level + 1.
                if (expiredTiles.isNotEmpty()) {
                    val callback = workerCallback
                    if (callback != null) {
                        val tag = "${index}_${meshLevel.levelId}".intern()
                        callback.launchLoad(index, tag, expiredTiles, level + 1, isSub)
                    }
                }
            }
        }
        return if (meshes.isEmpty()) null else meshes
    }

    /**
     * iconName and dbKey need at least two entries: entry 0 is looked up for the main display and
     * entry 1 for the sub display. On a miss, the icons are requested and null is returned, so
     * callers must ask again later; a hit reports code 5.
     */
    fun queryIconEntry(
        index: Int,
        isAuto: Boolean,
        isSub: Boolean,
        styleType: KNDisplayType,
        iconName: ArrayList<String>,
        dbKey: ArrayList<Int>,
        forceLoad: Boolean
    ): IconCacheEntry? {
        val cacheKeys = listOf(
            buildMeshKeyHash(isAuto, isSub, styleType, iconName[0]),
            buildMeshKeyHash(isAuto, isSub, styleType, iconName[1])
        )
        val entry: IconCacheEntry?
        if (!isSub) {
            entry = tileDatabase?.getIcon(index, cacheKeys[0])
            if (entry == null || !entry.isLoaded()) {
                for (i in 0 until iconName.size) {
                    // The main path skips empty names, while the sub path below requests every
                    // name in the list.
                    if (iconName[i].isNotEmpty()) {
                        requestEntryTexture(index, dbKey, styleType, forceLoad, iconName[i], dbKey[i], cacheKeys[i],
                            tileDatabase?.getIcon(index, cacheKeys[i]))
                    }
                }
                return null
            }
            progressListeners[index]?.onLoadResult(5, null)
        } else {
            entry = tileDatabase?.getIcon(index, cacheKeys[1])
            if (entry == null || !entry.isLoaded()) {
                for (i in 0 until iconName.size) {
                    requestEntryTexture(index, dbKey, styleType, forceLoad, iconName[i], dbKey[i], cacheKeys[i],
                        tileDatabase?.getIcon(index, cacheKeys[i]))
                }
                return null
            }
            progressListeners[index]?.onLoadResult(5, null)
        }
        return entry
    }

    /**
     * Starts at most one background texture load per cache key: keys already queued are skipped,
     * and a new key is marked DB_READ before its coroutine starts.
     */
    @JvmStatic
    fun requestEntryTexture(
        index: Int,
        dbKeys: ArrayList<Int>,
        type: KNDisplayType,
        forceLoad: Boolean,
        iconName: String,
        dbKey: Int,
        cacheKey: String,
        cached: IconCacheEntry?
    ) {
        val queryType = KNQueryFilter.toQueryType(2)
        val steps = listOf(KNQueryFilter.QueryStep.DB_READ, KNQueryFilter.QueryStep.REQUEST)
        cached?.isLoaded()
        if (queryFilter.isStepInList(queryType, index, cacheKey, steps)) {
            return
        }
        queryFilter.storeStep(KNQueryFilter.QueryType.TEXTURE, index, cacheKey, KNQueryFilter.QueryStep.DB_READ)
        CoroutineScope(KNMapTaskManager.workerPool.ioDispatcher()).launch {
            loadIconEntryTexture(iconName, dbKey, dbKeys, index, type, cacheKey, forceLoad)
        }
    }

    /**
     * Bitmap counterpart of queryIconEntry: the caller chooses the progress code reported on a hit
     * and receives the bitmap, or null while loads are still pending.
     */
    fun queryIconBitmap(
        index: Int,
        isAuto: Boolean,
        isSub: Boolean,
        styleType: KNDisplayType,
        iconName: List<String>,
        dbKey: List<Int>,
        progressType: Int,
        forceLoad: Boolean
    ): Bitmap? {
        val cacheKeys = listOf(
            buildMeshKeyHash(isAuto, isSub, styleType, iconName[0]),
            buildMeshKeyHash(isAuto, isSub, styleType, iconName[1])
        )
        var bitmap: Bitmap? = null
        if (!isSub) {
            val entry = tileDatabase?.getIcon(index, cacheKeys[0])
            if (entry != null && entry.isLoaded()) {
                progressListeners[index]?.onLoadResult(progressType, null)
                bitmap = entry.bitmap
            } else {
                for (i in 0 until iconName.size) {
                    if (iconName[i].isNotEmpty()) {
                        requestBitmapTexture(index, dbKey, styleType, forceLoad, iconName[i], dbKey[i], cacheKeys[i],
                            tileDatabase?.getIcon(index, cacheKeys[i]))
                    }
                }
            }
        } else {
            val entry = tileDatabase?.getIcon(index, cacheKeys[1])
            if (entry != null && entry.isLoaded()) {
                progressListeners[index]?.onLoadResult(progressType, null)
                bitmap = entry.bitmap
            } else {
                for (i in 0 until iconName.size) {
                    requestBitmapTexture(index, dbKey, styleType, forceLoad, iconName[i], dbKey[i], cacheKeys[i],
                        tileDatabase?.getIcon(index, cacheKeys[i]))
                }
            }
        }
        return bitmap
    }

    /**
     * Uses the same per-key dedupe as requestEntryTexture, but loads through
     * loadIconBitmapTexture.
     */
    @JvmStatic
    fun requestBitmapTexture(
        index: Int,
        dbKeys: List<Int>,
        type: KNDisplayType,
        forceLoad: Boolean,
        iconName: String,
        dbKey: Int,
        cacheKey: String,
        cached: IconCacheEntry?
    ) {
        val queryType = KNQueryFilter.toQueryType(2)
        val steps = listOf(KNQueryFilter.QueryStep.DB_READ, KNQueryFilter.QueryStep.REQUEST)
        cached?.isLoaded()
        if (queryFilter.isStepInList(queryType, index, cacheKey, steps)) {
            return
        }
        queryFilter.storeStep(KNQueryFilter.QueryType.TEXTURE, index, cacheKey, KNQueryFilter.QueryStep.DB_READ)
        CoroutineScope(KNMapTaskManager.workerPool.ioDispatcher()).launch {
            loadIconEntryTexture(iconName, dbKey, dbKeys, index, type, cacheKey, forceLoad)
        }
    }

    // 대기열에 없는 타일만 로드를 요청
    @JvmStatic
    fun requestMeshTile(
        index: Int,
        isUv: Boolean,
        queryTypeId: Int,
        type: KNDisplayType,
        tileId: Int?,
        meshId: Int,
        point: IntPoint,
        key: String,
        meshLevel: MeshLevel,
        isValid: Boolean
    ) {
        // queryTypeId selects the filter's query type; callers in this object pass 0 for route
        // tiles and 1 for map tiles.
        val queryType = KNQueryFilter.toQueryType(queryTypeId)
        val steps = listOf(KNQueryFilter.QueryStep.DB_READ, KNQueryFilter.QueryStep.REQUEST)
        if (queryFilter.isStepInList(queryType, index, key, steps)) {
            return
        }
        CoroutineScope(KNMapTaskManager.workerPool.ioDispatcher()).launch {
            loadMeshTile(queryTypeId, index, key, point, meshLevel, isUv, type, tileId, meshId)
        }
    }

    /**
     * Takes the bounds from the traffic config, or from an MBR of two default IntPoints when no
     * traffic config is loaded.
     */
    fun decodeMeshTile(data: ByteArray?, meshMBR: MBR, palette: TrafficColorPicker): TrafficMesh {
        val meshLevel = KNMeshCacheLoader.trafficConfig
        val boundingBox = meshLevel?.bounds ?: MBR(IntPoint(), IntPoint())
        return CachedMeshBuilder(boundingBox).build(meshMBR, data, palette, null)
    }

    // 메시 데이터 디코딩
    @JvmStatic
    fun decodeMeshData(bytes: ByteArray?, meshMBR: MBR, color: Boolean, index: Int): MeshPayload {
        // Scale and bounds come from the map config, with 0 scale when none is loaded, and the
        // decoded payload is stamped with the display index passed in.
        val cfg = KNMeshCacheLoader.mapConfig
        val scale = cfg?.scale ?: 0f
        val boundingBox = cfg?.bounds ?: MBR(IntPoint(), IntPoint())
        return TextMeshBuilder(scale, boundingBox).build(meshMBR, bytes, null, color).apply {
            this.displayIndex = index
        }
    }

    @JvmStatic
    fun decodeRouteMesh(bytes: ByteArray?, meshMBR: MBR, color: Boolean, index: Int): CachedMesh
    {
        val cfg = KNMeshCacheLoader.routeConfig
        val scale = cfg?.scale ?: 0f
        val boundingBox = cfg?.bounds ?: MBR(IntPoint(), IntPoint())
        // The decoder is told whether the current cache settings are SecondaryCacheSettings; a
        // null cacheSettings counts as not secondary.
        return MeshBuilder(scale, boundingBox)
            .build(cacheSettings is SecondaryCacheSettings, meshMBR, bytes, null, color)
            .apply { displayIndex = index }
    }

    @JvmStatic
    fun createIconFromTag(data: ByteArray?, tag: QueryRequest?): IconCacheEntry {
        // A tag that is not a PoiIconItem yields a null key, type and name, with dbKey -1.
        val item = tag as? PoiIconItem
        return createIconFromBytes(data, item?.cacheKey, item?.displayType, item?.iconName, item?.dbKey ?: -1)
    }

    /** 바이트 ↔ 비트맵 생성 */
    @JvmStatic
    fun createIconFromBytes(
        data: ByteArray?, tagIcon: String?, category: KNDisplayType?, id: String?, sub: Int
    ): IconCacheEntry {
        // Null data gives an entry with a null bitmap, and nothing is put into the atlas.
        if (data == null)
        {
            return IconCacheEntry(null)
        }

        val autoDayValue     = KNMeshCache.KNMeshCacheType.AUTO_DAY.value
        val autoSubNightValue = KNMeshCache.KNMeshCacheType.AUTO_SUB_NIGHT.value
        val firstDigit       = tagIcon?.substring(0, 1)?.toInt() ?: 0
        // The icon counts as auto when the first character of the cache key, read as a digit, lies
        // inclusively between the AUTO_DAY and AUTO_SUB_NIGHT values; a null key reads as 0.
        val isAutoType       = autoDayValue <= firstDigit && firstDigit <= autoSubNightValue

        // Example: auto, category ordinal 3, id poi, sub 12 give true_2_poi_12; a null category
        // counts as ordinal 1 and contributes 0.
        val uniqueKey        = "${isAutoType}_${(category?.ordinal ?: 1) - 1}_${id}_$sub"

        // Pixels are decoded unpremultiplied and without density scaling, so the bitmap has
        // exactly the stored pixel size.
        val options = BitmapFactory.Options().apply {
            inPremultiplied = false
            inScaled = false
        }
        val decoded = BitmapFactory.decodeByteArray(
            data, 0, data.size, options
        )
        // decodeByteArray returns null for bytes it cannot decode: then nothing is put into the
        // atlas and the entry holds that null.
        if (decoded != null) BitmapAtlas.submitBitmap(uniqueKey, decoded)
        return IconCacheEntry(decoded, uniqueKey)
    }

    /**
     * Fills in floor names, spot, line and border styles, area centres and the spot query on a
     * freshly decoded parking mesh. Returns early, leaving the mesh unstyled, when the lot entry,
     * the style resolver, the route config or its center is missing.
     */
    @JvmStatic
    fun applyParkingStyles(index: Int, mesh: ParkingMesh) {
        val entries = KNMeshCacheLoader.parkingLotMap() ?: return
        val entry = entries.get(index) ?: return
        val floors = entry.floors
        val resolver = ParkingStyleRegistry.resolver ?: return
        val config = KNMeshCacheLoader.routeConfig ?: return
        // The center is computed once from the route bounds and stored on the config, and later
        // calls reuse it.
        if (config.center == null && config.isReady()) {
            val centerX = config.bounds.centerX()
            val centerY = config.bounds.centerY()
            config.center = IntPoint(centerX, centerY)
        }
        val center = config.center ?: return

        // A later floor with the same refIdx replaces an earlier one.
        val floorsByRef = LinkedHashMap<Int, ParkingFloor>()
        for (floor in floors) {
            floorsByRef[floor.refIdx] = floor
        }
        val floorMeshes = mesh.floorMeshes ?: return
        for ((refIdx, value) in floorMeshes) {
            val floor = floorsByRef[refIdx]
            val floorName = floor?.name
            if (floorName != null) {
                value.floorName = floorName
            }
            value.spots?.forEach { spot ->
                spot.style = resolver.spotStyle(spot.styleKey)
                spot.areas?.forEach { area ->
                    val vertices = area.geometry.vertices
                    if (vertices != null) {
                        // 영역 사각형의 대각 꼭짓점 중점을 지도 좌표로 변환
                        val centerX = (vertices[0] + vertices[4]) * 0.5f + center.x
                        val centerY = (vertices[1] + vertices[5]) * 0.5f + center.y
                        val point = FloatPoint(centerX, centerY)
                        // Example: vertices starting 2,4 with entries 4 and 5 equal to 10 and 8,
                        // and center (100,200), give point (106,206). The area is written into the
                        // floor's own areas map, which getParkingLotFloors later copies.
                        floor?.areas?.put(area.id, KNMapParkingLotArea(point, area.type))
                    }
                }
            }
            value.lines?.forEach { line ->
                line.style = resolver.lineStyle(line.styleKey)
            }
            value.borders?.forEach { border ->
                border.style = resolver.lineStyle(border.styleKey)
            }
            // The spot query holds parkingSpotIds, an array with one object whose floor field is
            // the floor name; setMeshData sends this query. A null floor name leaves the field
            // out, because JSONObject.put removes the name on null.
            val floorArray = JSONArray()
            val floorObject = JSONObject()
            floorObject.put("floor", value.floorName)
            floorArray.put(floorObject)
            // spotsById maps every area id to the spot that owns it.
            value.spots?.forEach { spot ->
                spot.areas?.forEach { area ->
                    value.spotsById.put(area.id, spot)
                }
            }
            val query = JSONObject()
            query.put("parkingSpotIds", floorArray)
            value.spotQuery = query
        }
    }

    /**
     * Scale comes from the parking map info but bounds come from the route config; styles are
     * applied before the mesh is returned.
     */
    @JvmStatic
    fun decodeParkingMesh(index: Int, bytes: ByteArray?): ParkingMesh {
        val scale = KNMeshCacheLoader.parkingMapInfo?.scale ?: 0f
        val boundingBox = KNMeshCacheLoader.routeConfig?.bounds ?: MBR(IntPoint(), IntPoint())
        val mesh = ParkingMeshDecoder(scale, boundingBox).decode(index, bytes)
        applyParkingStyles(index, mesh)
        return mesh
    }

    fun queryMeshesAtPoint(index: Int, main: Boolean, sub: Boolean, styleType: KNDisplayType, mapIndex: Int, mbr: MBR, mapAnchorPoint: FloatPoint, checkPoly: Boolean): ArrayList<Pair<MapEntry, LayerSetEntry>>?
    {
        // mapIndex -1 means no floor was selected, so nothing is returned and no load is started.
        if (mapIndex == -1) return null

        val out = ArrayList<Pair<MapEntry, LayerSetEntry>>()
        val visibleEntries = mutableListOf<MapEntry>()

        val allEntries = KNMeshCacheLoader.parkingMapInfo?.parkingLots ?: emptyList()

        // A lot passes when its bounds meet mbr and, if checkPoly is set, when the anchor point
        // lies inside its outline.
        allEntries.forEach { entry ->
            if (!GeoUtils.intersects(mbr, entry.bounds)) return@forEach

            if (checkPoly) {
                if (!LodManager.isVisible(entry.outline, listOf(mapAnchorPoint))) return@forEach
            }

            visibleEntries.add(entry)
        }

        // Lots without floors are skipped entirely and never loaded.
        visibleEntries.forEach { mapEntry ->
            if (mapEntry.floors.isNotEmpty()) {
                val parkingLotId = mapEntry.id
                val meshKey = buildMeshCacheKey(false, main, sub, styleType, parkingLotId)
                // Ready (code 7) is reported once for each cached lot; on a miss, one load is queued and the
                // lot is left out of this call's result.
                val levelSet = tileDatabase?.getParkingMesh(index, meshKey)
                if (levelSet != null) {
                    progressListeners[index]?.onLoadResult(7, null)
                } else {
                    val queryType = KNQueryFilter.toQueryType(4)
                    val steps = listOf(KNQueryFilter.QueryStep.DB_READ, KNQueryFilter.QueryStep.REQUEST)
                    if (!queryFilter.isStepInList(queryType, index, meshKey, steps)) {
                        queryFilter.storeStep(KNQueryFilter.QueryType.PARKING, index, meshKey,
                            KNQueryFilter.QueryStep.DB_READ)

                        CoroutineScope(KNMapTaskManager.workerPool.ioDispatcher()).launch {
                            loadParkingMesh(index, styleType, parkingLotId, meshKey)
                        }
                    }
                }

                val finalLevel = levelSet?.floorMeshes?.get(mapIndex)
                if (finalLevel != null) {
                    // The floor mesh's bounds are overwritten with the lot's bounds on every call.
                    finalLevel.bounds = mapEntry.bounds
                    out.add(mapEntry to finalLevel)
                }
            }
        }

        return if (out.isNotEmpty()) out else null
    }

    /** The parking areas made so far, by the floor mesh each was made from. */
    @JvmField
    val parkingAreas = HashMap<LayerSetEntry, ParkingArea>()

    /**
     * Asks queryMeshesAtPoint for each floor of the loaded lots. A floor mesh met for the first time
     * becomes a parking area (its spots, lines and borders as ground items) and has its spot states
     * requested for the view.
     */
    override fun findParkingAreas(viewId: Int, highDetail: Boolean, cameraMoving: Boolean, displayType: KNDisplayType,
                                  region: MapLevelData?, viewBounds: MBR, center: FloatPoint, busy: Boolean): List<Pair<*, ParkingArea>>? {
        val floors = KNMeshCacheLoader.parkingMapInfo?.parkingLots?.flatMap { lot -> lot.floors.map { it.refIdx } }?.distinct()
            ?: return null
        val areas = ArrayList<Pair<*, ParkingArea>>()
        for (refIdx in floors) {
            queryMeshesAtPoint(viewId, highDetail, cameraMoving, displayType, refIdx, viewBounds, center, busy)?.forEach { (lot, floor) ->
                val area = synchronized(parkingAreas) {
                    parkingAreas.getOrPut(floor) {
                        setMeshData(floor, viewId)
                        ParkingArea(refIdx, floor.bounds, parkingGroundItems(floor))
                    }
                }
                areas.add(lot to area)
            }
        }
        return if (areas.isEmpty()) null else areas
    }

    /** The area is made afresh, with its spot states, when its floor comes into the view again. */
    override fun releaseParkingArea(area: ParkingArea, viewId: Int) {
        synchronized(parkingAreas) { parkingAreas.values.remove(area) }
    }

    /** A floor's spots (their areas), lines and borders as ground items with their styles and GL-ready outlines. */
    internal fun parkingGroundItems(floor: LayerSetEntry): List<GroundItem> {
        fun part(geometry: ParkingMesh.Geometry, key: String): DbLayerData.Part {
            val vertices = geometry.vertices ?: FloatArray(0)
            val bytes = ByteBuffer.allocate(vertices.size * 4).order(ByteOrder.nativeOrder())
            vertices.forEach { bytes.putFloat(it) }
            return DbLayerData.Part(bytes.array(), key)
        }
        val key = "parking_${floor.parkingLotId}_${floor.floorRefIdx}"
        val items = ArrayList<GroundItem>()
        floor.spots?.forEach { spot ->
            items.add(GroundItem(GeometryLayerType.PARKING_AREA, spot.style as? BoundsInfo).apply {
                geometryParts = spot.areas?.map { part(it.geometry, "${key}_${it.id}") }
            })
        }
        (floor.lines.orEmpty() + floor.borders.orEmpty()).forEachIndexed { i, line ->
            items.add(GroundItem(GeometryLayerType.LINE, line.style as? BoundsInfo).apply {
                geometryParts = listOf(part(line.geometry, "${key}_line$i"))
            })
        }
        return items
    }

    /**
     * queryIconEntry's icon as the label solver takes it: its region in the bitmap atlas, with the
     * label's text; null while the icon is loaded or packed into the atlas.
     */
    override fun loadIcon(zoomLevel: Int, useAnimation: Boolean, useAltStyle: Boolean, displayType: KNDisplayType,
                          texts: ArrayList<String>, keys: ArrayList<Int>, force: Boolean): FontType? {
        val entry = queryIconEntry(zoomLevel, useAnimation, useAltStyle, displayType, texts, keys, force) ?: return null
        val region = BitmapAtlas.getEntry(entry.atlasKey ?: return null)?.second ?: return null
        return region.copy().apply { text = texts[if (useAltStyle) 1 else 0] }
    }

    /** Drops the view's progress listener and its query steps, so a view that comes with the id asks afresh. */
    override fun detach(viewId: Int) {
        progressListeners.remove(viewId)
        for (type in KNQueryFilter.QueryType.values()) {
            KNQueryFilter.getCache(type)?.keys?.removeIf { it.startsWith("${viewId}_") }
        }
    }

    // 아이콘 캐시 키: 캐시 타입 + 8 + (아이콘 이름_폰트 타입)의 해시
    @JvmStatic
    fun buildMeshKeyHash(isAuto: Boolean, isSub: Boolean, displayType: KNDisplayType, meshKey: String): String
    {
        // The mode value is one of four cache-type values, chosen by isAuto and by whether the
        // display type is SEARCH.
        val mode            = if (isAuto) {
            if (displayType == KNDisplayType.KNDisplayType_SEARCH) KNMeshCache.KNMeshCacheType.AUTO_SUB_DAY.value else KNMeshCache.KNMeshCacheType.AUTO_DAY.value
        } else {
            if (displayType == KNDisplayType.KNDisplayType_SEARCH) KNMeshCache.KNMeshCacheType.SUB_DAY.value else KNMeshCache.KNMeshCacheType.MAIN_DAY.value
        }
        // Sub data adds 2 to the mode value.
        val dataNumber      = if (isSub) 2 else 0
        val keyNumber = mode + dataNumber
        // The font POI type is part of the hashed text, so changing it changes every icon key, and
        // earlier cached icons no longer match.
        val hashKey = "${meshKey}_${KNSDK.fontPOIType}".intern()
        // The key is the mode number, a literal 8, then the String hash; the hash can be negative,
        // so a key may contain a minus sign right after the 8.
        return "${keyNumber}8${hashKey.hashCode()}"
    }

    // 타일 캐시 키: 캐시 타입 + 레이어 플래그(9: UV, 8: 기본) + 타일 ID
    @JvmStatic
    fun buildMeshCacheKey(isUv: Boolean, isAuto: Boolean, isSub: Boolean, displayType: KNDisplayType, trap: Int): String
    {
        // Selects the mode value the same way buildMeshKeyHash does, so tile and icon keys of one
        // display share their leading number.
        val mode            = if (isAuto) {
            if (displayType == KNDisplayType.KNDisplayType_SEARCH) KNMeshCache.KNMeshCacheType.AUTO_SUB_DAY.value else KNMeshCache.KNMeshCacheType.AUTO_DAY.value
        } else {
            if (displayType == KNDisplayType.KNDisplayType_SEARCH) KNMeshCache.KNMeshCacheType.SUB_DAY.value else KNMeshCache.KNMeshCacheType.MAIN_DAY.value
        }
        val dataNumber      = if (isSub) 2 else 0
        val routeFlag       = if (isUv) 9 else 8
        // Example: with mode number n, tileId 3000011 gives n83000011, and its UV sub tile
        // 13000011 gives n913000011.
        return "${mode + dataNumber}$routeFlag$trap"
    }

    /** The map server URL of a map data path. */
    private fun mapUrl(path: String): String = (KNSDK.configuration?.mapServerUrl ?: "").trimEnd('/') + "/" + path

    /** A tile's bounds in layer coordinates (the tile grid starts at 0,0). */
    private fun tileBounds(point: IntPoint, meshLevel: MeshLevel): MBR {
        val min = IntPoint(meshLevel.tileWidth * point.x, meshLevel.tileHeight * point.y)
        return MBR(min, IntPoint(min.x + meshLevel.tileWidth, min.y + meshLevel.tileHeight))
    }

    /** The map server numbers a level's meshes by row and column: levelId * 1000 + row * 10 + col. */
    private fun meshCode(point: IntPoint, meshLevel: MeshLevel): Int = meshLevel.levelId * 1000 + point.y * 10 + point.x

    /**
     * Opens the map store's Realm afresh with empty caches; onResult gets null, or C106 when the
     * Realm cannot be opened.
     */
    private fun initializeMeshStore(application: Application, onResult: ((KNError?) -> Unit)?) {
        memoryCache.clear()
        cachedMesh = null
        try {
            Realm.init(application)
            MapStorage.realm?.close()
            MapStorage.realm = MapStorage.openRealm("map.realm")
            onResult?.invoke(null)
        } catch (e: Exception) {
            onResult?.invoke(errorWithCode("C106", "SDK Map initialize Failed"))
        }
    }

    /**
     * Fetches a tile of the route geometry (query type 0) or of the map texts (1, in the session's
     * language) at its current version (the server redirects any older one) and stores it decoded
     * under key; UV sub tiles come from the same mesh data. A failed fetch leaves the key at
     * REQUEST, so it is not asked for again each frame.
     */
    private fun loadMeshTile(queryTypeId: Int, index: Int, key: String, point: IntPoint, meshLevel: MeshLevel, isUv: Boolean,
                             type: KNDisplayType, tileId: Int?, meshId: Int) {
        val queryType = KNQueryFilter.toQueryType(queryTypeId)
        queryFilter.storeStep(queryType, index, key, KNQueryFilter.QueryStep.REQUEST)
        val code = meshCode(point, meshLevel)
        val path = when {
            queryTypeId == 0 -> KN_MAP_MESH_GEOMETRY_PATH(meshLevel.levelId, code, 0)
            MapSession.languageType == KNLanguageType.KNLanguageType_KOREAN -> KN_MAP_MESH_TEXT_KO_PATH(meshLevel.levelId, code, 0)
            else -> KN_MAP_MESH_TEXT_EN_PATH(meshLevel.levelId, code, 0)
        }
        val response = loadMeshFromPath(index, DataPath(mapUrl(path)), null)
        if (response.error != null) return
        val bounds = tileBounds(point, meshLevel)
        if (queryTypeId == 0) {
            MemoryCache.store(memoryCache, index, memoryCache.geoCaches, key, decodeRouteMesh(response.data, bounds, false, index), queryType)
        } else {
            MemoryCache.store(memoryCache, index, memoryCache.textCaches, key, decodeMeshData(response.data, bounds, false, index), queryType)
        }
    }

    /** Fetches a tile's traffic states and stores the traffic mesh under key. */
    private fun loadTrafficMesh(point: IntPoint, meshLevel: MeshLevel, index: Int, displayType: KNDisplayType, tileId: Int,
                                meshId: Int, key: String, palette: TrafficColorPicker, theme: KNMapRouteTheme?) {
        queryFilter.storeStep(KNQueryFilter.QueryType.TRAFFIC, index, key, KNQueryFilter.QueryStep.REQUEST)
        val response = loadMeshFromPath(index, DataPath(mapUrl(KN_MAP_MESH_TRAFFIC_PATH(meshLevel.levelId, meshCode(point, meshLevel)))), null)
        if (response.error != null) return
        MemoryCache.store(memoryCache, index, memoryCache.trafficCaches, key,
            decodeMeshTile(response.data, tileBounds(point, meshLevel), palette), KNQueryFilter.QueryType.TRAFFIC)
    }

    /** Fetches a POI icon image and stores its decoded entry under cacheKey. */
    private fun loadIconEntryTexture(iconName: String, dbKey: Int, dbKeys: List<Int>, index: Int, type: KNDisplayType,
                                     cacheKey: String, forceLoad: Boolean) {
        queryFilter.storeStep(KNQueryFilter.QueryType.TEXTURE, index, cacheKey, KNQueryFilter.QueryStep.REQUEST)
        val response = loadMeshFromPath(index, DataPath(mapUrl(KN_MAP_POI_ICON_PATH(iconName))), null)
        if (response.error != null) return
        MemoryCache.store(memoryCache, index, memoryCache.textureCaches, cacheKey,
            createIconFromBytes(response.data, cacheKey, type, iconName, dbKey), KNQueryFilter.QueryType.TEXTURE)
    }

    /** Fetches a parking lot's mesh and stores it, styled, under meshKey. */
    private fun loadParkingMesh(index: Int, styleType: KNDisplayType, parkingLotId: Int, meshKey: String) {
        val response = loadMeshFromPath(index, DataPath(mapUrl(KN_MAP_MESH_PARKING_PATH(parkingLotId))), null)
        if (response.error != null) return
        MemoryCache.store(memoryCache, index, memoryCache.parkingCaches, meshKey, decodeParkingMesh(parkingLotId, response.data),
            KNQueryFilter.QueryType.PARKING)
    }

    /** Loads a parking lot's mesh for the main drive display before it is shown. */
    private fun prefetchParkingLot(parkingLotId: Int) {
        val meshKey = buildMeshCacheKey(false, false, false, KNDisplayType.KNDisplayType_DRIVE, parkingLotId)
        if (tileDatabase?.getParkingMesh(0, meshKey) == null) {
            loadParkingMesh(0, KNDisplayType.KNDisplayType_DRIVE, parkingLotId, meshKey)
        }
    }

    /** The spot states of one floor in a parking status answer: {"floors": {floor: {spot id: occupied}}}. */
    private fun floorStates(data: JSONObject?, floorName: String?): Map<String, Boolean> {
        val floor = data?.optJSONObject("floors")?.optJSONObject(floorName ?: return emptyMap()) ?: return emptyMap()
        return floor.keys().asSequence().associateWith { floor.optBoolean(it) }
    }

    private fun applyFloorStatus(data: JSONObject?, floorName: String, complete: (Map<String, Boolean>, Date) -> Unit, timestamp: Date) {
        complete(floorStates(data, floorName), timestamp)
    }

    private fun applyFloorList(floorNames: List<String>, complete: (Map<String, Map<String, Boolean>>, Date) -> Unit,
                               timestamp: Date, data: JSONObject?) {
        complete(floorNames.associateWith { floorStates(data, it) }, timestamp)
    }

    /** Marks each area of the floor mesh occupied or free as the answer says (free when it is not named). */
    private fun applyParkingSpotStatus(mesh: LayerSetEntry, layerType: Int, data: JSONObject?) {
        val states = floorStates(data, mesh.floorName)
        mesh.spots?.forEach { spot -> spot.areas?.forEach { it.occupied = states[it.id] == true } }
    }
}
