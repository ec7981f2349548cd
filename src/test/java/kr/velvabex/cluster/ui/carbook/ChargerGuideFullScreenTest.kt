package kr.velvabex.cluster.ui.carbook

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.GlobalScope
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.di.AppContainer
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChargerGuideFullScreenTest {
    private val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<android.content.Context>()
            val name = ComponentName(context, ComponentActivity::class.java)
            Shadows.shadowOf(context.packageManager).apply {
                addActivityIfNotPresent(name)
                addIntentFilterForActivity(name, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            }
        }
    }).around(compose)

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun nearbyChargersComeFromTheBackendAndACommentIsPostedThenDeleted() = StubServer("nas_server.py").use { nas ->
        val container = AppContainer(ApplicationProvider.getApplicationContext())
        runBlocking {
            container.settingsRepo.update { it.copy(endpointMode = EndpointMode.LOCAL_DEV, localDevBaseUrl = nas.baseUrl) }
            container.settingsRepo.settings.first { it.activeBaseUrl == nas.baseUrl }
            container.authRepository.login("driver01", "drive-1234", true)
        }
        compose.setContent { ChargerGuideFullScreen(container, {}) }
        compose.waitUntil(10_000) { shows("시청 공영주차장 급속") }

        // The comment job as the page runs it: post, reload through fetchComments, delete, reload.
        val base = nas.baseUrl
        val token = container.authRepository.currentToken
        val station = ChargerGuideMemoryCache.items.first { it.name == "시청 공영주차장 급속" }
        val comments = mutableStateOf<List<ChargerCommentItem>>(emptyList())
        var count = -1
        fun reload() {
            count = -1
            fetchComments(GlobalScope, mutableStateOf(container.settingsRepo.settings.value), { count = it }, mutableStateOf(false), station, container, comments)
            compose.waitUntil(10_000) { count >= 0 }
        }
        assertTrue(postJson("$base/api/v1/ev-chargers/comments", JSONObject().put("stationId", station.id).put("username", "driver01").put("text", "2번 충전기 고장"), token))
        reload()
        assertEquals(listOf("2번 충전기 고장"), comments.value.map { it.text })
        assertTrue(deleteJson("$base/api/v1/ev-chargers/comments/${comments.value[0].id}?username=driver01", token))
        reload()
        assertEquals(0, count)
    }
}
