/*
 * Asks the configured LLM to rewrite the built-in clip scripts in a persona's voice, and falls
 * back to builtIn whenever anything fails. A single Korean prompt embeds builtIn as JSON, so the
 * model keeps the same keys. Gemini mode tries each model in the fallback chain and returns the
 * first parsed result. Custom mode posts once to an OpenAI-style chat/completions endpoint. Both
 * modes hand the reply text and builtIn to parseGeneratedScriptsJson.
 */
package kr.velvabex.cluster.ai

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kr.velvabex.cluster.core.settings.AiPersona
import kr.velvabex.cluster.core.settings.AiProviderMode
import kr.velvabex.cluster.core.settings.AppSettings

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun PersonaVoicePackManager.maybeRewriteScriptsWithConnectedLlm(
    persona: AiPersona,
    builtIn: Map<String, String>,
    settings: AppSettings,
): Map<String, String> = withContext(Dispatchers.IO) {
    // The DEFAULT persona keeps the built-in scripts and makes no network call.
    if (persona == AiPersona.DEFAULT) return@withContext builtIn
    // The map of clip key to script is serialized here, so the reference JSON in the prompt
    // carries the exact keys the reply must reuse.
    val json = JSONObject(builtIn).toString()
    val extra = buildString {
        appendLine("테슬라 계기판 앱 '내편'의 50개 주행 안전 안내 문구를 아래 페르소나 말투로 짧고 생생하게 한국어로 작성해 JSON 객체로만 반환하세요.")
        appendLine("페르소나: ${persona.label} (${persona.desc})")
        // Only GRUMPY_GRANNY gets the extra line restricting dialect endings and permitted
        // scolding words.
        if (persona == AiPersona.GRUMPY_GRANNY) {
            appendLine("추가 규칙: 구수한 반말과 사투리 어미(~여, ~구먼, ~잖여, ~혀)를 쓰고, 허용 호통(이놈아, 옘병, 망할 놈, 육실할, 정신머리, 꼴통, 에구머니나)만 사용하세요. 현대식 비속어 및 초성 욕설은 절대 금지입니다.")
        }
        appendLine("조건: 각 문장은 운전 중 듣기 좋게 18~48자 내외, 속도 숫자(30~110)와 핵심 경고 의미는 반드시 유지, JSON 키는 절대 바꾸지 마세요.")
        appendLine("참고 기준 JSON: $json")
    }
    when (settings.aiProviderMode) {
        AiProviderMode.GEMINI_API -> {
            val apiKey = settings.aiApiKey.trim()
            // Without a Gemini key no request is attempted.
            if (apiKey.isBlank()) return@withContext builtIn
            val body = JSONObject().apply {
                put("contents", JSONArray().put(JSONObject().put("role", "user").put("parts", JSONArray().put(JSONObject().put("text", extra)))))
                put("generationConfig", JSONObject().apply {
                    put("temperature", 0.5)
                    put("maxOutputTokens", 3600)
                    put("responseMimeType", "application/json")
                })
            }
            // The key travels as a query parameter, so it is URL-encoded first.
            val encKey = URLEncoder.encode(apiKey, "UTF-8")
            // A non-2xx reply, empty text or any exception gives null for this model and the next
            // one is tried. For example, if the first model answers 429, the second is called. If
            // every model fails, builtIn is returned.
            for (m in AppSettings.geminiFallbackChain(settings.aiModelId)) {
                val result = runCatching {
                    val req = Request.Builder()
                        .url("https://generativelanguage.googleapis.com/v1beta/models/$m:generateContent?key=$encKey")
                        .post(body.toString().toRequestBody("application/json".toMediaType()))
                        .build()
                    http.newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) return@use null
                        val root = JSONObject(resp.body?.string().orEmpty())
                        // Of the first candidate's parts, the last one with non-blank text is
                        // used. For example, with parts ["", "{...}"] the reply is "{...}".
                        val text = root.optJSONArray("candidates")?.optJSONObject(0)
                            ?.optJSONObject("content")?.optJSONArray("parts")?.let { parts ->
                                (0 until parts.length()).mapNotNull { i ->
                                    parts.optJSONObject(i)?.optString("text", "")?.trim()?.takeIf { it.isNotBlank() }
                                }.lastOrNull()
                            }.orEmpty()
                        if (text.isBlank()) null else PersonaVoiceCatalog.parseGeneratedScriptsJson(text, builtIn)
                    }
                }.getOrNull()
                if (result != null) return@withContext result
            }
            builtIn
        }
        AiProviderMode.CUSTOM_OPENAI -> {
            // Trailing slashes are stripped so the path joins cleanly: a base ending in "/v1/"
            // becomes ".../v1/chat/completions".
            val base = settings.aiCustomBaseUrl.trim().trimEnd('/')
            if (base.isBlank()) return@withContext builtIn
            val key = settings.aiCustomApiKey.trim()
            // A blank custom model ID falls back to "qwen2.5:7b".
            val model = settings.aiCustomModelId.trim().ifBlank { "qwen2.5:7b" }
            runCatching {
                val body = JSONObject().apply {
                    put("model", model)
                    put("temperature", 0.5)
                    put("max_tokens", 3600)
                    put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", extra)))
                }
                val req = Request.Builder()
                    .url("$base/chat/completions")
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .header("HTTP-Referer", "https://cluster-dash.example")
                    .header("X-Title", "ClusterDash Persona Pack")
                // The Authorization header is added only when a key is set, so a blank key sends
                // no bearer token.
                if (key.isNotBlank()) req.header("Authorization", "Bearer $key")
                http.newCall(req.build()).execute().use { resp ->
                    if (!resp.isSuccessful) return@use builtIn
                    val root = JSONObject(resp.body?.string().orEmpty())
                    // Only the first choice's message content is read, and a missing field yields
                    // an empty string.
                    val text = root.optJSONArray("choices")?.optJSONObject(0)
                        ?.optJSONObject("message")?.optString("content", "")
                        .orEmpty()
                    if (text.isBlank()) builtIn else PersonaVoiceCatalog.parseGeneratedScriptsJson(text, builtIn)
                }
            }.getOrElse { builtIn }
        }
        else -> builtIn
    }
}
