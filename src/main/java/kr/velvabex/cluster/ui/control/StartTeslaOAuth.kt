/*
 * Asks the NAS server for a Tesla authorization URL and opens it with an ACTION_VIEW intent,
 * reporting problems through the shared feedback state instead of throwing.
 */
package kr.velvabex.cluster.ui.control

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import kr.velvabex.cluster.core.network.NasHttpClient
import org.json.JSONObject

/** Tesla OAuth 시작 엔드포인트에서 authorizeUrl을 받아 외부 브라우저로 연다. */
internal suspend fun startTeslaOAuth(
    client: NasHttpClient,
    context: Context,
    feedback: MutableState<String>,
) {
    // Parse errors and startActivity failures are also caught here and end up in feedback.
    runCatching {
        val response = client.getRaw("/api/v1/tesla/oauth/start")
        // A missing key falls back to the empty default, so the setup message is shown instead.
        val authorizeUrl = JSONObject(response).optString("authorizeUrl", "")
        if (authorizeUrl.isNotBlank()) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(authorizeUrl)))
        } else {
            feedback.value = "NAS 서버에 Tesla 개발자 앱 키 설정이 필요합니다."
        }
    }.onFailure {
        if (it is CancellationException) throw it
        feedback.value = it.message ?: "테슬라 원격 계정 연결 준비 중"
    }
}
