package com.brisavik.knsdk.ui.carapp

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import androidx.car.app.CarContext
import androidx.car.app.model.MessageTemplate
import androidx.test.core.app.ApplicationProvider
import com.brisavik.knsdk.carscreen.KNIntroScreen
import com.brisavik.knsdk.ui.carapp.session.KNIntroSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SDK's car session opens on the intro screen, which tells the driver where to start. */
@RunWith(RobolectricTestRunner::class)
class KNIntroSessionTest {
    @Test
    fun sessionOpensOnTheIntroScreen() {
        val session = KNIntroSession()
        // The car host attaches the app's context when it binds; this is that step.
        val app = ApplicationProvider.getApplicationContext<Context>()
        CarContext::class.java.getDeclaredMethod("attachBaseContext", Context::class.java, Configuration::class.java)
            .apply { isAccessible = true }.invoke(session.carContext, app, app.resources.configuration)

        val screen = session.onCreateScreen(Intent())
        assertTrue(screen is KNIntroScreen)
        val template = screen.onGetTemplate() as MessageTemplate
        assertEquals("Start navigation on your phone to see it here.", template.message.toString())
    }
}
