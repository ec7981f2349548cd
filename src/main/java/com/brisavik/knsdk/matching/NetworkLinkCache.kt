/*
 * Downloads and caches link mesh tiles through the inherited request and database helpers, using
 * one LRU cache of 50 entries for both network tiles, found by grid cell, and indoor tiles, found
 * by floor number. open must finish first. It sets up the cache directory and database, fetches
 * two attribute files, and sets ready only when both arrive; every other method returns early,
 * false or null until then. Lookups read the cache first. On a miss they start a request, and its
 * callback parses the bytes on a coroutine and stores the mesh, so the data appears on a later
 * call. Entries with a null value, plus pendingTiles, keep a tile from being requested twice while
 * in flight; both are changed under the tileCache lock.
 */
package com.brisavik.knsdk.matching

import android.app.Application
import android.util.LruCache
import com.brisavik.knsdk.KNDeleteAllFiles
import com.brisavik.knsdk.KNGetNetworkLinkDir
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.KN_NETWORKLINK_INDOORMESH_PATH
import com.brisavik.knsdk.KN_NETWORKLINK_NETWORKMESH_PATH
import com.brisavik.knsdk.actor.AbstractMapDataSource
import com.brisavik.knsdk.actor.GeoUtils
import com.brisavik.knsdk.actor.LineSegment
import com.brisavik.knsdk.actor.MeshCacheDatabase
import com.brisavik.knsdk.common.network.http.KNHttpRequestType
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.objects.error
import com.brisavik.knsdk.common.objects.errorWithCode
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.common.util.NearestPointFinder
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.route.IndoorLink
import com.brisavik.knsdk.route.IndoorMetadata
import com.brisavik.knsdk.route.LinkGrid
import com.brisavik.knsdk.route.LinkIndex
import com.brisavik.knsdk.route.RouteDataBytes
import com.brisavik.knsdk.route.RouteLink
import com.brisavik.knsdk.route.RouteParser
import com.brisavik.knsdk.route.TileKeys
import com.brisavik.knsdk.sectioncamera.SafetyData
import java.io.File
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Link source built from separate network and indoor endpoints and codes; a version other than 1
 * makes open wipe the cache directory and reset the SDK configuration.
 */
