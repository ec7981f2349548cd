package com.brisavik.knsdk.download

import com.brisavik.knsdk.DownloadStarter
import com.brisavik.knsdk.KNGetDownloadPoint
import com.brisavik.knsdk.KNGetMapDir
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.actor.DownloadItem
import com.brisavik.knsdk.cache.CacheSettings
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.util.OnDownloadStateListener
import com.brisavik.knsdk.common.util.ProcessType
import com.brisavik.knsdk.config.KNConfiguration
import com.brisavik.knsdk.display.MapController
import com.brisavik.knsdk.map.KNMapManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kr.velvabex.cluster.carbook.StubServer

@RunWith(RobolectricTestRunner::class)
class OfflineMapDownloadTest {
    @Test
    fun levelOneIsListedDownloadedAndUnzippedIntoTheMapDir() {
        StubServer("knmap_server.py").use { server ->
            val base = server.baseUrl
            KNSDK.appContext = RuntimeEnvironment.getApplication()
            KNSDK.configuration = KNConfiguration(pointId = 1, mapServerUrl = base)
            val finished = CountDownLatch(1)
            val progress = ArrayList<String>()
            val cache = object : CacheSettings {
                var prepared = -1
                override val isExpired = true
                override fun switchToMapFile(i: Int) { prepared = i }
                override fun flushDownloadDatabase() {}
                override fun finishDownload(i: Int, downloadStateListener: OnDownloadStateListener, size: Long, applyNow: Boolean) {
                    downloadStateListener.onFinish(size)
                }
            }
            KNSDK.mapManager = KNMapManager(object : MapController { override fun cacheSettings() = cache })
            val listener = object : OnDownloadStateListener {
                override fun onProgress(fileName: String, percent: Float, type: ProcessType, bytes: Long) { progress.add("$fileName $type ${percent.toInt()}") }
                override fun onError(error: KNError) { progress.add("error ${error.code}"); finished.countDown() }
                override fun onFinish(size: Long) { finished.countDown() }
            }

            runBlocking { DownloadStarter(1, KNSDK, listener, cache, base, "map/download/list/1", "map/download/list/1", "offline").start() }
            assertTrue(finished.await(30, TimeUnit.SECONDS))

            assertEquals(1, cache.prepared)
            assertEquals(listOf("geometry1 FileDownload 30", "geometry1 Unzip 100"), listOf(progress.first(), progress.last()))
            assertTrue(File(KNGetMapDir()).list()!!.any { it.startsWith("map_geometry_1_") })
            val stored = HashMap<String, DownloadItem>()
            KNGetDownloadPoint(1, stored, false)
            assertEquals(setOf("/map/download/1/geometry.zip"), stored.keys)
        }
    }
}
