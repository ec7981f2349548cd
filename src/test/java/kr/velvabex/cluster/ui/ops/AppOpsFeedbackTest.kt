/*
 * Calls SubmitFeedbackLambda directly against the stub server from nas_server.py, with plain
 * mutable states standing in for screen state. The test checks what the call leaves in those
 * states: no error, a confirmation message, a cleared title, and both the user's sent items and
 * the notices filled.
 */
package kr.velvabex.cluster.ui.ops

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.core.network.NasHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppOpsFeedbackTest {
    @Test
    fun sentFeedbackShowsInMyHistoryBesideTheNotices() = StubServer("nas_server.py").use { nas ->
        runBlocking {
            // The base URL comes from the running server, and the token lambda always returns the
            // same fixed token.
            val http = NasHttpClient({ nas.baseUrl }, { "tok-kim" })
            val title = mutableStateOf("지도 요청")
            val content = mutableStateOf("야간 테마가 더 어두웠으면 합니다")
            // It starts as true with an empty message, so the assertions prove that the call
            // changed both.
            val statusIsError = mutableStateOf(true)
            val statusMsg = mutableStateOf("")
            val notices = mutableStateOf<List<AppNoticeItem>>(emptyList())
            val mine = mutableStateOf<List<AppFeedbackItem>>(emptyList())
            // The function built here is invoked with GlobalScope, and the states are checked
            // right after that call.
            SubmitFeedbackLambda(
                http, mutableStateOf("FEATURE"), title, content, statusIsError, statusMsg, notices, mine, mutableStateOf(true),
            )(GlobalScope)
            assertFalse(statusIsError.value)
            assertEquals("접수되었습니다.", statusMsg.value)
            assertEquals("", title.value)
            assertEquals(listOf("지도 요청"), mine.value.map { it.title })
            assertEquals(listOf("서버 점검", "클러스터 업데이트 안내"), notices.value.map { it.title })
        }
    }
}
