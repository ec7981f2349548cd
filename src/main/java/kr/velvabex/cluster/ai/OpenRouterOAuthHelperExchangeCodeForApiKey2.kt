/*
 * Trades an OpenRouter PKCE authorization code for an API key on the IO dispatcher, and returns
 * every failure, including the thrown IllegalStateExceptions, inside the Result. The verifier
 * comes from the argument or else from SharedPreferences, so whatever stored it there must run
 * first. After a successful exchange the stored verifier is deleted, so a repeat call without an
 * explicit verifier fails before any request.
 */
package kr.velvabex.cluster.ai

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun exchangeCodeForApiKey(
    context: Context,
    explicitVerifier: String?,
    code: String
): Result<String> = withContext(Dispatchers.IO) {
    runCatching {
        val prefs = context.applicationContext.getSharedPreferences("teradar_openrouter_pkce", Context.MODE_PRIVATE)

        // 전달된 verifier가 없거나 비어 있으면 SharedPreferences에 저장된 값을 사용
        val verifierToUse = explicitVerifier?.takeIf { it.isNotBlank() } ?: prefs.getString("code_verifier", "") ?: ""

        // A blank argument and a missing stored value both stop here, with no network call made.
        if (verifierToUse.isBlank()) {
            throw IllegalStateException("PKCE 보안 검증값(code_verifier)이 없습니다. 먼저 '인증코드 발급' 버튼을 눌러 코드를 발급받아 주세요.")
        }

        val bodyJson = JSONObject().apply {
            put("code", code.trim())
            put("code_verifier", verifierToUse)
            put("code_challenge_method", "S256")
        }

        val req = Request.Builder()
            .url("https://openrouter.ai/api/v1/auth/keys")
            .post(bodyJson.toString().toRequestBody("application/json".toMediaType()))
            .build()

        OpenRouterOAuthHelper.client.newCall(req).execute().use { resp ->
            val txt = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                val errDetail = OpenRouterOAuthHelper.parseOpenRouterError(txt)
                when (resp.code) {
                    403 -> throw IllegalStateException("인증코드가 만료되었거나 일치하지 않습니다. 다시 시도해 주세요. (${errDetail})")
                    else -> throw IllegalStateException("OpenRouter 키 교환 실패 (HTTP ${resp.code}${if (errDetail.isNotBlank()) ": $errDetail" else ""})")
                }
            }

            // A 2xx body that is not valid JSON throws here, and the Result becomes a failure.
            val obj = JSONObject(txt)
            val apiKey = obj.optString("key", "").trim()
            if (apiKey.isBlank()) throw IllegalStateException("OpenRouter 응답에 API 키가 없습니다.")

            // This runs only after a non-blank key is read, so every failed exchange keeps the
            // verifier for a retry.
            prefs.edit().remove("code_verifier").apply()
            apiKey
        }
    }
}
