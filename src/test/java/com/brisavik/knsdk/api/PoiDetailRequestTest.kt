package com.brisavik.knsdk.api

import android.os.Looper
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.api.objects.KNPoiDetailResult
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.startSdk
import kr.velvabex.cluster.carbook.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** KNSDK.reqPoiDetail asks the POI server for places by id and hands the details back on the main thread. */
@RunWith(RobolectricTestRunner::class)
class PoiDetailRequestTest {
    @Test
    fun detailsComeBackForEachIdAskedFor() {
        StubServer("knmap_server.py").use { server ->
            startSdk(server)
            var answer: Pair<KNError?, KNPoiDetailResult?>? = null
            // The callback only stores the pair; a non-null answer is what ends the wait loop
            // below.
            KNSDK.reqPoiDetail(listOf("OIL1002", "UNKNOWN", "EV2001")) { error, result -> answer = error to result }
            val deadline = System.currentTimeMillis() + 20_000
            // Each pass sleeps and then drains the Robolectric main looper. Posted main-thread
            // work runs only when idled, so a plain sleep would wait out the whole 20 s and then
            // fail at answer!!.
            while (answer == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                shadowOf(Looper.getMainLooper()).idle()
            }

            val (error, result) = answer!!
            assertNull(error)
            val infos = result!!.detailList!!.map { it.info }
            assertEquals(3, infos.size)
            assertEquals("Hyangnam Service Area Station", infos[0]!!.name)
            assertEquals(1649, infos[0]!!.oilPrice!!.priceG)
            // "UNKNOWN" keeps its slot as a null info, which is why the list still has three
            // entries and "EV2001" is at index 2.
            assertNull(infos[1])
            assertTrue(infos[2]!!.placeType!!.isFastCharger())
            assertEquals(2, infos[2]!!.placeType!!.chargerConnector!!.size)
        }
    }
}
