/*
 * Builds a JSON feedback body from Compose form state, posts it, and writes the outcome back into
 * that same shared state. On success it shows the server's message, clears title and content, and
 * reloads notices and the user's feedback list. Any exception along that path instead sets an
 * error status that carries the exception message.
 */
package kr.velvabex.cluster.ui.ops

import android.os.Build
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kr.velvabex.cluster.core.network.NasHttpClient
import org.json.JSONObject

internal class SubmitFeedbackLambda(
    private val httpClient: NasHttpClient,
    private val category: MutableState<String>,
    private val title: MutableState<String>,
    private val content: MutableState<String>,
    private val statusIsError: MutableState<Boolean>,
    private val statusMsg: MutableState<String>,
    private val notices: MutableState<List<AppNoticeItem>>,
    private val myFeedbacks: MutableState<List<AppFeedbackItem>>,
    private val submitting: MutableState<Boolean>
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        runCatching {
            val bodyJson = JSONObject().apply {
                put("category", category.value)
                put("title", title.value.trim())
                put("content", content.value.trim())
                put("appVersion", "1.6.62-debug")
                put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
            }
            val out = httpClient.postRaw("/api/v1/app/feedback", bodyJson.toString())
            statusIsError.value = false
            // optString falls back to the default text when the reply has no message field, but a
            // reply that is not JSON throws here and is reported as a failure.
            statusMsg.value = JSONObject(out).optString("message", "접수되었습니다.")
            title.value = ""
            content.value = ""
            reload(httpClient, { notices.value = it }, { myFeedbacks.value = it })
        }.onFailure {
            if (it is CancellationException) {
                submitting.value = false
                throw it
            }
            statusIsError.value = true
            statusMsg.value = "전송 실패: ${it.message}"
        }
        // Sits outside runCatching, so the submitting flag is cleared after both success and
        // failure.
        submitting.value = false
    }
}
