/*
 * Exercises the map data loader against a local stub server, which is started and handed to
 * startSdk before each test and closed after it. Geometry meshes go through
 * MeshCacheStore.workerCallback, while resources go through an AbstractMapDataSource backed by a
 * MeshCacheDatabase. Answers that need the network are delivered on the main looper, so
 * awaitAnswer keeps turning it. Two tests then close the server to show that a repeat request is
 * answered from the memory cache or the database.
 */
package com.brisavik.knsdk.map.knmaploader.worker.manager

import android.os.Looper
import com.brisavik.knsdk.actor.AbstractMapDataSource
import com.brisavik.knsdk.actor.MeshCacheDatabase
import com.brisavik.knsdk.common.network.http.KNHttpRequestType
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.common.util.MBR
import com.brisavik.knsdk.display.MeshCacheStore
import com.brisavik.knsdk.mapdata.GeoMeshEntry
import com.brisavik.knsdk.startSdk
import java.io.File
import java.net.URL
import java.util.LinkedList
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.carbook.StubServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapDataLoaderTest {
    private lateinit var server: StubServer
    private lateinit var base: String

    @Before
    fun startServer() {
        server = StubServer("knmap_server.py")
        base = server.baseUrl
        startSdk(server)
    }

    @After
    fun stopServer() {
        server.close()
    }

    // Answers arrive on the main looper (Retrofit's executor), so the test thread turns it while it waits.
    private fun <T> awaitAnswer(answers: List<T>) {
        // After twenty seconds it gives up and leaves the list empty for the caller's assertions
        // to fail on.
        val deadline = System.currentTimeMillis() + 20_000
        while (answers.isEmpty() && System.currentTimeMillis() < deadline) {
            // idle() runs every task queued on the paused main looper, which delivers any answer
            // that has arrived.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun aGeometryMeshAtAnOldVersionIsFetchedCheckedAndStoredThenTheNextRequestIsAnsweredFromTheCache() {
        val loader = MeshCacheStore.workerCallback!!
        val mesh = GeoMeshEntry().apply {
            // The mesh asks at version 2, yet the bytes it ends up with are the server's version-3
            // file read below.
            id = 1000; key = "geo_1000"; level = 1; meshCode = 3914; version = 2
            bounds = MBR(IntPoint(308000, 552000), IntPoint(310000, 554000))
        }
        val answers = ArrayList<KNError?>()
        loader.loadGeometry(LinkedList(listOf(mesh)), "test", false) { answers.add(it) }
        awaitAnswer(answers)

        // These bytes are read straight from the server to compare with what the loader put into
        // the mesh.
        val current = URL("$base/map/geometry/1/3914/3").readBytes()
        assertEquals(listOf<KNError?>(null), answers)
        assertArrayEquals(current, mesh.data)
        assertEquals(md5Hex(current), mesh.md5)
        // The memory cache is keyed by mesh id first, then by key.
        assertNotNull(MeshCacheStore.memoryCache.geoCaches[1000]?.get("geo_1000"))

        // The second answer is checked without waiting. It arrives before loadGeometry returns,
        // with the server closed, and the mesh's data stays null.
        server.close()
        val again = GeoMeshEntry().apply { id = 1000; key = "geo_1000"; level = 1; meshCode = 3914; version = 2 }
        val secondAnswers = ArrayList<KNError?>()
        loader.loadGeometry(LinkedList(listOf(again)), "test", false) { secondAnswers.add(it) }
        assertEquals(listOf<KNError?>(null), secondAnswers)
        assertNull(again.data)
    }

    @Test
    fun aBatchOfMeshesAlreadyBeingFetchedStillAnswersItsCaller() {
        val meshes = listOf(2001, 2002).map { GeoMeshEntry().apply { id = it; key = "geo_$it"; level = 1; meshCode = 3914; version = 3 } }
        // Both meshes are marked as already at the REQUEST step in KNQueryFilter, so the batch
        // finds them in flight.
        meshes.forEach { KNQueryFilter.storeStep(KNQueryFilter.QueryType.GEO, it.id, it.key, KNQueryFilter.QueryStep.REQUEST) }
        val answers = ArrayList<KNError?>()
        MeshCacheStore.workerCallback!!.loadGeometryBatch(2, LinkedList(meshes), "test", false) { answers.add(it) }
        // The entries are removed again so the shared filter does not carry them into other tests.
        meshes.forEach { KNQueryFilter.removeEntry(KNQueryFilter.QueryType.GEO, it.id, it.key, true) }
        // This is checked without waiting, because the single error-free answer arrives during the
        // call.
        assertEquals(listOf<KNError?>(null), answers)
    }

    @Test
    fun aResourceIsDownloadedAndKeptInTheDatabaseThenAnsweredFromItAtTheSameVersion() {
        val source = object : AbstractMapDataSource() {}
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "mapdata").apply { mkdirs() }
        source.setDatabase(MeshCacheDatabase(RuntimeEnvironment.getApplication(), File(dir, "map.sqlite").path, arrayOf("text_ko")))
        val answers = ArrayList<HashMap<String, Any?>?>()
        val errors = ArrayList<KNError?>()
        // The result map carries the downloaded bytes under "data" and their checksum under "md5".
        source.request("text_ko", 1000, 3, base, "map/text/ko/1/3914/3", KNHttpRequestType.KNHttpRequestType_Packet) { err, result ->
            errors.add(err)
            answers.add(result)
        }
        awaitAnswer(answers)
        assertEquals(listOf<KNError?>(null), errors)
        assertEquals("도로3914\n", String(answers[0]!!["data"] as ByteArray))

        server.close()
        val cached = ArrayList<HashMap<String, Any?>?>()
        // With the server closed, the same version is answered from the database during the call,
        // with the same md5.
        source.request("text_ko", 1000, 3, base, "map/text/ko/1/3914/3", KNHttpRequestType.KNHttpRequestType_Packet) { _, result -> cached.add(result) }
        assertEquals("도로3914\n", String(cached[0]!!["data"] as ByteArray))
        assertEquals(answers[0]!!["md5"], cached[0]!!["md5"])
    }

    @Test
    fun aStoredResourceOfAnOlderVersionWithTheServersMd5IsNotDownloadedAgain() {
        val source = object : AbstractMapDataSource() {}
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "mapdata2").apply { mkdirs() }
        val database = MeshCacheDatabase(RuntimeEnvironment.getApplication(), File(dir, "map.sqlite").path, arrayOf("text_en"))
        source.setDatabase(database)
        val served = URL("$base/map/text/en/1/3914/3").readBytes()
        val kept = "kept".toByteArray()
        // The stored row is at version 2, its md5 matches the server's version-3 bytes, and its
        // data differs from those bytes.
        runBlocking { database.upsertRow("text_en", 1000, hashMapOf("version" to 2, "data" to kept, "md5" to md5Hex(served)), null) }

        val answers = ArrayList<HashMap<String, Any?>?>()
        source.request("text_en", 1000, 3, base, "map/text/en/1/3914/3", KNHttpRequestType.KNHttpRequestType_Packet) { _, result -> answers.add(result) }
        awaitAnswer(answers)

        // The kept bytes come back, so the matching md5 stood in for a download, and the row's
        // version is raised to 3.
        assertArrayEquals(kept, answers[0]!!["data"] as ByteArray)
        assertEquals(3, runBlocking { database.fetchRow("text_en", 1000) }!!["version"])
    }
}
