/*
 * Hosts OfflineMapPromptHost in a bare ComponentActivity, with settings pointed at LOCAL_DEV on
 * the StubServer run from nas_server.py, and checks that picking a region downloads its map
 * through OfflineMapStore and then takes the prompt away. OfflineMapStore.init runs before
 * setContent so the store's installed set and region files are ready when the prompt reads them.
 */
package kr.velvabex.cluster.ui.cluster

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.di.AppContainer
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflineMapPromptHostTest {
    /**
     * Wrapped by the chain below instead of being a rule itself, so the activity is registered
     * before launch.
     */
    private val compose = createComposeRule()

    // The app manifest has no bare ComponentActivity, which the compose rule launches.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Application>()
            val name = ComponentName(context, ComponentActivity::class.java)
            Shadows.shadowOf(context.packageManager).apply {
                addActivityIfNotPresent(name)
                addIntentFilterForActivity(name, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            }
        }
    }).around(compose)

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun pickingARegionDownloadsItsMapFromTheBackendAndClosesThePrompt() = StubServer("nas_server.py").use { nas ->
        val app = ApplicationProvider.getApplicationContext<Application>()
        OfflineMapStore.init(app)
        val settings = AppSettings(endpointMode = EndpointMode.LOCAL_DEV, localDevBaseUrl = nas.baseUrl)
        // Settings are handed in directly, not read from settingsRepo, so the prompt downloads
        // from the server's URL.
        compose.setContent { OfflineMapPromptHost(AppContainer(app), settings, false) }

        // The OnClick action is invoked on the node directly, with no touch at a screen position.
        compose.onNodeWithText("제주 · 6MB").performSemanticsAction(SemanticsActions.OnClick)
        // Up to 60 seconds for the download; done means "jeju" has joined the installed set.
        compose.waitUntil(60_000) { "jeju" in OfflineMapStore.installed.value }

        compose.onNodeWithText("오프라인 지도 받기").assertDoesNotExist()
        // More than 1,000,000 bytes shows a real map file was written, not an empty or partial
        // one.
        assertTrue(OfflineMapStore.regionFile(app, "jeju").length() > 1_000_000)
    }
}
