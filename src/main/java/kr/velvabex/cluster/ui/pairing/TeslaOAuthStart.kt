/*
 * Fetches a Tesla OAuth authorize URL from the backend and opens it in an in-app browser,
 * reporting progress and errors through the caller's Compose state holders.
 */
package kr.velvabex.cluster.ui.pairing

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import kr.velvabex.cluster.di.AppContainer
import org.json.JSONObject

suspend fun startTeslaOAuth(
  teslaLoading: MutableState<Boolean>,
  teslaError: MutableState<String?>,
  container: AppContainer,
  context: Context,
  teslaOAuthOpened: MutableState<Boolean>,
) {
  teslaLoading.value = true
  teslaError.value = null
  // Network failures and malformed JSON are caught here, so execution reaches the reset of
  // the loading flag below; cancellation is rethrown.
  runCatching {
    val body = container.httpClient.getRaw("/api/v1/tesla/oauth/start")
    val json = JSONObject(body)
    val authorizeUrl = json.optString("authorizeUrl", "")
    // A missing or blank authorizeUrl sets a fixed error message instead of opening the browser.
    if (authorizeUrl.isNotBlank()) {
      teslaOAuthOpened.value = true
      openInAppBrowser(context, authorizeUrl)
    } else {
      teslaError.value = "Tesla 로그인 URL을 받지 못했습니다."
    }
  }.onFailure {
    if (it is CancellationException) throw it
    teslaError.value = it.message ?: "Tesla 로그인 시작에 실패했습니다."
  }
  teslaLoading.value = false
}
