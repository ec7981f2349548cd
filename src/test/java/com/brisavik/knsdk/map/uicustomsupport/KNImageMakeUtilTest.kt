/*
 * Draws a TextView into a bitmap through KNImageMakeUtil under id 7 and checks that it has a size.
 * A second call with a different view under the same id must return the very same bitmap instance,
 * so the id, not the view, decides what comes back.
 */
package com.brisavik.knsdk.map.uicustomsupport

import android.widget.TextView
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.display.MapController
import com.brisavik.knsdk.map.KNMapManager
import com.brisavik.knsdk.map.uicustomsupport.utils.KNImageMakeUtil
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KNImageMakeUtilTest {
    @Test
    fun aMarkerViewIsDrawnOnceAndTheBitmapIsReusedForItsId() {
        val context = RuntimeEnvironment.getApplication()
        // A map manager whose controller reports null cache settings is installed before anything
        // is drawn.
        KNSDK.mapManager = KNMapManager(object : MapController { override fun cacheSettings() = null })
        val pin = KNImageMakeUtil.makeViewToImage(TextView(context).apply { text = "Pin" }, 7)!!
        assertTrue(pin.width > 0 && pin.height > 0)
        assertSame(pin, KNImageMakeUtil.makeViewToImage(TextView(context).apply { text = "Other" }, 7))
    }
}
