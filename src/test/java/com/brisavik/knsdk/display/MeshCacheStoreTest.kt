package com.brisavik.knsdk.display

import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.core.MapFetcher
import com.brisavik.knsdk.layer.DbLayerData
import com.brisavik.knsdk.layer.MeshLevel
import com.brisavik.knsdk.layer.parking.ParkingArea
import com.brisavik.knsdk.listeners.MapEventListener
import com.brisavik.knsdk.map.KNMapManager
import com.brisavik.knsdk.map.knmaploader.parking.idl.KNParkingLotManager
import com.brisavik.knsdk.lod.LodManager
import com.brisavik.knsdk.maploader.KNMeshCacheLoader
import com.brisavik.knsdk.mesh.CachedMesh
import com.brisavik.knsdk.startSdk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kr.velvabex.cluster.carbook.StubServer

@RunWith(RobolectricTestRunner::class)
class MeshCacheStoreTest {
    // the screen in map coordinates: it covers the four meshes' 4000 x 4000 m
    private val screen = listOf(FloatPoint(307999f, 551999f), FloatPoint(313000f, 551999f), FloatPoint(313000f, 557000f), FloatPoint(307999f, 557000f))

    // the route meshes of a view, selected as MapRenderer selects them
    private fun select(index: Int, view: List<FloatPoint> = screen) = MapController.selectMeshLayers(MeshCacheStore, null,
        index, true, false, false, MBR(IntPoint(308000, 552000), IntPoint(311999, 555999)), 0,
        KNDisplayType.KNDisplayType_DRIVE, LodManager(), view, view)

    @Test
    fun routeTilesAreFetchedDecodedServedFromTheCacheAndSelectedForTheView() {
        val progress = ArrayList<String>()
        StubServer("knmap_server.py").use { server ->
            startSdk(server)
            // level 1 of the stand-in's data: 2 x 2 meshes of 2000 m from (308000, 552000), on its grid from KATEC (0, 0)
            KNMeshCacheLoader.routeConfig = KNMeshCacheLoader.MeshConfig(1f,
                MBR(IntPoint(0, 0), IntPoint(800000, 800000)), listOf(MeshLevel(1, 2000, 2000, 400, 400)))
            MeshCacheStore.progressListeners[7] = object : MapEventListener {
                override fun onLoadStart(index: Int) { progress.add("loading $index") }
                override fun onLoadResult(index: Int, error: KNError?) { progress.add("ready $index") }
            }

            // nothing cached: only the base mesh comes back, and the four tiles and their UV tiles are fetched
            assertEquals(1, select(7)!!.first!!.size)
            assertEquals(listOf("loading 0"), progress)
            val deadline = System.currentTimeMillis() + 15_000
            while ((MeshCacheStore.memoryCache.geoCaches[7]?.size ?: 0) < 8 && System.currentTimeMillis() < deadline) Thread.sleep(50)
        }

        // with the server gone, the second query is served from the cache: base mesh + 4 tiles
        val (meshes, uvMeshes) = select(7)!!
        assertEquals(5, meshes!!.size)
        assertEquals(4, uvMeshes!!.size)
        assertEquals("ready 0", progress.last())
        // each tile is its mesh's line decoded: the stand-in's lines have five points
        val layer = (meshes[1] as CachedMesh).layers[0] as MapFetcher.MapFetchRequest
        assertEquals(5, layer.objects!!.size)
        // and its line layer for the renderer: 4 segments of 2 points, x and y floats each
        assertEquals(4 * 2 * 2 * 4, (meshes[1].geometryLayers[0] as DbLayerData).parts!![0].vertexBytes!!.size)
        // a view inside the first mesh selects the base mesh and that mesh only (400 rows * column 154 + row 276)
        val view = listOf(FloatPoint(308100f, 552100f), FloatPoint(309900f, 552100f), FloatPoint(309900f, 553900f), FloatPoint(308100f, 553900f))
        assertEquals(listOf(-1, 61876), select(7, view)!!.first!!.map { it.meshId })
    }

    @Test
    fun parkingFloorStatesComeFromTheMapServerThroughTheParkingLotManager() {
        StubServer("knmap_server.py").use { server ->
            startSdk(server)
            KNSDK.mapManager = KNMapManager(MeshCacheStore)
            val latch = CountDownLatch(1)
            var states: Map<String, Boolean>? = null
            KNParkingLotManager().requestParkingLotFloorAreaStates(1, "B1") { floor, _ ->
                states = floor
                latch.countDown()
            }
            latch.await(15, TimeUnit.SECONDS)
            // lot 1's floor B1 in the stand-in's data: spot A1 taken, A2 free
            assertEquals(mapOf("A1" to true, "A2" to false), states)
        }
    }

    @Test
    fun parkingLotsOfTheLoadedMapAreFoundWithTheirFloorMeshes() {
        StubServer("knmap_server.py").use { server ->
            // the map's parking lots as the start's SQLite store reads them from poly/poly.info
            KNMeshCacheLoader.parkingMapInfo = null
            startSdk(server)
            // the renderer's ask for the parking areas in view; the first ask loads the lot's mesh from the stand-in
            var areas: List<Pair<*, ParkingArea>>? = null
            val deadline = System.currentTimeMillis() + 15_000
            while (areas == null && System.currentTimeMillis() < deadline) {
                areas = MeshCacheStore.findParkingAreas(9, false, false, KNDisplayType.KNDisplayType_DRIVE, null,
                    MBR(IntPoint(309000, 552000), IntPoint(310000, 553000)), FloatPoint(309300f, 552300f), false)
                if (areas == null) Thread.sleep(50)
            }
            // lot 1's floors B1 (spots A1, A2) and B2 (C1)
            assertEquals(listOf(0 to 2, 1 to 1), areas!!.map { it.second.floor() to it.second.groundItems!!.size })
        }
    }
}
