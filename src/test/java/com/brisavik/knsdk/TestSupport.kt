package com.brisavik.knsdk

import com.brisavik.knsdk.config.KNConfiguration
import com.brisavik.knsdk.matching.NetworkLinkManager
import com.brisavik.knsdk.session.MapDownloadCache
import com.brisavik.knsdk.session.MapSession
import kr.velvabex.cluster.carbook.StubServer
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Hands [block] a callback and waits up to 20 s for the value it is called with. */
internal fun <T> await(block: ((T) -> Unit) -> Unit): T {
    val latch = CountDownLatch(1)
    var value: T? = null
    block { value = it; latch.countDown() }
    assertTrue(latch.await(20, TimeUnit.SECONDS))
    @Suppress("UNCHECKED_CAST") return value as T
}

/**
 * Starts the SDK as a caller does, its settings pointing at the map server stand-in (map, link and
 * geocoder servers, the map's data version), and waits for the map and the link tiles to come up.
 */
internal fun startSdk(server: StubServer) {
    KNSDK.configuration = KNConfiguration(mapServerUrl = server.baseUrl).apply {
        mapDataVersion = 3; linkHost = "127.0.0.1"; linkPort = server.port; geocodeHost = "127.0.0.1"; geocodePort = server.port
    }
    MapSession.levelData = null
    KNSDK.initialize(RuntimeEnvironment.getApplication(), "key", "http://127.0.0.1:1") {}
    val deadline = System.currentTimeMillis() + 15_000
    while ((MapSession.levelData == null || MapDownloadCache.defaultStyle == null || KNSDK.sharedNetworkLinkManager()?.linkDatabase?.ready != true) &&
        System.currentTimeMillis() < deadline) Thread.sleep(20)
}

/** The link manager the SDK's start builds on the map server stand-in's link tiles. */
internal fun attachedLinkManager(server: StubServer): NetworkLinkManager {
    startSdk(server)
    return KNSDK.sharedNetworkLinkManager()!!
}
