package com.brisavik.knsdk

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.brisavik.knsdk.common.objects.KNError
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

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
    }
}
