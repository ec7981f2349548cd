/*
 * The Gemini calls the persona voice code makes outside the copilot: a plain text generation
 * (generateContent), and the request body of the interactions API that returns speech audio for
 * a line spoken with an acting instruction in a given prebuilt voice.
 */
package kr.velvabex.cluster.ai

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object GeminiRuntime {
    private const val BASE_URL = "https://generativelanguage.googleapis.com/v1beta"
    private val http = OkHttpClient.Builder().connectTimeout(12, TimeUnit.SECONDS).readTimeout(40, TimeUnit.SECONDS).build()

    /** The first candidate's text for the prompt; throws on a non-2xx answer. */
    fun generateText(prompt: String, apiKey: String, model: String = "gemini-3.5-flash"): String {
        val body = JSONObject().put(
            "contents",
            JSONArray().put(JSONObject().put("parts", JSONArray().put(JSONObject().put("text", prompt)))),
        )
        val url = "$BASE_URL/models/$model:generateContent?key=${URLEncoder.encode(apiKey, "UTF-8")}"
        val req = Request.Builder().url(url).post(body.toString().toRequestBody("application/json".toMediaType())).build()
        return http.newCall(req).execute().use { resp ->
            val raw = resp.body?.string().orEmpty()
            check(resp.isSuccessful) { "Gemini HTTP ${resp.code}" }
            val parts = JSONObject(raw).optJSONArray("candidates")?.optJSONObject(0)
                ?.optJSONObject("content")?.optJSONArray("parts") ?: return@use ""
            (0 until parts.length()).joinToString("") { parts.optJSONObject(it)?.optString("text").orEmpty() }
        }
    }
}

/** Interactions API request: speak [text] in [voiceName] as [actingInstruction] says, audio out. */
internal fun geminiTtsInteractionJson(model: String, actingInstruction: String, voiceName: String, text: String): String =
    JSONObject()
        .put("model", model)
        .put("input", "$actingInstruction\n\n$text")
        .put("response_modalities", JSONArray().put("AUDIO"))
        .put("generation_config", JSONObject().put("speech_config", JSONObject().put("voice", voiceName)))
        .toString()
