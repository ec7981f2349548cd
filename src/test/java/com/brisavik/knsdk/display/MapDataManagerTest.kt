package com.brisavik.knsdk.display

import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.KNGetMapDir
import com.brisavik.knsdk.KNLanguageType
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.OnDownloadStateListener
import com.brisavik.knsdk.common.util.ProcessType
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.layer.DbLayerData
import com.brisavik.knsdk.listeners.MapEventListener
import com.brisavik.knsdk.lod.LodManager
import com.brisavik.knsdk.session.MapSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import kr.velvabex.cluster.carbook.StubServer

@RunWith(RobolectricTestRunner::class)
class MapDataManagerTest {
    // a frame over the stand-in's level-1 meshes (the fine grid, index 1 as in the levels)
    private val frame = listOf(FloatPoint(-1f, -1f), FloatPoint(400000f, -1f), FloatPoint(400000f, 600000f), FloatPoint(-1f, 600000f))

    /**
     * Asks for the fine level (index 1) in drive display with a fresh LodManager, passing the same
     * frame for both frame arguments.
     */
    private fun query(manager: MapDataManager) = manager.getGeometryMeshes(0, 0, false, false, false,
        MBR(IntPoint(309000, 552000), IntPoint(313000, 556000)), 1, KNDisplayType.KNDisplayType_DRIVE, LodManager(),
        frame, frame, false)

    @Test
    fun geometryMeshesAreFetchedStoredDecodedAndThenServedFromTheCache() {
        val app = RuntimeEnvironment.getApplication()
        KNSDK.application = app
        KNSDK.appContext = app
        val manager: MapDataManager
        StubServer("knmap_server.py").use { server ->
            val base = server.baseUrl
            manager = MapDataManager(base, 3, base, 3, base, 3, base, 3, false, KNLanguageType.KNLanguageType_KOREAN)
            // the database opens and poly/poly.info gives the grids (level 1: cells of 2000 m from KATEC (0, 0))
            manager.openMapDatabase(app, null)
            var deadline = System.currentTimeMillis() + 15_000
            // Polls because mapInfo appears only once the database has opened and its grids were
            // read, not on return from openMapDatabase.
            while (manager.mapInfo == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertNotNull(manager.mapInfo)
            // and the session's level data: the map's bounds and its zoom range from the levels
            val levelData = MapSession.levelData!!
            // The map bounds span KATEC 0..800000 on both axes.
            assertEquals(listOf(0, 0, 800000, 800000), with(levelData.bounds) { listOf(min.x, min.y, max.x, max.y) })
            // The zoom range runs from the last level's minScale 0.16 up to the first level's
            // maxScale 2000.
            assertEquals(0.16f to 2000f, levelData.levels.last().minScale to levelData.levels.first().maxScale)

            // nothing cached: only the background mesh, and the four meshes are fetched
            assertEquals(1, query(manager)!!.first.size)
            // The cache is keyed by the display type's ordinal plus one.
            val cache = manager.cacheSet.getGeometryCache(KNDisplayType.KNDisplayType_DRIVE.ordinal + 1, false)
            deadline = System.currentTimeMillis() + 15_000
            // Waits for all four fetched meshes to be cached before use closes the server.
            while (cache.size() < 4 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        }

        // with the server gone, the second query comes from the cache: background + 4 meshes,
        // each its stand-in line (five points, four segments) decoded into one line layer
        val meshes = query(manager)!!.first
        // Five is the background mesh plus the four cached meshes.
        assertEquals(5, meshes.size)
        val part = (meshes[1].geometryLayers[0] as DbLayerData).parts!![0]
        // Sixty-four bytes is four segments, each with two points of x and y floats at 4 bytes: 4
        // * 2 * 2 * 4.
        assertEquals(4 * 4 * 4, part.vertexBytes!!.size)
        // and the rows stayed in the map database
        assertNotNull(manager.readRecord("geometry", 1061876))
    }

    @Test
    fun aFrameWhoseMeshesAreAllCachedIsReportedReady() {
        val app = RuntimeEnvironment.getApplication()
        KNSDK.application = app
        KNSDK.appContext = app
        val progress = ArrayList<String>()
        StubServer("knmap_server.py").use { server ->
            val base = server.baseUrl
            val manager = MapDataManager(base, 3, base, 3, base, 3, base, 3, false, KNLanguageType.KNLanguageType_KOREAN)
            // Records each load start and result by index, so the test can see which events a
            // cached query fires.
            manager.listener = object : MapEventListener {
                override fun onLoadStart(index: Int) { progress.add("loading $index") }
                override fun onLoadResult(index: Int, error: KNError?) { progress.add("ready $index") }
            }
            manager.openMapDatabase(app, null)
            var deadline = System.currentTimeMillis() + 15_000
            while (manager.mapInfo == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
            // The first query only starts the fetch; its result is not checked.
            query(manager)
            val cache = manager.cacheSet.getGeometryCache(KNDisplayType.KNDisplayType_DRIVE.ordinal + 1, false)
            deadline = System.currentTimeMillis() + 15_000
            while (cache.size() < 4 && System.currentTimeMillis() < deadline) Thread.sleep(50)

            // a view of just the four meshes' cells, all cached: the query reports geometry (0) ready, not loading
            val before = progress.size
            // This box is narrower than query's, covering x 309000..311000 and y 552550..555450,
            // so it touches only the four cached cells.
            val meshes = manager.getGeometryMeshes(0, 0, false, false, false, MBR(IntPoint(309000, 552550), IntPoint(311000, 555450)),
                1, KNDisplayType.KNDisplayType_DRIVE, LodManager(), frame, frame, false)!!.first
            assertEquals(5, meshes.size)
            // A lone "ready 0" with no "loading 0" shows that a fully cached view skips the load
            // start.
            assertEquals(listOf("ready 0"), progress.drop(before))
        }
    }

    @Test
    fun aFinishedDownloadIsPromotedAndTheOldMapKeptAsTheBackup() {
        val app = RuntimeEnvironment.getApplication()
        KNSDK.appContext = app
        val dir = File(KNGetMapDir()).apply { mkdirs() }
        File(dir, "map.sqlite").writeText("old map")
        // The downloaded file is named for the version 3 passed to finishDownload.
        File(dir, "map_3.sqlite").writeText("downloaded map")
        var finished = false
        // Empty URLs are used because finishing a download here reaches no server.
        val manager = MapDataManager("", 3, "", 3, "", 3, "", 3, false, KNLanguageType.KNLanguageType_KOREAN)
        manager.finishDownload(3, object : OnDownloadStateListener {
            override fun onProgress(fileName: String, progress: Float, type: ProcessType, bytes: Long) {}
            override fun onError(error: KNError) {}
            override fun onFinish(size: Long) { finished = true }
        }, 0L, true)

        // After the finish, the downloaded file is map.sqlite, the old map survives as
        // map.sqlite_backup, and map_3.sqlite is gone.
        assertEquals("downloaded map", File(dir, "map.sqlite").readText())
        assertEquals("old map", File(dir, "map.sqlite_backup").readText())
        assertEquals(false, File(dir, "map_3.sqlite").exists())
        // finished is read right after the call without waiting, so onFinish has to have been
        // called before finishDownload returned.
        assertEquals(true, finished)
    }
}
