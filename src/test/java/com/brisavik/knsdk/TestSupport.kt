package com.brisavik.knsdk

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.config.KNConfiguration
import com.brisavik.knsdk.matching.NetworkLinkListener
import com.brisavik.knsdk.matching.NetworkLinkManager
import kr.velvabex.cluster.carbook.StubServer
import org.junit.Assert.assertEquals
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

/** The SDK's link manager on the map server stand-in's link tiles, attached without an error. */
internal fun attachedLinkManager(server: StubServer): NetworkLinkManager {
    KNSDK.appContext = RuntimeEnvironment.getApplication()
    KNSDK.configuration = KNConfiguration()
    val manager = NetworkLinkManager("127.0.0.1", server.port, "", 10, 3)
    KNSDK.networkLinkManager = manager
    assertEquals(null, await<KNError?> { done -> manager.connector.attach(RuntimeEnvironment.getApplication(), NetworkLinkListener(done)) })
    return manager
}