class NetworkLinkCache(
    val networkUrl: String?,
    val networkCode: Int?,
    val indoorUrl: String?,
    val indoorCode: Int?,
    val version: Int
) : AbstractMapDataSource() {

    /**
     * Built from the network attribute bytes in open; its bounds, cell size, rows and columns turn
     * a position into a network tile id col * rows + row.
     */
    var indoorGrid: LinkGrid? = null
    /**
     * Set true only in open when both attribute requests succeed; nothing here sets it back to
     * false.
     */
    var ready = false
    /**
     * An entry whose value is null marks either an indoor request in flight or a network tile
     * whose response had no data, so presence checks count it as known.
     */
    val tileCache = LruCache<String, CachedResult>(50)
    /**
     * Keys of network tiles whose request is still in flight; always written while holding the
     * tileCache lock.
     */
    val pendingTiles = ConcurrentHashMap<String, CachedResult>()

    /**
     * Answers at once from the cache, fails with error() if the same tile is already loading, or
     * else starts a request whose callback later delivers the parsed mesh; networkCode and
     * networkUrl must be non-null.
     */
    fun loadMesh(tile: Int, callback: ((KNError?, LinkIndex?) -> Unit)?) {
        if (!ready) return

        synchronized(tileCache) {
            val key = TileKeys.networkKey(tile)
            val cached = tileCache[key]
            if (cached != null) {
                callback?.invoke(null, cached.value)
                return
            }
            // A second caller during a load is not queued; only the first caller's callback
            // receives the mesh.
            if (pendingTiles[key] != null) {
                callback?.invoke(error(), null)
                return
            }
            // Marked before the request so that concurrent calls take the branch above.
            pendingTiles[key] = CachedResult(null)

            request("linkmesh", tile, networkCode!!, networkUrl!!,
                KN_NETWORKLINK_NETWORKMESH_PATH(tile),
                KNHttpRequestType.KNHttpRequestType_Packet) { err, result ->
                if (err != null) {
                    // Nothing is cached on failure, so a later call tries the tile again.
                    synchronized(tileCache) { pendingTiles.remove(key) }
                    callback?.invoke(err, null)
                } else {
                    val data = result!!["data"] as Serializable?
                    if (data != null) {
                        // Parsing runs on the app dispatcher; a parse failure removes the key
                        // from pendingTiles and the callback receives an error.
                        CoroutineScope(AppDispatchers.getDispatcher()).async(
                            context = CoroutineExceptionHandler { _, _ -> }
                        ) {
                            val mesh = try {
                                RouteParser(data as ByteArray)
                            } catch (e: Exception) {
                                synchronized(tileCache) { pendingTiles.remove(key) }
                                callback?.invoke(error(), null)
                                return@async
                            }
                            synchronized(tileCache) {
                                pendingTiles.remove(key)
                                tileCache.put(key, CachedResult(mesh))
                            }
                            callback?.invoke(null, mesh)
                        }.start()
                    } else {
                        // A response without data is cached as a null value; later loadMesh calls
                        // for this tile then answer from the cache with a null mesh instead of
                        // requesting again.
                        synchronized(tileCache) {
                            pendingTiles.remove(key)
                            tileCache.put(key, CachedResult(null))
                        }
                        callback?.invoke(null, null)
                    }
                }
            }
        }
    }

    /**
     * Holds the instance lock while it sets up the database and starts both requests; the request
     * callbacks decide the outcome when they run.
     */
    fun open(application: Application, onComplete: ((KNError?) -> Unit)?) {
        synchronized(this) {
            setCacheDir(KNGetNetworkLinkDir())

            val dir = cacheDir()
            // Fails with C200 when there is no cache directory or neither URL is set, leaving no
            // database open.
            if (dir.isNullOrEmpty() || (networkUrl.isNullOrEmpty() && indoorUrl.isNullOrEmpty())) {
                currentDatabase()?.close()
                setDatabase(null)
                onComplete?.invoke(errorWithCode("C200", "File not Found"))
                return
            }

            val dbPath = cacheDir() + File.separator + "network.sqlite"

            // Old files are deleted before the database is created, so the new database starts
            // empty.
            if (version != 1) {
                KNDeleteAllFiles(cacheDir()!!)
                KNSDK.configuration?.reset()
            }

            // The table names match the first argument passed to every request in this class.
            setDatabase(MeshCacheDatabase(application.applicationContext, dbPath, arrayOf("attribute", "linkmesh")))

            // 0: pending, 1: failed or not requested, 2: loaded
            var networkState = if (networkUrl != null) 0 else 1
            // A side with no URL starts as 1, not 2, so full success needs both URLs. With only
            // networkUrl set and its request succeeding, the callback sees 1, closes the database
            // and calls onComplete with an error while ready stays false.
            var indoorState = if (indoorUrl != null) 0 else 1

            // Each callback checks the other side's state, so the one that finishes second reports
            // the combined result and onComplete runs once.
            networkUrl?.let { url ->
                request("attribute", 0, networkCode!!, url, "network.info",
                    KNHttpRequestType.KNHttpRequestType_Packet) { err, result ->
                    if (err != null) {
                        networkState = 1
                        currentDatabase()?.close()
                        setDatabase(null)
                    } else {
                        networkState = 2
                        val data = result!!["data"] as ByteArray
                        indoorGrid = LinkGrid(data)
                    }
                    val otherState = indoorState
                    if (otherState != 0) {
                        if (networkState == 2 && otherState == 2) {
                            ready = true
                            onComplete?.invoke(null)
                        } else {
                            currentDatabase()?.close()
                            setDatabase(null)
                            // err is null here when this side succeeded and the other side failed,
                            // so a generic error is reported instead.
                            onComplete?.invoke(err ?: error())
                        }
                    }
                }
            }

            indoorUrl?.let { url ->
                request("attribute", 1, indoorCode!!, url, "indoor.metadata",
                    KNHttpRequestType.KNHttpRequestType_Packet) { err, result ->
                    if (err != null) {
                        indoorState = 1
                        currentDatabase()?.close()
                        setDatabase(null)
                    } else {
                        indoorState = 2
                        val data = result!!["data"] as ByteArray
                        // The indoor metadata is parsed but the result is not kept.
                        IndoorMetadata(data)
                    }
                    val otherState = networkState
                    if (otherState != 0) {
                        if (otherState == 2 && indoorState == 2) {
                            ready = true
                            onComplete?.invoke(null)
                        } else {
                            currentDatabase()?.close()
                            setDatabase(null)
                            onComplete?.invoke(err ?: error())
                        }
                    }
                }
            }
        }
    }

    /**
     * Clamps the column and row range to the grid. For example, with cellWidth 100 and x from 250
     * to 420, the columns are 2 to 4, cut down to columns - 1. Returns the cached parsers, or null
     * if none are cached yet.
     */
    fun getTilesIn(aMbr: MBR): ArrayList<RouteParser>? {
        if (!ready || indoorGrid == null) return null
        return if (GeoUtils.intersects(indoorGrid!!.bounds, aMbr)) {
            val minCol = maxOf(aMbr.min.x / indoorGrid!!.cellWidth, 0)
            val maxCol = minOf(aMbr.max.x / indoorGrid!!.cellWidth, indoorGrid!!.columns - 1)
            val minRow = maxOf(aMbr.min.y / indoorGrid!!.cellHeight, 0)
            val maxRow = minOf(aMbr.max.y / indoorGrid!!.cellHeight, indoorGrid!!.rows - 1)
            var result: ArrayList<RouteParser>? = null

            for (col in minCol..maxCol) {
                for (row in minRow..maxRow) {
                    // Tiles are numbered column-major: with 8 rows, column 3 and row 5 give tile
                    // 29.
                    val tileId = col * indoorGrid!!.rows + row
                    val cached = tileCache[TileKeys.networkKey(tileId)]?.value
                    if (cached != null) {
                        if (result == null) result = ArrayList()
                        result.add(cached as RouteParser)
                    } else {
                        // Fire-and-forget; the tile shows up only on a later call.
                        loadMesh(tileId, null)
                    }
                }
            }
            result
        } else null
    }

    /**
     * Counts any entry, including a null-value placeholder for a request still in flight.
     */
    fun hasTile(tile: Int): Boolean {
        return if (ready) tileCache[TileKeys.indoorKey(tile)] != null else false
    }

    /**
     * Collects the type 5 links from the floor's mesh and its cached neighbours; returns null
     * rather than an empty list.
     */
    fun getIndoorLinks(floor: Int): List<IndoorLink>? {
        var result: MutableList<IndoorLink>? = null
        getIndoorMeshes(floor)?.forEach { mesh ->
            (mesh.links().values.toList() as List<IndoorLink>).forEach { link ->
                if (link.type == 5) {
                    if (result == null) result = mutableListOf(link) else result!!.add(link)
                }
            }
        }
        return result
    }

    /**
     * Returns the floor's mesh first, then any cached neighbour meshes. Each missing mesh is
     * requested, so the list grows over later calls; returns null when the floor itself isn't
     * cached.
     */
    fun getIndoorMeshes(floor: Int): List<RouteDataBytes>? {
        return if (!ready) null
        else {
            val cached = tileCache[TileKeys.indoorKey(floor)]?.value as RouteDataBytes?
            if (cached != null) {
                val result = mutableListOf(cached)
                cached.neighbors?.forEach { tileId ->
                    val neighbor = tileCache[TileKeys.indoorKey(tileId)]?.value as RouteDataBytes?
                    if (neighbor != null) {
                        result.add(neighbor)
                    } else {
                        requestIndoorMesh(tileId)
                    }
                }
                result
            } else {
                requestIndoorMesh(floor)
                null
            }
        }
    }

    /**
     * Starts the same requests as getIndoorMeshes without building a list.
     */
    fun prefetchLinks(floor: Int) {
        if (!ready) return
        val cached = tileCache[TileKeys.indoorKey(floor)]?.value as RouteDataBytes?
        if (cached != null) {
            cached.neighbors?.forEach { tileId ->
                if (tileCache[TileKeys.indoorKey(tileId)]?.value as RouteDataBytes? == null) {
                    requestIndoorMesh(tileId)
                }
            }
        } else {
            requestIndoorMesh(floor)
        }
    }

    /**
     * Uses a null-value entry in tileCache as the in-flight marker, instead of pendingTiles;
     * indoorCode and indoorUrl must be non-null.
     */
    fun requestIndoorMesh(floor: Int) {
        if (!ready) return
        synchronized(tileCache) {
            val key = TileKeys.indoorKey(floor)
            if (tileCache[key] != null) return
            tileCache.put(key, CachedResult(null))

            request("linkmesh", floor, indoorCode!!, indoorUrl!!,
                KN_NETWORKLINK_INDOORMESH_PATH(floor),
                KNHttpRequestType.KNHttpRequestType_Packet) { err, result ->
                if (err != null) {
                    // Removing the placeholder on error lets a later call retry.
                    synchronized(tileCache) { tileCache.remove(key) }
                } else {
                    (result!!["data"] as Serializable?)?.let { data ->
                        CoroutineScope(AppDispatchers.getDispatcher()).async(
                            context = CoroutineExceptionHandler { _, _ -> }
                        ) {
                            // If parsing throws, the placeholder is removed so a later call retries.
                            val mesh = try {
                                RouteDataBytes(data as ByteArray)
                            } catch (e: Exception) {
                                synchronized(tileCache) { tileCache.remove(key) }
                                return@async
                            }
                            synchronized(tileCache) {
                                tileCache.put(key, CachedResult(mesh))
                            }
                        }.start()
                    }
                }
            }
        }
    }

    /**
     * Maps the position to a network tile. On a miss it queues loads for a 20-unit square centred
     * on the position and returns null this time.
     */
    fun getLinkAt(linkId: Long, aPos: IntPoint): RouteLink? {
        return if (indoorGrid != null && ready && GeoUtils.contains(indoorGrid!!.bounds, aPos)) {
            val cellCol = aPos.x / indoorGrid!!.cellWidth
            val tileId = cellCol * indoorGrid!!.rows + aPos.y / indoorGrid!!.cellHeight
            val cached = tileCache[TileKeys.networkKey(tileId)]?.value

            if (cached != null) {
                // Links are keyed by the decimal string of their id.
                cached.links()["" + linkId] as RouteLink?
            } else {
                requestTiles(MBR(IntPoint(aPos.x - 10, aPos.y - 10), IntPoint(aPos.x + 10, aPos.y + 10)))
                null
            }
        } else null
    }

    /**
     * On a miss, completion gets null if another load of the same tile is already in flight,
     * because loadMesh then calls back with an error and no parser.
     */
    fun getLinkAsync(linkId: Long, aPos: IntPoint, aCompletion: (RouteLink?) -> Unit) {
        if (indoorGrid != null && ready && GeoUtils.contains(indoorGrid!!.bounds, aPos)) {
            val cellCol = aPos.x / indoorGrid!!.cellWidth
            val tileId = cellCol * indoorGrid!!.rows + aPos.y / indoorGrid!!.cellHeight
            val cached = tileCache[TileKeys.networkKey(tileId)]?.value

            if (cached != null) {
                aCompletion(cached.links()["" + linkId] as RouteLink?)
            } else {
                loadMesh(tileId) { _, parser ->
                    aCompletion(parser?.links()?.get("" + linkId) as RouteLink?)
                }
            }
        } else {
            aCompletion(null)
        }
    }

    /**
     * Uses the same clamped cell range as getTilesIn but only starts loads for tiles with no
     * parsed mesh.
     */
    fun requestTiles(aMbr: MBR) {
        if (!ready || indoorGrid == null) return
        if (GeoUtils.intersects(indoorGrid!!.bounds, aMbr)) {
            val minCol = maxOf(aMbr.min.x / indoorGrid!!.cellWidth, 0)
            val maxCol = minOf(aMbr.max.x / indoorGrid!!.cellWidth, indoorGrid!!.columns - 1)
            val minRow = maxOf(aMbr.min.y / indoorGrid!!.cellHeight, 0)
            val maxRow = minOf(aMbr.max.y / indoorGrid!!.cellHeight, indoorGrid!!.rows - 1)

            for (col in minCol..maxCol) {
                for (row in minRow..maxRow) {
                    val tileId = col * indoorGrid!!.rows + row
                    if (tileCache[TileKeys.networkKey(tileId)]?.value == null) {
                        loadMesh(tileId, null)
                    }
                }
            }
        }
    }

    /**
     * Keeps the safeties whose code is in aCodes and whose target position lies inside aMbr;
     * returns null instead of an empty list.
     */
    fun getSafeties(aMbr: MBR, aCodes: List<Int>): ArrayList<SafetyData>? {
        if (!ready || aCodes.isEmpty()) return null

        val tiles = getTilesIn(aMbr)
        val matchedCodes = ArrayList<SafetyData>()
        tiles?.forEach { tile ->
            tile.safeties.filter { safety -> aCodes.contains(safety.code) }.forEach { matchedCodes.add(it) }
        }

        val result = ArrayList<SafetyData>()
        if (matchedCodes.isNotEmpty()) {
            matchedCodes.forEach { data ->
                if (GeoUtils.contains(aMbr, data.target.pos)) result.add(data)
            }
            if (result.isNotEmpty()) return ArrayList(result)
        }
        return null
    }

    /**
     * Clamps only at zero, not at the upper grid edge; a placeholder entry counts as present.
     */
    fun hasTileAt(aPos: IntPoint): Boolean {
        if (!ready || indoorGrid == null) return false
        val col = maxOf(aPos.x / indoorGrid!!.cellWidth, 0)
        val row = maxOf(aPos.y / indoorGrid!!.cellHeight, 0)
        if (row >= indoorGrid!!.rows) return false
        val tileId = col * indoorGrid!!.rows + row
        return tileCache[TileKeys.networkKey(tileId)] != null
    }

    /**
     * Deduplicates links across tiles by key, keeping the first one found in tile order, and
     * returns null when none lie inside aMbr.
     */
    fun getLinksIn(aMbr: MBR): List<RouteLink>? {
        if (!ready) return null

        val result = LinkedHashMap<String, RouteLink>()
        val tiles = getTilesIn(aMbr)
        tiles?.forEach { tile ->
            (tile.links().values.toList() as List<RouteLink>).forEachIndexed { index, link ->
                val key = tile.links().keys.toList()[index]
                if (result[key] == null && GeoUtils.contains(aMbr, link.startPoint())) {
                    result[key] = link
                }
            }
        }
        return if (result.isNotEmpty()) result.values.toList() else null
    }

    /**
     * For each link on the named floor, optionally skipping types 1 and 2, takes the shortest
     * distance to any segment whose direction is within 90 degrees of heading. Returns every link
     * tied at the overall minimum.
     */
    fun findNearestIndoorLinks(aPos: IntPoint, heading: Int, aFloorName: String, floor: Int, excludeTypes1And2: Boolean): List<IndoorLink>? {
        var minDistance = Double.MAX_VALUE
        var result: MutableList<IndoorLink>? = null
        getIndoorMeshes(floor)?.forEach { mesh ->
            (mesh.links().values.toList() as List<IndoorLink>).filter { it.floorName == aFloorName }.filter { link ->
                if (!excludeTypes1And2) true else link.type != 1 && link.type != 2
            }.forEach { link ->
                var totalDist = Double.MAX_VALUE
                // A geometry with fewer than two points gives no segments, so its distance stays
                // at Double.MAX_VALUE.
                for (i in 0 until link.geometry.count - 1) {
                    val segment = LineSegment(IntPoint(), IntPoint())
                    segment.start = link.geometry.points[i]
                    segment.end = link.geometry.points[i + 1]
                    val finder = NearestPointFinder()
                    finder.find(aPos, segment)
                    // When heading is negative the segment direction is not computed and 0 is
                    // used.
                    val dir = if (heading >= 0) GeoUtils.direction(segment.start, segment.end) else 0
                    if (totalDist > finder.distance && abs(GeoUtils.angleDiff(heading, dir)) < 90) {
                        totalDist = finder.distance
                    }
                }
                // The first link seeds the result even when its distance is still
                // Double.MAX_VALUE; a strictly smaller distance replaces the list, and an equal
                // one is appended.
                if (result == null || totalDist < minDistance) {
                    minDistance = totalDist
                    result = mutableListOf(link)
                } else if (totalDist == minDistance) {
                    result!!.add(link)
                }
            }
        }
        return result
    }
}
