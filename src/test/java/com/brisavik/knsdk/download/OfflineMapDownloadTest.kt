package com.brisavik.knsdk.download

import com.brisavik.knsdk.DownloadStarter
import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.KNGetDownloadPoint
import com.brisavik.knsdk.KNLanguageType
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.actor.DownloadItem
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.common.util.OnDownloadStateListener
import com.brisavik.knsdk.common.util.ProcessType
import com.brisavik.knsdk.config.KNConfiguration
import com.brisavik.knsdk.display.MapDataManager
import com.brisavik.knsdk.lod.LodManager
import com.brisavik.knsdk.map.KNMapManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kr.velvabex.cluster.carbook.StubServer

@RunWith(RobolectricTestRunner::class)
class OfflineMapDownloadTest {
    private fun opened(base: String) = MapDataManager(base, 3, base, 3, base, 3, base, 3, false, KNLanguageType.KNLanguageType_KOREAN).apply {
        openMapDatabase(RuntimeEnvironment.getApplication(), null)
        val deadline = System.currentTimeMillis() + 15_000
        while (mapInfo == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
    }

    // a view-sized frame in KATEC, the space the renderer hands its frame over in, over level 1's four meshes:
    // columns 154..155, rows 276..277 of 2000 m, ids 1000000 + 400 rows * column + row
    private val view = MBR(IntPoint(309000, 552550), IntPoint(311000, 555450))
    private val frame = listOf(FloatPoint(309000f, 552550f), FloatPoint(311000f, 552550f), FloatPoint(311000f, 555450f), FloatPoint(309000f, 555450f))

    /** The view's geometry meshes of the fine level (index 1) once its cells have loaded, the background first. */
    private fun meshes(manager: MapDataManager): List<Int> {
        val query = { manager.getGeometryMeshes(0, 0, false, false, false, view, 1, KNDisplayType.KNDisplayType_DRIVE, LodManager(), frame, frame, false)!!.first }
        val deadline = System.currentTimeMillis() + 15_000
        while (query().size < 5 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        return query().map { it.meshId }
    }

    @Test
    fun levelOneIsDownloadedIntoTheMapDatabaseAndServedWithTheServerGone() {
        KNSDK.application = RuntimeEnvironment.getApplication()
        KNSDK.appContext = RuntimeEnvironment.getApplication()
        // the device's free storage, which the map database checks before it writes a downloaded row
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 100_000, 100_000, 100_000)
        val base: String
        StubServer("knmap_server.py").use { server ->
            base = server.baseUrl
            KNSDK.configuration = KNConfiguration(pointId = 1, mapServerUrl = base)
            // the SDK's SQLite map store on the stand-in, its map database opened as the start opens it
            val store = opened(base)
            KNSDK.mapManager = KNMapManager(store)
            val finished = CountDownLatch(1)
            val progress = ArrayList<String>()
            val listener = object : OnDownloadStateListener {
                override fun onProgress(fileName: String, percent: Float, type: ProcessType, bytes: Long) { progress.add("$fileName $type ${percent.toInt()}") }
                override fun onError(error: KNError) { progress.add("error ${error.code}"); finished.countDown() }
                override fun onFinish(size: Long) { progress.add("finished $size"); finished.countDown() }
            }

            runBlocking { DownloadStarter(1, KNSDK, listener, store, base, "map/download/list/1", "map/download/list/1", "offline").start() }
            assertTrue(finished.await(30, TimeUnit.SECONDS))

            // the finish promotes map_1.sqlite and reports the level's downloaded size
            assertEquals(listOf("geometry1 FileDownload 30", "geometry1 Unzip 100"), listOf(progress.first(), progress[progress.size - 2]))
            assertTrue(progress.last(), progress.last().removePrefix("finished ").toLong() > 0)
            val stored = HashMap<String, DownloadItem>()
            KNGetDownloadPoint(1, stored, false)
            assertEquals(setOf("/map/download/1/geometry.zip"), stored.keys)
            // online the view's frame loads the level's four meshes from the stand-in (the running store keeps
            // no rows: the download closed its database)
            assertEquals(listOf(-1, 1061876, 1061877, 1062276, 1062277), meshes(store))
        }

        // with the server gone, the map the next start opens is the downloaded one: its grids and the
        // level's four meshes under the view come from its rows
        assertEquals(listOf(-1, 1061876, 1061877, 1062276, 1062277), meshes(opened(base)))
    }
}
