/*
 * Runs a loopback HTTP listener that waits for the browser redirect carrying an OAuth code and
 * exchanges that code for an API key. The accept loop passes each connection to handleCallback.
 * handleCallback drops non-loopback peers, drains the headers, routes by path and checks error,
 * code and state before calling exchangeCodeForApiKey with the verifier. Outcomes go to
 * OpenRouterOAuthHelper._status and are also shown to the browser as an HTML page. The finally
 * block closes the server and clears activeServer only while it still refers to this server.
 */
package kr.velvabex.cluster.ai

import android.content.Context
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kr.velvabex.cluster.ai.OpenRouterOAuthHelper.OAuthUiStatus

/**
 * OpenRouter OAuth 콜백을 받기 위한 루프백 [ServerSocket] 접수 루프.
 *
 * 브라우저가 리디렉션되어 돌아오는 `?code=...&state=...` 요청을 최대 10분 동안 대기한다.
 * 루프가 끝나면 서버 소켓을 닫고, 활성 서버였다면 등록을 해제한다.
 */
internal suspend fun CoroutineScope.runLoopbackOAuthListener(
    server: ServerSocket,
    expectedState: String,
    appCtx: Context,
    verifier: String,
    onKeyIssued: suspend (String) -> Unit
) {
    // 10분 대기
    val deadline = System.currentTimeMillis() + 600_000L
    // The deadline is only checked between accepts, so it takes effect once accept returns or hits
    // the server's own timeout.
    try {
        while (isActive && !server.isClosed) {
            if (System.currentTimeMillis() >= deadline) break
            val sock = try {
                server.accept()
            } catch (_: SocketTimeoutException) {
                // Only a status still at WaitingBrowser is replaced, so a status already set
                // elsewhere keeps its message.
                if (OpenRouterOAuthHelper._status.value is OAuthUiStatus.WaitingBrowser) {
                    OpenRouterOAuthHelper._status.value = OAuthUiStatus.Error(
                        "인증 대기 시간(10분)이 초과되었습니다. 버튼을 다시 눌러 주세요."
                    )
                }
                break
            } catch (_: Exception) {
                break
            }
            // A true result means one callback was fully answered, whether it succeeded or failed,
            // so the listener stops; favicon, 404 and non-loopback connections keep it waiting.
            if (handleCallback(sock, expectedState, appCtx, verifier, onKeyIssued)) {
                break
            }
        }
    } finally {
        runCatching { server.close() }
        // The identity check keeps a server registered by a later attempt from being cleared.
        if (OpenRouterOAuthHelper.activeServer === server) OpenRouterOAuthHelper.activeServer = null
    }
}

/**
 * 하나의 인바운드 연결을 처리한다. 콜백 처리가 끝나면 `true` 를 반환해
 * 외곽 accept 루프를 종료할 수 있다. 그 밖의 연결이면 `false` 를 반환해 계속 대기한다.
 */
private suspend fun handleCallback(
    sock: Socket,
    expectedState: String,
    appCtx: Context,
    verifier: String,
    onKeyIssued: suspend (String) -> Unit
): Boolean = sock.use { socket ->
    // 같은 기기에서 온 연결만 처리한다.
    if (!socket.inetAddress.isLoopbackAddress) return@use false
    // With this read timeout, a silent client makes readLineOrNull return null, and the connection
    // is dropped as a blank request.
    socket.soTimeout = 5_000
    val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
    val requestLine = reader.readLineOrNull()
    if (requestLine.isNullOrBlank()) return@use false

    // 남은 헤더 라인을 비운다. 빈 라인(\r\n) 을 만날 때까지 읽는다.
    var line = reader.readLineOrNull()
    // readLine strips CRLF, so the blank line that ends the headers arrives as an empty string;
    // any request body is never read.
    while (line != null && line.isNotEmpty()) {
        line = reader.readLineOrNull()
    }

    val (path, params) = OpenRouterOAuthHelper.parseCallbackRequestLine(requestLine)
    if (path == "/favicon.ico") {
        OpenRouterOAuthHelper.writeHttpResponse(socket, 204, "text/plain; charset=utf-8", "")
        return@use false
    }
    // This is a prefix match on the parsed path, so any path starting with /callback is accepted.
    if (!path.startsWith("/callback")) {
        OpenRouterOAuthHelper.writeHttpResponse(socket, 404, "text/plain; charset=utf-8", "Not Found")
        return@use false
    }

    val code = params["code"]?.trim().orEmpty()
    val error = params["error"]?.trim().orEmpty()
    val state = params["state"]?.trim().orEmpty()

    when {
        // An error takes precedence, so error=access_denied sent together with a code is still
        // reported as a cancellation.
        error.isNotBlank() || code.isBlank() -> {
            val message = if (error.isNotBlank()) {
                "OpenRouter 인증이 취소되었습니다. ($error)"
            } else {
                "인증 코드가 전달되지 않았습니다."
            }
            OpenRouterOAuthHelper._status.value = OAuthUiStatus.Error(message)
            OpenRouterOAuthHelper.writeHttpResponse(
                socket, 200, "text/html; charset=utf-8",
                OpenRouterOAuthHelper.buildResultHtml(false, "OpenRouter 연결 취소", message)
            )
        }
        // A missing or blank state passes this check; only a non-blank value that differs from
        // expectedState is rejected.
        state.isNotBlank() && state != expectedState -> {
            val message = "보안 상태값(state)이 일치하지 않습니다. 내편에서 다시 시도해 주세요."
            OpenRouterOAuthHelper._status.value = OAuthUiStatus.Error(message)
            OpenRouterOAuthHelper.writeHttpResponse(
                socket, 200, "text/html; charset=utf-8",
                OpenRouterOAuthHelper.buildResultHtml(false, "보안 검증 실패", message)
            )
        }
        else -> {
            OpenRouterOAuthHelper._status.value = OAuthUiStatus.Exchanging
            val exchange = OpenRouterOAuthHelper.exchangeCodeForApiKey(appCtx, code, verifier)
            if (exchange.isSuccess) {
                // The key is handed to onKeyIssued before the status becomes Connected and before
                // the browser gets its page.
                onKeyIssued(exchange.getOrThrow())
                OpenRouterOAuthHelper._status.value = OAuthUiStatus.Connected(
                    "✅ OpenRouter 원클릭 연결 완료! 이제 AI 경로 판단과 자유 대화를 사용할 수 있습니다."
                )
                OpenRouterOAuthHelper.writeHttpResponse(
                    socket, 200, "text/html; charset=utf-8",
                    OpenRouterOAuthHelper.buildResultHtml(
                        true,
                        "내편 OpenRouter 연결 완료!",
                        "API 키가 내편 앱에 안전하게 저장되었습니다. 아래 버튼을 눌러 앱으로 돌아가세요."
                    )
                )
            } else {
                val message = exchange.exceptionOrNull()?.message
                    ?: "API 키 교환 중 오류가 발생했습니다."
                OpenRouterOAuthHelper._status.value = OAuthUiStatus.Error("연결 실패: $message")
                OpenRouterOAuthHelper.writeHttpResponse(
                    socket, 200, "text/html; charset=utf-8",
                    OpenRouterOAuthHelper.buildResultHtml(false, "OpenRouter 연결 실패", message)
                )
            }
        }
    }
    // Every branch of the when reaches here, so any /callback request ends the accept loop.
    true
}

/**
 * Any read failure, including a socket timeout, becomes null, which callers treat as end of input.
 */
private fun BufferedReader.readLineOrNull(): String? =
    runCatching { readLine() }.getOrNull()
