/*
 * Covers settings persistence and the AppSettings rules for reverting a custom persona and for
 * alert channels. Two tests go through SettingsRepository or AppContainer on the app context and
 * read back with awaitSettings. The other two check pure functions on AppSettings copies.
 */
package kr.velvabex.cluster.core.settings

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SettingsRepositoryTest {

    @Test
    fun changedSettingIsSavedAndReadBackByANewRepository() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // update applies a copy transform. A second repository built afterwards must see the
        // change, so it was saved, not only held in memory.
        SettingsRepository(context, scope).update {
            it.copy(
                clusterThemeMode = ClusterThemeMode.entries.last(),
                aiApiKey = "  AIza-test  ",
                overSpeedToleranceKmh = 7,
                featureLevel = "C",
            )
        }
        val reread = SettingsRepository(context, scope).awaitSettings()
        assertEquals(ClusterThemeMode.entries.last(), reread.clusterThemeMode)
        assertEquals("AIza-test", reread.aiApiKey)
        assertEquals(7, reread.overSpeedToleranceKmh)
        assertEquals("C", reread.featureLevel)
    }

    @Test
    fun personaIsRevertedOnlyWithoutGeminiKeyAndNotOnClusterPhone() {
        // A custom persona under any provider other than GEMINI_API must be reverted. It is kept
        // on a cluster-display phone, with GEMINI_API and a key, or when there is no custom
        // persona.
        val custom = AppSettings(customPersonaId = "mybot", aiProviderMode = AiProviderMode.entries.first { it != AiProviderMode.GEMINI_API })
        assertTrue(custom.mustRevertPersona())
        assertFalse(custom.copy(phoneRole = PhoneRole.CLUSTER_DISPLAY).mustRevertPersona())
        assertFalse(custom.copy(aiProviderMode = AiProviderMode.GEMINI_API, aiApiKey = "k").mustRevertPersona())
        assertFalse(AppSettings().mustRevertPersona())
    }

    @Test
    fun containerRevertsStorePersonaWhenVoicesAreNotAllowed() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val container = kr.velvabex.cluster.di.AppContainer(context)
        // ON_DEVICE_SMART with a custom persona on a standalone phone is a case the previous test
        // requires to be reverted.
        container.settingsRepo.update {
            it.copy(
                phoneRole = PhoneRole.STANDALONE,
                aiProviderMode = AiProviderMode.ON_DEVICE_SMART,
                customPersonaId = "friend",
                customPersonaLabel = "친구",
            )
        }
        var reverted = container.settingsRepo.awaitSettings()
        // The container reverts in the background, so this polls every 100 ms for up to 30 s
        // instead of waiting a fixed time.
        val deadline = System.currentTimeMillis() + 30_000
        while (reverted.customPersonaId.isNotEmpty() && System.currentTimeMillis() < deadline) {
            kotlinx.coroutines.delay(100)
            reverted = container.settingsRepo.awaitSettings()
        }
        assertEquals("", reverted.customPersonaId)
        assertEquals(AiPersona.DEFAULT, reverted.aiPersona)
        assertEquals("", reverted.customPersonaLabel)
    }

    @Test
    fun alertChannelsKeepMasterFlagsInStepAndMinimalModeMutesNonEssential() {
        // Visual on with audio off keeps REST_AREA's master flag set, and turning both channels
        // off clears it. SPEED_CAMERA's camera flag behaves the same way.
        val both = AppSettings()
            .withAlertChannel(AlertItemKey.REST_AREA, visual = true, audio = false)
            .withAlertChannel(AlertItemKey.DROWSY_SHELTER, visual = false, audio = false)
        assertTrue(both.restAreaAlertEnabled)
        assertFalse(both.withAlertChannel(AlertItemKey.REST_AREA, visual = false, audio = false).restAreaAlertEnabled)
        assertFalse(AppSettings().withAlertChannel(AlertItemKey.SPEED_CAMERA, false, false).cameraAlertEnabled)

        // minimalAlertOnly turns EV_CHARGER off entirely, yet SPEED_CAMERA still shows visually.
        // soundEnabled false silences audio even for the camera.
        val minimal = AppSettings(minimalAlertOnly = true)
        assertTrue(AppSettings().anyEnabledFor(AlertItemKey.EV_CHARGER))
        assertFalse(minimal.anyEnabledFor(AlertItemKey.EV_CHARGER))
        assertTrue(minimal.visualEnabledFor(AlertItemKey.SPEED_CAMERA))
        assertFalse(AppSettings(soundEnabled = false).audioEnabledFor(AlertItemKey.SPEED_CAMERA))
    }
}
