/*
 * Sends a driver's question to a language model and turns its reply into a parsed action result.
 * Two server styles are supported: Gemini's generateContent, and any OpenAI-compatible
 * chat/completions endpoint. Settings pick the provider, URL, key and model. One system prompt,
 * holding reply rules, the JSON reply format and allowed actions, is built and paired with a rich
 * context prompt. Every failure comes back as a LlmCallResult with a readable message, so callers
 * never see an exception.
 */
package kr.velvabex.cluster.ai

import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kr.velvabex.cluster.ai.TeRadarAiCopilot.LlmCallResult
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.AiProviderMode
import kr.velvabex.cluster.core.settings.AppSettings

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

/* ─────────────────────────────────────────────
 *  Gemini 또는 OpenAI 호환(chat/completions) 서버에 질의.
 *  - Gemini 는 폴백 체인의 모델을 차례로 시도하고,
 *    기본 모델이 아닌 모델이 성공하면 그 모델을 기록한다.
 *  - 시스템 프롬프트에 응답 JSON 형식과 허용 액션 목록을 담는다.
 * ───────────────────────────────────────────── */
internal suspend fun TeRadarAiCopilot.callOpenAiCompatibleLlm(
    settings: AppSettings,
    question: String,
    snap: InstrumentSnapshot?,
    chargers: List<RecommendedCharger>,
    routes: List<AiRouteCandidate>,
): LlmCallResult = withContext(Dispatchers.IO) {
    val isGemini = settings.aiProviderMode == AiProviderMode.GEMINI_API
    // Provider modes other than the two handled here return an empty result with no message.
    val base = when (settings.aiProviderMode) {
        AiProviderMode.GEMINI_API -> "https://generativelanguage.googleapis.com/v1beta"
        AiProviderMode.CUSTOM_OPENAI -> settings.aiCustomBaseUrl.trim().trimEnd('/')
        else -> return@withContext LlmCallResult(null)
    }
    // Only a custom URL can be blank here, because the Gemini base is fixed.
    if (base.isBlank()) return@withContext LlmCallResult(null, "AI 서버 주소가 비어 있습니다")
    val apiKey = if (isGemini) settings.aiApiKey.trim() else settings.aiCustomApiKey.trim()
    // Gemini requires a key, but a custom server may run without one, and then no Authorization
    // header is sent.
    if (isGemini && apiKey.isBlank()) {
        return@withContext LlmCallResult(null, "Google Gemini API 키를 설정에서 입력해 주세요")
    }
    val model = if (isGemini) AppSettings.normalizeGeminiModelId(settings.aiModelId) else {
        settings.aiCustomModelId.trim().ifBlank { "qwen2.5:7b" }
    }

    val system = buildString {
        append("당신은 테슬라 스마트 콕핏 앱 '내편'의 AI 코파일럿입니다.\n")
        // A charger list overrides any persona, so charger guidance is always given in a neutral
        // polite tone.
        if (chargers.isNotEmpty()) {
            append("충전소 안내는 캐릭터/페르소나 말투를 절대 쓰지 말고, 깔끔하고 명확한 표준 한국어 안내체(존댓말)로 2~3문장 이내로 답하세요.\n")
        } else if (settings.customPersonaId.isNotBlank()) {
            val name = settings.customPersonaLabel.ifBlank { settings.customPersonaId }
            val desc = settings.customPersonaDesc.ifBlank { name }
            append("페르소나 [$name] ($desc) 캐릭터의 말투로 짧고 생생하게 한국어로 2~3문장 이내로 답하세요.\n")
        } else {
            append(TeRadarAiEngine.personaSystemInstruction(settings.aiPersona)).append('\n')
        }
        // The reply format and action list below must match what parseAiActionResponse reads; each
        // bracketed range is only guidance to the model.
        append("반드시 아래 JSON 형식으로만 응답하세요:\n")
        append("""{"ignore":false,"reply":"운전자에게 음성으로 읽어줄 간결한 한국어 답변","actions":[]}""").append('\n')
        append("중요: 운전자가 말을 하다 중간에 중단했거나, 문장이 끝나지 않고 끊겼거나, 단순 혼잣말·동승자 대화라고 판단되면 절대 답변하지 말고 반드시 {\"ignore\":true,\"reply\":\"\",\"actions\":[]} 로만 응답하세요.\n")
        append("사용자가 설정 변경이나 내비 전송을 요청하면 actions 배열에 아래 객체를 추가하세요:\n")
        append("- {\"type\":\"set_camera_distance\",\"meters\":1500} (300~2000)\n")
        append("- {\"type\":\"set_overspeed_tolerance\",\"kmh\":5} (0~20)\n")
        append("- {\"type\":\"set_min_arrival_battery\",\"pct\":15} (5~40)\n")
        append("- {\"type\":\"set_preferred_chargers\",\"types\":[\"SUPERCHARGER\",\"NACS\",\"DC_COMBO\"]}\n")
        append("- {\"type\":\"set_parking_pref\",\"pref\":\"FREE_OR_GRACE|STRICT_FREE|ANY\"}\n")
        append("- {\"type\":\"set_min_grace_minutes\",\"minutes\":20} (0~60)\n")
        append("- {\"type\":\"set_max_detour_km\",\"km\":5} (2~20)\n")
        append("- {\"type\":\"set_persona\",\"persona\":\"DEFAULT|F1_ENGINEER|JARVIS|FRIENDLY|BUSAN\"}\n")
        append("- {\"type\":\"set_theme_mode\",\"mode\":\"AUTO|LIGHT|DARK\"}\n")
        append("- {\"type\":\"set_sound_enabled\",\"enabled\":true}\n")
        append("- {\"type\":\"send_to_tesla_nav\",\"name\":\"충전소명\",\"lat\":37.1,\"lon\":127.1}\n")
        // Route selection is offered only when candidates exist and route reasoning is enabled in
        // settings.
        if (routes.isNotEmpty() && settings.aiRouteReasoningEnabled) {
            append("경로 후보 목록이 제공되었습니다. 운전자의 조건(카메라 회피, 돌발/정체 회피, 최단시간, 배터리 여유, 경유 충전소의 주차 무료/회차시간/분당요금/슈퍼차저 V4·V3·V2 등급/우회거리)을 종합해 가장 적합한 후보 번호를 반드시 아래 액션으로 선택하세요:\n")
            append("- {\"type\":\"select_route_candidate\",\"index\":1,\"reason\":\"짧은 선택 이유\"}\n")
        }
        if (chargers.isNotEmpty()) {
            append("충전소 후보 목록이 제공되었습니다. 운전자의 주차선호(무료·회차무료 우선 시 예상충전시간 내 무료회차 가능 여부, 유료 시 분당 최저가, 슈퍼차저 V4>V3>V2 선호, 너무 멀거나 우회가 큰 곳 제외, 완벽 충족 없을 시 차선책 안내)를 종합 판단해 가장 적합한 충전소 번호(1부터 시작)를 아래 액션으로 선택하세요:\n")
            append("- {\"type\":\"select_charger_candidate\",\"index\":1,\"reason\":\"주차·회차·등급·거리 근거\"}\n")
        }
    }
    val userPrompt = buildRichContextPrompt(question, snap ?: InstrumentSnapshot(), settings, chargers, routes)

    if (isGemini) {
        // The key travels in the query string, so it is URL-encoded first.
        val encKey = URLEncoder.encode(apiKey, "UTF-8")
        val candidates = AppSettings.geminiFallbackChain(settings.aiModelId)
        // One body serves every candidate model in the fallback chain, since only the URL changes
        // between attempts.
        val body = JSONObject().apply {
            put("systemInstruction", JSONObject().put("parts", JSONArray().put(JSONObject().put("text", system))))
            put("contents", JSONArray().put(JSONObject().put("role", "user")
                .put("parts", JSONArray().put(JSONObject().put("text", userPrompt)))))
            put("generationConfig", JSONObject()
                .put("temperature", 0.35)
                .put("maxOutputTokens", 2048)
                .put("responseMimeType", "application/json"))
        }.toString().toRequestBody("application/json".toMediaType())
        // Each failed candidate overwrites lastErr, so the final message describes the last
        // failure. For a chain [A, B] where A gives 503 and B gives 404, the result reads model
        // not found (B).
        var lastErr = "모델을 찾을 수 없음 ($model)"
        for (candModel in candidates) {
            try {
                val req = Request.Builder().url("$base/models/$candModel:generateContent?key=$encKey").post(body).build()
                // A return@use inside this block only ends the current attempt, and the loop moves
                // to the next candidate.
                http.newCall(req).execute().use { r ->
                    val raw = r.body?.string().orEmpty()
                    if (!r.isSuccessful) {
                        // The server's error message is read leniently, and a non-JSON body yields
                        // an empty string.
                        val err = kotlin.runCatching { JSONObject(raw).optJSONObject("error")?.optString("message").orEmpty() }.getOrNull().orEmpty()
                        when {
                            // Auth failures stop the whole chain at once, because another model
                            // would fail with the same key.
                            r.code == 401 || r.code == 403 || (r.code == 400 && err.contains("API key", true)) ->
                                return@withContext LlmCallResult(null, "Gemini API 키 인증 실패 (키를 다시 확인하세요)", candModel)
                            r.code == 429 -> lastErr = "무료 AI 분당 요청 한도 초과"
                            r.code == 404 -> lastErr = "모델을 찾을 수 없음 ($candModel)"
                            r.code == 503 -> lastErr = "Gemini 서버 일시 혼잡 ($candModel)"
                            else -> lastErr = "AI 응답 오류 (HTTP ${r.code}${if (err.isNotBlank()) ": ${err.take(36)}" else ""})"
                        }
                        return@use
                    }
                    // 성공 — thought 가 아닌 parts 중 마지막으로 비어 있지 않은 텍스트만 취한다
                    val parts = JSONObject(raw).optJSONArray("candidates")?.optJSONObject(0)
                        ?.optJSONObject("content")?.optJSONArray("parts")
                    // Thought parts are skipped, and a later non-blank text replaces an earlier
                    // one. For parts [text a, thought x, text b], the result is b.
                    var text = ""
                    if (parts != null) for (i in 0 until parts.length()) {
                        val p = parts.optJSONObject(i) ?: continue
                        if (!p.optBoolean("thought", false)) {
                            val t = p.optString("text", "").trim()
                            if (t.isNotBlank()) text = t
                        }
                    }
                    // An empty answer moves on to the next model and leaves lastErr unchanged.
                    if (text.isBlank()) return@use
                    val parsedActions = TeRadarAiEngine.parseAiActionResponse(text)
                    // A reply that is not ignored and has no text and no actions counts as a
                    // failed attempt, so a later model gets a try.
                    if (parsedActions.reply.isBlank() && !parsedActions.ignore && parsedActions.actions.isEmpty()) {
                        lastErr = "AI 응답이 불완전하여 재시도 ($candModel)"
                        return@use
                    }
                    // The fallback model is saved in the background so the answer is not delayed.
                    // The check compares against the raw setting, not the normalized id.
                    if (candModel != settings.aiModelId) scope.launch(Dispatchers.IO) { updateCandidateModel(candModel) }
                    return@withContext LlmCallResult(parsedActions, null, candModel)
                }
            } catch (e: Exception) {
                // Network errors and malformed success bodies both land here, and the loop
                // continues with the next model.
                lastErr = "AI 연결 실패 (${e.javaClass.simpleName})"
            }
        }
        // When every candidate has failed, the result carries the normalized primary model id, not
        // the last candidate.
        return@withContext LlmCallResult(null, lastErr, model)
    }

    try {
        val body = JSONObject().apply {
            put("model", model)
            put("temperature", 0.35)
            // This token cap is far below the 2048 used for Gemini, so custom servers get shorter
            // replies.
            put("max_tokens", 420)
            put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", system))
                .put(JSONObject().put("role", "user").put("content", userPrompt)))
        }.toString().toRequestBody("application/json".toMediaType())
        // The key is sent as a Bearer token only when one is set.
        val req = Request.Builder().url("$base/chat/completions").post(body)
            .header("HTTP-Referer", "https://cockpit-app.example").header("X-Title", "TeRadar Tesla Cockpit")
            .apply { if (apiKey.isNotBlank()) header("Authorization", "Bearer ${apiKey}") }
            .build()
        http.newCall(req).execute().use { r ->
            val raw = r.body?.string().orEmpty()
            if (!r.isSuccessful) {
                val err = kotlin.runCatching { JSONObject(raw).optJSONObject("error")?.optString("message").orEmpty() }.getOrNull().orEmpty()
                // A 400 reports only its code, while unmapped codes add up to 40 characters of the
                // server's message.
                val msg = when (r.code) {
                    400 -> "AI 요청 오류 (HTTP 400)"
                    401, 403 -> "AI API 키 인증 실패 (HTTP ${r.code} · 키 확인 필요)"
                    404 -> "모델을 찾을 수 없음 ($model)"
                    429 -> "무료 AI 분당 요청 한도 초과 (잠시 후 다시 시도하세요)"
                    else -> "AI 응답 오류 (HTTP ${r.code}${if (err.isNotBlank()) ": ${err.take(40)}" else ""})"
                }
                return@withContext LlmCallResult(null, msg, model)
            }
            // Only the first choice's message content is read, and a missing path yields an empty
            // string.
            val content = JSONObject(raw).optJSONArray("choices")
                ?.optJSONObject(0)?.optJSONObject("message")?.optString("content", "").orEmpty()
            if (content.isNotBlank()) LlmCallResult(TeRadarAiEngine.parseAiActionResponse(content), null, model)
            else LlmCallResult(null, "AI가 빈 응답을 반환했습니다", model)
        }
    } catch (e: Exception) {
        // Network failures and JSON parse errors on a successful body both end up as this
        // connection-failure result.
        LlmCallResult(null, "AI 연결 실패 (${e.javaClass.simpleName})", model)
    }
}
