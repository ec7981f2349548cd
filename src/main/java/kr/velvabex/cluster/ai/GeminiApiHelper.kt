/*
 * Checks whether a Gemini API key works by sending a tiny generateContent request to each model in
 * a fallback chain, in order, on the IO dispatcher. The first model that answers successfully ends
 * the search and is returned with a status message. An auth rejection ends the search at once.
 * Other HTTP errors move on to the next model. Every outcome, including network exceptions, is
 * wrapped in a Result rather than thrown.
 */
package kr.velvabex.cluster.ai

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kr.velvabex.cluster.core.settings.AppSettings

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/**
 * Gemini API 키 발급·검증 소스 (OkHttp + 가벼운 generateContent 핑).
 * 키 문자열은 로그에 남기지 않는다.
 */
object GeminiApiHelper {

    const val AI_STUDIO_API_KEY_URL = "https://aistudio.google.com/apikey"

    /**
     * One shared client serves every call, so these timeouts apply to each model attempt in the
     * chain.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .build()

    fun isLikelyGeminiApiKey(raw: String): Boolean {
        val k = raw.trim()
        // Only a shape check and makes no network call: a trimmed key starting with "AIza" but
        // only 24 characters long returns false.
        return (k.startsWith("AIza") || k.startsWith("AQ.")) && k.length >= 25
    }

    suspend fun verifyApiKey(apiKey: String, model: String = "gemini-3.5-flash"): Result<Pair<String, String>> =
        withContext(Dispatchers.IO) {
            runCatching {
                val key = apiKey.trim()
                require(key.isNotBlank()) { "Gemini API 키를 입력해 주세요." }
                // The key goes into the URL query string, so it is encoded first.
                val keyEnc = URLEncoder.encode(key, "UTF-8")
                val models = AppSettings.geminiFallbackChain(model)
                var lastMsg = "Gemini 연결 실패"
                // 폴백 체인의 모델을 순서대로 시도하고, 첫 성공 모델을 반환한다
                for (m in models) {
                    val url =
                        "https://generativelanguage.googleapis.com/v1beta/models/$m:generateContent?key=$keyEnc"
                    val payload = JSONObject().apply {
                        put(
                            "contents",
                            JSONArray().put(
                                JSONObject()
                                    .put("role", "user")
                                    .put("parts", JSONArray().put(JSONObject().put("text", "OK"))),
                            ),
                        )
                        // The output token cap keeps the ping response small, since only the HTTP
                        // status matters.
                        put(
                            "generationConfig",
                            JSONObject().put("maxOutputTokens", 8),
                        )
                    }
                    val req = Request.Builder()
                        .url(url)
                        .post(payload.toString().toRequestBody("application/json".toMediaType()))
                        .header("Accept", "application/json")
                        .build()
                    // `use` closes the response on every path, including the early return and the
                    // throws below.
                    http.newCall(req).execute().use { resp ->
                        val bodyStr = resp.body?.string().orEmpty()
                        // This exits the whole runCatching block, so the rest of the chain is
                        // skipped and the result is a success.
                        if (resp.isSuccessful) return@runCatching m to "연결 정상 · $m (실제 응답 검증 완료)"
                        // An unparseable or non-JSON body yields an empty detail instead of
                        // failing.
                        val detail = runCatching {
                            JSONObject(bodyStr).optJSONObject("error")?.optString("message").orEmpty()
                        }.getOrDefault("")
                        // A 401 or 403 always counts as a bad key. A 400 counts only if its
                        // message mentions "API key". Any other 400 falls through, so the next
                        // model is tried.
                        if ((resp.code == 400 || resp.code == 401 || resp.code == 403) &&
                            (detail.contains("API key", ignoreCase = true) ||
                                resp.code == 401 || resp.code == 403)
                        ) {
                            throw IllegalStateException("유효하지 않은 Gemini API 키입니다 (HTTP ${resp.code})")
                        }
                        lastMsg = when (resp.code) {
                            404 -> "모델(${m})을 찾을 수 없음"
                            429 -> "요청 한도 초과 (HTTP 429)"
                            503 -> "서버 혼잡 (HTTP 503)"
                            else -> {
                                val code = resp.code
                                // For example, a 500 with a long message becomes "Gemini 연결 실패
                                // (HTTP 500: " followed by the first 45 characters of that
                                // message.
                                val suffix = if (detail.isNotBlank()) ": ${detail.take(45)}" else ""
                                "Gemini 연결 실패 (HTTP $code$suffix)"
                            }
                        }
                    }
                }
                // This is reached only when no model succeeded, and it reports the last model's
                // error. An empty chain keeps the initial message.
                throw IllegalStateException(lastMsg)
            }
        }
}
