/*
 * Drives OpenRouter browser sign-in with PKCE: it makes a verifier/challenge pair, opens the
 * authorization page and waits on a one-shot localhost HTTP listener for the redirect carrying the
 * authorization code, which it then exchanges for an API key. A headless variant opens the page
 * with no callback; applyManualCodeOrKey then takes a pasted code, exchanged with the verifier
 * kept in SharedPreferences, or a pasted key, checked with a tiny chat request. Progress is
 * published through the status StateFlow, and activeServer and activeJob track the one listener
 * that each new start tears down first. Network calls run on the IO dispatcher and report failure
 * as a Result instead of throwing.
 */
package kr.velvabex.cluster.ai

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.ServerSocket
import java.net.Socket
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * OpenRouter Browser Sign-in (PKCE + Loopback Localhost) + Manual Code/Key Fallback.
 *
 * - 우선: localhost 루프백 콜백 (http://localhost:<port>/callback)
 * - 폴백: 수동 입력 (사용자가 받은 코드 또는 API Key 붙여넣기)
 */
object OpenRouterOAuthHelper {

    /**
     * The preference file and KEY_VERIFIER below are shared by saveVerifier and
     * exchangeCodeForApiKey, so a verifier saved by either start path can be read back later by a
     * manual code exchange.
     */
    private const val PREF_NAME = "teradar_openrouter_pkce"
    private const val KEY_VERIFIER = "code_verifier"
    /**
     * 10 × 60 × 1000 = 600000 ms, used as the accept timeout of the loopback socket; if no browser
     * connects in that time, accept throws and the listener job ends with an Error status.
     */
    private const val CALLBACK_TIMEOUT_MS = 10 * 60 * 1000
    /**
     * The success page sends the browser here to bring the app back, both by a timed script and by
     * its button.
     */
    const val APP_RETURN_URI = "teradar://openrouter-callback?status=ok"

    /**
     * SupervisorJob keeps one failed listener coroutine from cancelling the scope, so later
     * sign-ins can still launch on it.
     */
    private val helperScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var activeJob: Job? = null
    @Volatile internal var activeServer: ServerSocket? = null

    /**
     * One shared client for both the key exchange and the connection check: 12 s to connect, 20 s
     * per read.
     */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Usual sequence: Idle, then WaitingBrowser (port set for loopback, null with isHeadless for
     * the manual flow), then Exchanging, then Connected or Error.
     */
    sealed interface OAuthUiStatus {
        data object Idle : OAuthUiStatus
        data class WaitingBrowser(val port: Int?, val isHeadless: Boolean = false) : OAuthUiStatus
        data object Exchanging : OAuthUiStatus
        data class Connected(val message: String) : OAuthUiStatus
        data class Error(val message: String) : OAuthUiStatus
    }

    /**
     * Only this object and its module write the mutable flow; the UI observes the read-only status
     * view.
     */
    internal val _status = MutableStateFlow<OAuthUiStatus>(OAuthUiStatus.Idle)
    val status: StateFlow<OAuthUiStatus> = _status.asStateFlow()

    /**
     * 32 random bytes encode to a 43-character base64url verifier; the challenge is the SHA-256 of
     * that verifier's ASCII text, also base64url without padding, which makes it 43 characters and
     * matches the S256 method sent in the URL.
     */
    fun generatePkcePair(): Pair<String, String> {
        val rawVerifierBytes = ByteArray(32)
        SecureRandom().nextBytes(rawVerifierBytes)
        val codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(rawVerifierBytes)
        val digest = MessageDigest.getInstance("SHA-256").digest(codeVerifier.toByteArray(Charsets.US_ASCII))
        val codeChallenge = Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
        return codeVerifier to codeChallenge
    }

    fun buildAuthUrlString(
        callbackUrl: String?,
        codeChallenge: String,
        state: String? = null,
        keyLabel: String = ""
    ): String {
        val params = mutableListOf<String>()
        if (!callbackUrl.isNullOrBlank()) {
            params += "callback_url=${URLEncoder.encode(callbackUrl, "UTF-8")}"
        }
        params += "code_challenge=${URLEncoder.encode(codeChallenge, "UTF-8")}"
        params += "code_challenge_method=S256"
        if (keyLabel.isNotBlank()) {
            params += "key_label=${URLEncoder.encode(keyLabel, "UTF-8")}"
        }
        if (!state.isNullOrBlank()) {
            params += "state=${URLEncoder.encode(state, "UTF-8")}"
        }
        return "https://openrouter.ai/auth?${params.joinToString("&")}"
    }

    /**
     * Takes the request target, the second token of the HTTP request line, cuts it at the first
     * '?' into a path and a query, and returns an empty map when there is no query or the '?' is
     * the last character.
     */
    fun parseCallbackRequestLine(requestLine: String?): Pair<String, Map<String, String>> {
        val tokens = requestLine?.trim().orEmpty().split(*charArrayOf())
        if (tokens.size < 2) return "" to emptyMap()
        val rawTarget = tokens[1]
        val qIndex = rawTarget.indexOf('?')
        val path = if (qIndex >= 0) rawTarget.substring(0, qIndex) else rawTarget
        if (qIndex < 0 || qIndex == rawTarget.lastIndex) return path to emptyMap()
        val queryPart = rawTarget.substring(qIndex + 1)
        // A linked map keeps the order of arrival; a key that repeats keeps only its last value.
        val out = linkedMapOf<String, String>()
        queryPart.split(*charArrayOf()).forEach { pair ->
            if (pair.isBlank()) return@forEach
            val eq = pair.indexOf('=')
            // Pairs with no '=' or an empty name, such as "flag" or "=x", are dropped; "a=" is
            // kept with an empty value.
            if (eq <= 0) return@forEach
            // URLDecoder throws on malformed percent escapes, so the raw undecoded text is kept
            // for that name or value instead of failing the whole parse.
            out[runCatching { java.net.URLDecoder.decode(pair.substring(0, eq), "UTF-8") }.getOrElse { pair.substring(0, eq) }] =
                runCatching { java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8") }.getOrElse { pair.substring(eq + 1) }
        }
        return path to out
    }

    fun clearStatus() {
        _status.value = OAuthUiStatus.Idle
    }

    /**
     * Closing the server socket is what ends a pending accept, since cancelling the coroutine
     * alone does not interrupt that blocking call.
     */
    fun stopLocalCallbackServer() {
        runCatching { activeJob?.cancel() }
        activeJob = null
        runCatching { activeServer?.close() }
        activeServer = null
    }

    /**
     * Returns an Intent the caller must start. Order matters: any earlier listener is stopped
     * first, the verifier is saved so a manual paste can still use it, and the server is bound
     * before the URL is built because the URL needs its port.
     */
    fun startLoopbackOAuth(context: Context, onKeyIssued: suspend (String) -> Unit): Intent {
        stopLocalCallbackServer()
        // Only the application context is held, so the background job does not keep an Activity
        // alive.
        val appContext = context.applicationContext
        val (verifier, challenge) = generatePkcePair()
        val stateBytes = ByteArray(12)
        SecureRandom().nextBytes(stateBytes)
        // 12 random bytes give a 16-character state that the callback must echo back exactly.
        val expectedState = Base64.getUrlEncoder().withoutPadding().encodeToString(stateBytes)
        saveVerifier(appContext, verifier)

        // Port 0 lets the OS choose a free port, which is then sent to OpenRouter as the callback
        // address.
        val server = ServerSocket(0).apply { soTimeout = CALLBACK_TIMEOUT_MS }
        val port = server.localPort
        activeServer = server
        val callbackUrl = "http://localhost:$port/callback"
        val authUrl = buildAuthUrlString(
            callbackUrl = callbackUrl,
            codeChallenge = challenge,
            state = expectedState,
            keyLabel = ""
        )

        _status.value = OAuthUiStatus.WaitingBrowser(port = port, isHeadless = false)
        // One connection is handled per start; whatever the outcome, the finally block closes both
        // sockets, so any later request needs a new start.
        activeJob = helperScope.launch {
            var socket: Socket? = null
            try {
                socket = server.accept()
                val callbackInput = BufferedReader(InputStreamReader(socket.getInputStream()))
                val requestLine = callbackInput.readLine().orEmpty()
                val (path, query) = parseCallbackRequestLine(requestLine)

                // A request to any other path gets a 404 and still ends the flow, because the
                // server is closed in finally.
                if (!path.startsWith("/callback")) {
                    writeHttpResponse(socket, 404, "text/plain", "Not Found")
                    return@launch
                }

                // A provider-reported error is checked first, before the state and the code.
                val error = query["error"]
                if (!error.isNullOrBlank()) {
                    _status.value = OAuthUiStatus.Error("브라우저 인증 실패: $error")
                    writeHttpResponse(
                        socket = socket,
                        statusCode = 200,
                        contentType = "text/html; charset=utf-8",
                        body = buildResultHtml(
                            success = false,
                            title = "OpenRouter 연결 취소",
                            detail = "앱으로 돌아간 뒤 다시 시도해 주세요."
                        )
                    )
                    return@launch
                }

                val code = query["code"].orEmpty()
                val callbackState = query["state"].orEmpty()
                // A missing state reads as "" and so fails this check as well.
                if (callbackState != expectedState) {
                    _status.value = OAuthUiStatus.Error("state 검증 실패")
                    writeHttpResponse(
                        socket = socket,
                        statusCode = 200,
                        contentType = "text/html; charset=utf-8",
                        body = buildResultHtml(
                            success = false,
                            title = "OpenRouter 인증 검증 실패",
                            detail = "다시 시도해 주세요."
                        )
                    )
                    return@launch
                }
                if (code.isNullOrBlank()) {
                    _status.value = OAuthUiStatus.Error("authorization code 를 받지 못했습니다.")
                    writeHttpResponse(
                        socket = socket,
                        statusCode = 200,
                        contentType = "text/html; charset=utf-8",
                        body = buildResultHtml(
                            success = false,
                            title = "OpenRouter 코드 수신 실패",
                            detail = "다시 시도해 주세요."
                        )
                    )
                    return@launch
                }

                _status.value = OAuthUiStatus.Exchanging
                // The verifier held in memory is passed explicitly, so this exchange does not
                // depend on the copy in SharedPreferences.
                val keyResult = exchangeCodeForApiKey(context = appContext, code = code, explicitVerifier = verifier)
                if (keyResult.isFailure) {
                    _status.value = OAuthUiStatus.Error(
                        keyResult.exceptionOrNull()?.message ?: "API Key 발급 교환 실패"
                    )
                    writeHttpResponse(
                        socket = socket,
                        statusCode = 200,
                        contentType = "text/html; charset=utf-8",
                        body = buildResultHtml(
                            success = false,
                            title = "OpenRouter Key 교환 실패",
                            detail = "네트워크 연결을 확인하대 다시 시도해 주세요."
                        )
                    )
                    return@launch
                }

                val issuedKey = keyResult.getOrThrow()
                // The key goes to the caller before status turns Connected; if the callback
                // throws, the catch below records an Error and the browser gets no result page.
                onKeyIssued(issuedKey)
                // Keys over 14 characters show the first 8 and last 4: a 20-character key is shown
                // as 15 characters with "..." in the middle. Shorter keys are shown in full.
                val masked = if (issuedKey.length > 14) "${issuedKey.take(8)}...${issuedKey.takeLast(4)}" else issuedKey
                _status.value = OAuthUiStatus.Connected("✅ OpenRouter 계정 연결 완료 ($masked)")
                writeHttpResponse(
                    socket = socket,
                    statusCode = 200,
                    contentType = "text/html; charset=utf-8",
                    body = buildResultHtml(
                        success = true,
                        title = "OpenRouter 연결 성공!",
                        detail = "이 화면은 자동으로 앱으로 돌아가 메시지를 생성합니다."
                    )
                )
            } catch (t: Throwable) {
                // Also reached when accept times out or the socket is closed by
                // stopLocalCallbackServer.
                _status.value = OAuthUiStatus.Error(t.message ?: "OAuth 콜백 처리 실패")
            } finally {
                runCatching { socket?.close() }
                runCatching { server.close() }
                // The reference is cleared only if no newer start has replaced it with another
                // server.
                if (activeServer === server) activeServer = null
                activeJob = null
            }
        }

        return Intent(Intent.ACTION_VIEW, Uri.parse(authUrl))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * Opens sign-in with no callback URL, so OpenRouter cannot redirect back; the user brings the
     * code to applyManualCodeOrKey, which finds the verifier saved here.
     */
    fun buildHeadlessAuthorizeIntent(context: Context): Intent {
        stopLocalCallbackServer()
        val (verifier, challenge) = generatePkcePair()
        val appContext = context.applicationContext
        saveVerifier(appContext, verifier)
        val authUrl = buildAuthUrlString(
            callbackUrl = null,
            codeChallenge = challenge,
            keyLabel = ""
        )
        _status.value = OAuthUiStatus.WaitingBrowser(port = null, isHeadless = true)
        return Intent(Intent.ACTION_VIEW, Uri.parse(authUrl))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    /**
     * On success the pair is the usable key plus a message to show. Input that isDirectApiKeyInput
     * accepts is checked live as a key; any other input is sent to the code exchange. Status and
     * onKeyIssued are not touched here.
     */
    suspend fun applyManualCodeOrKey(context: Context, rawInput: String): Result<Pair<String, String>> {
        val clean = rawInput.trim()
        if (clean.isBlank()) {
            return Result.failure(IllegalArgumentException("인증코드 또는 API 키를 입력해 주세요."))
        }

        if (isDirectApiKeyInput(clean)) {
            val verifyResult = verifyConnection(clean)
            if (verifyResult.isSuccess) {
                return Result.success(clean to verifyResult.getOrThrow())
            }
            return Result.failure(verifyResult.exceptionOrNull()!!)
        }

        val codeResult = exchangeCodeForApiKey(context, clean)
        if (codeResult.isSuccess) {
            val issuedKey = codeResult.getOrThrow()
            return Result.success(issuedKey to "✅ 인증코드로 OpenRouter 키 발급 완료!")
        }
        return Result.failure(codeResult.exceptionOrNull()!!)
    }

    /**
     * With no explicit verifier, the one last saved in preferences is used; a blank verifier fails
     * through require before any network call.
     */
    suspend fun exchangeCodeForApiKey(
        context: Context,
        code: String,
        explicitVerifier: String? = null
    ): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val verifier = explicitVerifier
                ?: context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .getString(KEY_VERIFIER, "")
                    .orEmpty()
            require(verifier.isNotBlank()) { "code_verifier 가 없습니다. 다시 로그인 해주세요." }

            val payload = JSONObject()
                .put("code", code)
                .put("code_verifier", verifier)
                .put("code_challenge_method", "S256")
                .toString()

            val request = Request.Builder()
                .url("https://openrouter.ai/api/v1/auth/keys")
                .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .addHeader("Accept", "application/json")
                .build()

            // A non-2xx reply fails with OpenRouter's error message, or with the HTTP code if none
            // can be parsed; a body that is not JSON, or one with a missing or blank "key", also
            // fails.
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    error(parseOpenRouterError(body).ifBlank { "교환 실패 (${response.code})" })
                }
                val obj = runCatching { JSONObject(body) }.getOrNull() ?: error("교환 결과 파싱 실패")
                val key = obj.optString("key")
                require(key.isNotBlank()) { "API Key 발급 실패" }
                key
            }
        }
    }

    /**
     * Validates a key with the smallest possible chat request (3 max tokens); only the HTTP status
     * matters and the reply body is read only for an error message. On success it returns a
     * display message with the key masked like the loopback flow.
     */
    suspend fun verifyConnection(apiKey: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val cleanKey = apiKey.trim()
            require(cleanKey.isNotBlank()) { "API Key 가 비어 있습니다." }

            val payload = JSONObject()
                .put("model", "meta-llama/llama-3.1-8b-instruct:free")
                .put("temperature", 0.1)
                .put("max_tokens", 3)
                .put("messages", JSONArray().apply {
                    put(JSONObject().put("role", "user").put("content", "ping"))
                })
                .toString()

            val request = Request.Builder()
                .url("https://openrouter.ai/api/v1/chat/completions")
                .post(payload.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .addHeader("Authorization", "Bearer $cleanKey")
                .addHeader("HTTP-Referer", "https://app.example")
                .addHeader("X-Title", "ExampleApp")
                .build()

            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    error(parseOpenRouterError(body).ifBlank { "연결 실패 (${response.code})" })
                }
            }
            val masked = if (cleanKey.length > 14) "${cleanKey.take(8)}...${cleanKey.takeLast(4)}" else cleanKey
            "✅ OpenRouter 연결이 완료되었습니다. (api_key: $masked)"
        }
    }

    /**
     * apply() writes asynchronously; readers in this process still see the new value at once
     * through the same SharedPreferences instance.
     */
    private fun saveVerifier(context: Context, verifier: String) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_VERIFIER, verifier)
            .apply()
    }

    /**
     * Prefers error.message, then a top-level message; blank or non-JSON input returns "" so
     * callers fall back to their own text with the status code.
     */
    internal fun parseOpenRouterError(raw: String): String {
        return runCatching {
            val obj = JSONObject(raw)
            obj.optJSONObject("error")?.optString("message")?.takeIf { it.isNotBlank() }
                ?: obj.optString("message").takeIf { it.isNotBlank() }
                ?: ""
        }.getOrDefault("")
    }

    internal fun writeHttpResponse(
        socket: Socket,
        statusCode: Int,
        contentType: String,
        body: String
    ) {
        // Content-Length must be the UTF-8 byte count, not the character count: each Hangul
        // syllable in the pages takes 3 bytes.
        val bytes = body.toByteArray(Charsets.UTF_8)
        val statusText = when (statusCode) {
            200 -> ""
            204 -> "No Content"
            else -> "Not Found"
        }
        val headers = buildString {
            append("HTTP/1.1 $statusCode $statusText\r\n")
            append("Content-Type: $contentType\r\n")
            append("Content-Length: ${bytes.size}\r\n")
            append("Cache-Control: no-store\r\n")
            // The blank line ends the headers; "close" tells the browser no further request will
            // arrive on this socket, which the caller closes next.
            append("Connection: close\r\n\r\n")
        }
        // Write failures are swallowed so the caller moves straight on to closing the sockets in
        // its finally block.
        runCatching {
            socket.getOutputStream().write(headers.toByteArray(Charsets.US_ASCII))
            if (bytes.isNotEmpty()) socket.getOutputStream().write(bytes)
            socket.getOutputStream().flush()
        }
    }

    internal fun buildResultHtml(success: Boolean, title: String, detail: String): String {
        val accent = if (success) "" else ""
        val emoji = if (success) "" else ""
        // Only success pages redirect to APP_RETURN_URI on their own, after 450 ms; failure pages
        // leave it to the button.
        val autoReturnScript = if (success) {
            "<script>setTimeout(function(){ window.location.href = \"$APP_RETURN_URI\"; }, 450);</script>"
        } else {
            ""
        }
        return """
            <!doctype html>
            <html lang="ko">
            <head>
              <meta charset="utf-8" />
              <meta name="viewport" content="width=device-width,initial-scale=1" />
              <title>$title</title>
              <style>
                body { margin:0; background:#0B1220; color:#F8FAFC; font-family:-apple-system,BlinkMacSystemFont,'Segoe UI',sans-serif; display:flex; min-height:100vh; align-items:center; justify-content:center; padding:20px; box-sizing:border-box; }
                .card { max-width:420px; width:100%; background:#111B2E; border:1px solid #24324D; border-radius:20px; padding:26px 22px; text-align:center; box-shadow:0 20px 50px rgba(0,0,0,0.45); }
                .icon { font-size:44px; margin-bottom:10px; }
                h1 { margin:0 0 10px; font-size:20px; color:${accent}; }
                p { margin:0 0 22px; font-size:14px; line-height:1.55; color:#CBD5E1; }
                .btn { display:block; width:100%; box-sizing:border-box; padding:14px 18px; border-radius:12px; background:#2563EB; color:#FFFFFF; text-decoration:none; font-weight:800; font-size:15px; }
                .hint { margin-top:14px; font-size:12px; color:#94A3B8; }
              </style>
            </head>
            <body>
              <div class="card">
                <div class="icon">$emoji</div>
                <h1>$title$detail</p>
                <a class="btn" href="$APP_RETURN_URI">내편 앱으로 돌아가기</a>
                <div class="hint">자동으로 전환되지 않으면 위 버튼을 눌러주세요.</div>
              </div>
              $autoReturnScript
            </body>
            </html>
        """.trimIndent()
    }

    fun isDirectApiKeyInput(raw: String): Boolean {
        val k = raw.trim()
        return k.startsWith("", ignoreCase = true)
    }
}
