/*
 * Runs AiCopilotOverlay in a bare ComponentActivity, using the container of the VelvaBexApp
 * instance, with settings switched to LOCAL_DEV on the StubServer run from nas_server.py. The card
 * opens with the route charger suggestion, a typed question is sent, and the answer is followed to
 * three places: the card's text, the shadow TextToSpeech's spoken list and the backend's feedback
 * list after a report. The compose clock is driven by hand, so waitShown advances it 100 ms on
 * each poll of waitFor before looking for the text.
 */
package kr.velvabex.cluster.ui.common

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.VelvaBexApp
import kr.velvabex.cluster.ai.waitFor
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.core.settings.EndpointMode
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AiCopilotOverlayTest {
    /**
     * Wrapped by the chain below instead of being a rule itself, so the activity is registered
     * before launch.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()

    // The app manifest has no bare ComponentActivity, which the compose rule launches.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Application>()
            val name = ComponentName(context, ComponentActivity::class.java)
            shadowOf(context.packageManager).apply {
                addActivityIfNotPresent(name)
                addIntentFilterForActivity(name, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            }
        }
    }).around(compose)

    /**
     * substring = true lets a card line that merely contains the text count, such as the start of
     * a longer answer.
     */
    private fun waitShown(text: String) = waitFor("'$text' on the card") {
        compose.mainClock.advanceTimeBy(100)
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aTypedQuestionIsAnsweredOnTheCardSpokenAndReportable() = StubServer("nas_server.py").use { nas ->
        val container = ApplicationProvider.getApplicationContext<VelvaBexApp>().container
        // Reports SUCCESS to the init listener of the last created engine by hand, so the
        // copilot's speech counts as ready and answers get spoken.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        runBlocking {
            container.settingsRepo.update { it.copy(endpointMode = EndpointMode.LOCAL_DEV, localDevBaseUrl = nas.baseUrl) }
            // Suspends until activeBaseUrl shows the server's URL, so the copilot's calls go
            // there.
            container.settingsRepo.settings.first { it.activeBaseUrl == nas.baseUrl }
        }
        // The progress ring animates for ever: frames are advanced by hand.
        compose.mainClock.autoAdvance = false
        compose.setContent { Box { AiCopilotOverlay(container.aiCopilot.uiState, container.settingsRepo.settings, onDismiss = {}) } }
        // The card opens with the route charger suggestion (the dashboard's optimal-charger event).
        container.aiCopilot.recommendChargersOnRoute()
        waitShown("강남 슈퍼차저")

        compose.onNodeWithContentDescription("텍스트 입력").performSemanticsAction(SemanticsActions.OnClick)
        // With autoAdvance off, time is moved by hand so the opened text field settles before
        // typing.
        compose.mainClock.advanceTimeBy(500)
        compose.onNode(hasSetTextAction()).performTextInput("역삼역까지 최적 경로 찾아줘")
        compose.mainClock.advanceTimeBy(100)
        compose.onNodeWithContentDescription("질문 보내기").performClick()
        waitShown("Q. 역삼역까지 최적 경로 찾아줘")
        waitShown("역삼역까지 최적 경로는")
        // Polls the shadow engine's record of everything it was asked to speak.
        waitFor("the spoken answer") {
            shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList.any { "역삼역까지 최적 경로는" in it }
        }

        compose.onNodeWithText("⚑ 부적절한 답변 신고").performClick()
        waitShown("✓ 부적절한 답변 신고 접수됨")
        // Built once; each poll runs a clone, since an OkHttp Call can be executed only once.
        val mine = OkHttpClient().newCall(Request.Builder().url(nas.baseUrl + "/api/v1/app/feedback/mine").build())
        // use closes the response after its body is read.
        waitFor("the report at the backend") { mine.clone().execute().use { it.body!!.string() }.contains("역삼역까지 최적 경로는") }
    }
}
