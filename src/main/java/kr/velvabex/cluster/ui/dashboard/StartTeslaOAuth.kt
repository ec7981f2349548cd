/*
 * Fetches an authorization URL from the server and opens it with an ACTION_VIEW intent; otherwise
 * it writes a message into feedback.
 */
package kr.velvabex.cluster.ui.dashboard

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.core.network.NasHttpClient
import org.json.JSONObject

// 서버 발급 authorizeUrl을 받아 브라우저로 오픈.
private suspend fun startTeslaOAuth(client: NasHttpClient, context: Context, feedback: MutableState<String>) {
    runCatching {
        val json = client.getRaw("/api/v1/tesla/oauth/start")
        // A missing or blank authorizeUrl becomes an empty string and is reported as missing app
        // key setup on the server.
        val authorizeUrl = JSONObject(json).optString("authorizeUrl", "")
        if (authorizeUrl.isNotBlank()) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(authorizeUrl)))
        } else {
            feedback.value = "NAS 서버에 Tesla 개발자 앱 키 설정이 필요합니다."
        }
    }.onFailure { e ->
        feedback.value = e.message ?: "테슬라 원격 계정 연결 준비 중"
    }
}
