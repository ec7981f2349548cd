package com.brisavik.knsdk

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brisavik.knsdk.common.objects.KNError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KNSDKTest {
    @Test
    fun startStopsAtTheCertificationRefusal() {
        val errors = mutableListOf<KNError?>()
        KNSDK.initialize(ApplicationProvider.getApplicationContext<Application>(), "key", "http://127.0.0.1:1") { errors.add(it) }
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("C103"), errors.map { it?.code })
        assertEquals(KNSDKInitState.KNSDKInitState_NotInitialized, KNSDK.initState)
        // The configuration's steps ran up to the gate (the link manager is dropped once its tiles fail to open: no link server here); what the certification gates did not.
        assertNotNull(KNSDK.sharedGpsManager())
        assertNotNull(KNSDK.reverseGeocoder)
        assertNotNull(KNSDK.tripRequester)
        assertNotNull(KNSDK.sharedGuidanceInstance())
        assertNull(KNSDK.connection)
        assertNull(KNSDK.poiSearchManager)
        // The map manager loads on a coroutine: its dirs are made, then the style publisher is set.
        val deadline = System.currentTimeMillis() + 5000
        while (KNSDK.knStylePublisher == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertNotNull(KNSDK.mapManager)
        assertNotNull(KNSDK.knStylePublisher)
        assertTrue(File(KNGetMapDir()).isDirectory)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("C103"), errors.map { it?.code })
    }
}
