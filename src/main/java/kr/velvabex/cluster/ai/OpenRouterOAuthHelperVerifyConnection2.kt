/*
 * Checks a saved OpenRouter API key by sending a GET to the key-info endpoint with a Bearer
 * header. On a 2xx response it builds a one-line status message, and all of this runs on the IO
 * dispatcher inside a Result. A non-2xx status becomes an IllegalStateException, and 401 gets its
 * own message.
 */
package kr.velvabex.cluster.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import java.util.Locale

internal suspend fun verifyConnection(apiKey: String): Result<String> = withContext(Dispatchers.IO) {
    runCatching {
        val key = apiKey.trim()
        if (key.isBlank()) throw IllegalStateException("저장된 OpenRouter API 키가 없습니다.")

        val req = Request.Builder()
            .url("https://openrouter.ai/api/v1/auth/key")
            .header("Authorization", "Bearer $key")
            .get()
            .build()

        OpenRouterOAuthHelper.client.newCall(req).execute().use { resp ->
            val txt = resp.body?.string().orEmpty()

            if (!resp.isSuccessful) {
                val errDetail = OpenRouterOAuthHelper.parseOpenRouterError(txt)
                throw IllegalStateException(
                    when (resp.code) {
                        401 -> "API 키가 유효하지 않거나 폐기되었습니다. 다시 연결해 주세요."
                        else -> "연결 확인 실패 (HTTP ${resp.code}${if (errDetail.isNotBlank()) ": $errDetail" else ""})"
                    }
                )
            }

            val obj = JSONObject(txt)
            val data = obj.optJSONObject("data")

            val label = data?.optString("label", "") ?: ""
            val maskedLabel = if (label.isNotBlank()) label else "내편"

            // If is_free_tier is absent, or there is no data object, this is true and the message
            // uses the free-model text.
            val isFreeTier = data?.optBoolean("is_free_tier", true) ?: true

            val remainingLimit = when {
                // A non-null limit_remaining wins over the tier branch. With Locale.US, 3.5 is
                // shown as "$3.50", so the decimal point never turns into a comma.
                data != null && !data.isNull("limit_remaining") -> {
                    val lr = data.optDouble("limit_remaining", 0.0)
                    "잔여 한도 \$${String.format(Locale.US, "%.2f", lr)}"
                }
                isFreeTier -> "무료 모델 사용 가능"
                else -> "유료 크레딧 활성"
            }

            "✅ 연결 정상 (키: $maskedLabel · $remainingLimit)"
        }
    }
}
