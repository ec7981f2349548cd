/*
 * Turns one typed or spoken driver question into an assistant reply, a suggested navigation
 * target, route and charger candidates, and any applied setting changes, all published through one
 * state object. askCopilot validates the question, marks the state as thinking, then does the rest
 * in a coroutine. That work is a chain of early exits: confirming a pending destination, handing
 * off to an external app, or an ignore verdict from the model. Otherwise it geocodes, ranks
 * routes, picks a charger and writes one final state copy. The pending suggestedNavTarget from the
 * previous answer links consecutive calls, since a short "yes" is only meaningful against it.
 */
package kr.velvabex.cluster.ai

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.AiProviderMode
import kr.velvabex.cluster.core.settings.SettingsRepository

/**
 * The three provider lambdas are called inside the coroutine on each question, so they must return
 * current values; either coordinate provider may return null.
 */
class TeRadarAiCopilot(
    private val context: Context,
    private val scope: CoroutineScope,
    private val settingsRepo: SettingsRepository,
    private val snapshotProvider: () -> InstrumentSnapshot,
    private val currentCoordsProvider: () -> Pair<Double, Double>?,
    private val destCoordsProvider: () -> Pair<Double, Double>?,
) {
    /**
     * Every update is a copy of the current value. Fields not named in a copy carry over from
     * earlier questions, and later steps rely on that.
     */
    private val _uiState = MutableStateFlow(CopilotUiState())

    // ─────────────────────────────────────────────────────────────────
    // 메인 진입점 — 질문 / 음성 명령 수신
    // 자체 AI 정밀 경로 알고리즘 가동
    // ─────────────────────────────────────────────────────────────────

    fun askCopilot(question: String, fromWakeWord: Boolean) {
        val cleanQ = question.trim()
        if (cleanQ.isBlank()) return
        // A pending target changes how short or cancelled-looking utterances are judged, because a
        // bare confirmation is valid input while a suggestion is open.
        val hasPendingNav = _uiState.value.suggestedNavTarget != null
        if (TeRadarAiEngine.isIncompleteOrCancelledUtterance(cleanQ, hasPendingNav)) {
            dismissCard()
            return
        }
        val settings = settingsRepo.settings.value
        // Resets the per-answer fields before the coroutine starts. suggestedNavTarget and
        // suggestedRoutes are deliberately not cleared, so the affirmative check below can still
        // see the previous suggestion.
        _uiState.value = _uiState.value.copy(
            isListening = false,
            isThinking = true,
            lastQuestion = cleanQ,
            appliedChanges = emptyList(),
            selectedRouteIndex = null,
            llmPickedRouteFromAi = false,
            llmRouteReason = "",
            aiEngineMode = "",
            errorMessage = null,
            suggestedCharger = null,
            noticeMessage = null,
            isOpen = true
        )
        scope.launch {
            try {
                val snap = snapshotProvider()
                // Without a current fix, a fixed coordinate pair is used as the car position for
                // every distance and route calculation.
                val curCoords = currentCoordsProvider() ?: Pair(37.4979, 127.0276)
                val destCoords = destCoordsProvider()

                // ── 대기 중인 목적지에 대한 긍정 응답 → 테슬라 내비 전송 ──
                val pendingTarget = _uiState.value.suggestedNavTarget
                // The confirmation shortcut returns before geocoding, route or charger work. It
                // sends the already suggested target and reports the send result as the notice.
                if (pendingTarget != null && TeRadarAiEngine.isAffirmativeNavConfirmation(cleanQ)) {
                    val sendRes = sendTargetToTeslaNav(pendingTarget)
                    val coreMsg = "${pendingTarget.name} 경로로 안내를 시작하고 테슬라 차량 내비게이션으로도 목적지를 전송했습니다."
                    val msg = TeRadarAiEngine.applyPersonaTone(settings.aiPersona, coreMsg)
                    _uiState.value = _uiState.value.copy(
                        isThinking = false,
                        assistantMessage = msg,
                        appliedChanges = listOf("목적지 변경 및 테슬라 전송 → ${pendingTarget.name}"),
                        aiEngineMode = when (settings.aiProviderMode) {
                            AiProviderMode.GEMINI_API -> "Google Gemini · 내비 전송"
                            AiProviderMode.CUSTOM_OPENAI -> "🏠 개인 AI · 내비 전송"
                            AiProviderMode.EXTERNAL_APP_BRIDGE -> "🚀 외부 앱 상담 · 내비 전송"
                            AiProviderMode.ON_DEVICE_SMART -> "📱 자체 스마트 엔진 (무료)"
                        },
                        noticeMessage = sendRes.message
                    )
                    speakIfEnabled(msg, settings)
                    return@launch
                }

                // This keyword set decides whether chargers are fetched. A different set at
                // userAskedCharger decides whether one is suggested. For example, a question
                // containing only "갈 수" fetches chargers but suggests none.
                val wantsCharger = cleanQ.contains("충전") || cleanQ.contains("슈퍼차저") || cleanQ.contains("배터리") || cleanQ.contains("갈 수") || cleanQ.contains("갈수")
                // ── 목적지 지오코딩 ──
                val extractedDestName = TeRadarAiEngine.extractDestinationQuery(cleanQ)
                var targetDestCoords = destCoords
                // Starts from the current route's destination label, or an empty label if there is
                // none. A successful geocode below replaces both the coordinates and the label.
                var resolvedDestLabel = snap.routeDestination ?: ""
                // If no place name is extracted or geocoding returns null, the provider's
                // destination coordinates are kept unchanged.
                if (extractedDestName != null) {
                    val geo = geocodePlace(extractedDestName)
                    if (geo != null) {
                        targetDestCoords = Pair(geo.first, geo.second)
                        resolvedDestLabel = geo.third.ifBlank { extractedDestName }
                    }
                }
                // Routes are computed only when the question names a place or uses a route
                // keyword, and a destination is known. Otherwise routeCandidates is empty.
                val isInquiringPath = extractedDestName != null ||
                        cleanQ.contains("경로") || cleanQ.contains("길안내") ||
                        cleanQ.contains("최적") || cleanQ.contains("적은 길") ||
                        cleanQ.contains("편한 길") || cleanQ.contains("빠른 길")
                // ── 경로 후보 계산 (목적지 필수) ──
                val routeCandidates = if (targetDestCoords != null && isInquiringPath) {
                    fetchAiRouteCandidates(
                        carLat = curCoords.first,
                        carLon = curCoords.second,
                        destLat = targetDestCoords.first,
                        destLon = targetDestCoords.second,
                        battPct = snap.batteryPercent ?: 70,
                        fullRangeKm = settings.fullChargeRangeKm,
                        minArrivalPct = settings.minArrivalBatteryPct,
                        outsideTempC = snap.outsideTempC ?: (snap.weatherTempC ?: 15.0),
                        preferredTypes = settings.preferredChargerTypes,
                        parkingPref = settings.chargerParkingPref,
                        minGraceMinutes = settings.chargerMinGraceMinutes,
                        maxDetourKm = settings.chargerMaxDetourKm
                    )
                } else emptyList()
                // ── 충전소 후보 생성 ──
                val chargers = if (wantsCharger || routeCandidates.any { it.needsCharge }) {
                    // Uses the same 70% battery default as the route request.
                    val battPct = snap.batteryPercent ?: 70
                    val rangeKm = (battPct / 100.0) * settings.fullChargeRangeKm
                    // Example: 80% of 400 km gives 320 km. 5% of 400 km gives 20 km, which is
                    // raised to the 30 km floor.
                    val effectiveRangeKm = rangeKm.coerceAtLeast(30.0)
                    val estArrPct = routeCandidates.firstOrNull()?.estArrivalBatteryPct ?: 10
                    // Example: a minimum arrival of 15% and an estimated arrival of 10% give
                    // 15−10+14 = 19. An estimate of 40% gives −11, which is clamped up to 12.
                    val neededBattPct = (settings.minArrivalBatteryPct - estArrPct + 14).coerceIn(12, 60)
                    val raw = fetchRecommendedChargers(
                        carLat = curCoords.first,
                        carLon = curCoords.second,
                        destLat = targetDestCoords?.first,
                        destLon = targetDestCoords?.second,
                        availableRangeKm = effectiveRangeKm,
                        preferredTypes = settings.preferredChargerTypes,
                        parkingPref = settings.chargerParkingPref,
                        minGraceMinutes = settings.chargerMinGraceMinutes,
                        maxDetourKm = settings.chargerMaxDetourKm,
                        requiredChargeBatteryPct = neededBattPct,
                        maxCount = 5
                    )
                    // ── 자체 AI 순환 추천 로직 ──
                    // 다른 곳을 원하면 직전에 안내한 충전소를 맨 뒤로 보낸다
                    val prevSelectName = _uiState.value.suggestedNavTarget?.name ?: ""
                    val asksForDifferent = cleanQ.contains("다른") || cleanQ.contains("딴") || cleanQ.contains("말고") || cleanQ.contains("제외")
                    // Example: raw [A, B, C] with previous pick B and "다른" in the question becomes
                    // [A, C, B]. With fewer than two results, the list is left as is.
                    if (raw.size >= 2 && prevSelectName.isNotBlank() && asksForDifferent) {
                        val filtered = raw.filter { it.name != prevSelectName }
                        val pinned = raw.filter { it.name == prevSelectName }
                        filtered + pinned
                    } else raw
                } else emptyList()
                // ── 외부 앱 상담 모드 ──
                if (settings.aiProviderMode == AiProviderMode.EXTERNAL_APP_BRIDGE) {
                    val richPrompt = buildRichContextPrompt(cleanQ, snap, settings, chargers, routeCandidates)
                    val bridgeRes = TeslaNavSender.openExternalAiAppWithContext(context, richPrompt)
                    val bestRoute = routeCandidates.firstOrNull()
                    val navTarget = buildNavTarget(bestRoute, chargers.firstOrNull(), targetDestCoords, resolvedDestLabel)
                    _uiState.value = _uiState.value.copy(
                        isThinking = false, assistantMessage = bridgeRes.message,
                        suggestedRoutes = routeCandidates, suggestedNavTarget = navTarget,
                        selectedRouteIndex = bestRoute?.index, llmPickedRouteFromAi = false,
                        aiEngineMode = "🚀 외부 앱 상담 전달 (NAS 경로 데이터 포함)",
                        noticeMessage = bridgeRes.message, isOpen = true,
                        llmRouteReason = if (routeCandidates.isNotEmpty())
                            "자체 AI 추천 경로 ${routeCandidates.size}개를 외부 앱으로 함께 전달했습니다." else ""
                    )
                    return@launch
                }
                // ── 자연어 오토 액션 ──
                val actions = TeRadarAiEngine.parseNaturalSettingCommands(cleanQ)
                // ── 자체 AI 경로 결정 ──
                val shouldCallLlm = settings.aiProviderMode.supportsLlmRouteDecision &&
                    (routeCandidates.isEmpty() || settings.aiRouteReasoningEnabled || actions.isNotEmpty())
                val llmCall = if (shouldCallLlm) callOpenAiCompatibleLlm(cleanQ, snap, settings, chargers, routeCandidates) else null
                val output = llmCall?.output
                // LLM이 무시하라고 판단했고 로컬 명령도 없으면 카드를 닫는다
                if (output?.ignore == true && actions.isEmpty()) {
                    dismissCard()
                    return@launch
                }
                // 같은 종류의 액션은 하나만 남긴다 (LLM 액션 우선)
                val mergedActions = ((output?.actions ?: emptyList()) + actions).distinctBy { it::class }
                val appliedDescriptions = executeActions(mergedActions)
                val llmPickedIdx = mergedActions.filterIsInstance<TeRadarAiEngine.CopilotAction.SelectRouteCandidate>().firstOrNull()
                val llmChargerPick = mergedActions.filterIsInstance<TeRadarAiEngine.CopilotAction.SelectChargerCandidate>().firstOrNull()
                // ── 자체 AI 가장 추천 경로 선택 ──
                val pickedByLlm = llmPickedIdx != null && routeCandidates.any { it.index == llmPickedIdx.index }
                val bestRoute = if (pickedByLlm)
                    routeCandidates.first { it.index == llmPickedIdx!!.index }
                else routeCandidates.firstOrNull()
                // ── 추천 목적지 결정 ──
                val userAskedCharger = cleanQ.contains("충전") || cleanQ.contains("슈퍼차저") || cleanQ.contains("급속") || cleanQ.contains("배터리")
                // Charger choice order is the model's pick resolved against the reply, then the
                // best route's recommended charger, then the first fetched charger.
                val aiPickedCharger = if (userAskedCharger)
                    TeRadarAiEngine.resolveAiPickedCharger(chargers, llmChargerPick?.index, output?.reply)
                else null
                val bestCharger = if (userAskedCharger) {
                    aiPickedCharger ?: bestRoute?.recommendedCharger ?: chargers.firstOrNull()
                } else null
                // A named destination wins unless the user asked about charging. Then comes a
                // charger target, and finally a target built from the best route alone.
                val navTarget = when {
                    !userAskedCharger && targetDestCoords != null && resolvedDestLabel.isNotBlank() -> {
                        NavActionTarget(resolvedDestLabel, targetDestCoords.first, targetDestCoords.second,
                            if (bestRoute != null) "${bestRoute.label} · ${bestRoute.distanceKm}km · ${bestRoute.durationMin}분" else "목적지 길안내")
                    }
                    bestCharger != null -> buildNavTarget(null, bestCharger, targetDestCoords, resolvedDestLabel)
                    else -> buildNavTarget(bestRoute, null, targetDestCoords, resolvedDestLabel)
                }
                val engineMode = when {
                    output != null && settings.aiProviderMode == AiProviderMode.GEMINI_API ->
                        if (pickedByLlm) "Google Gemini 경로판단 (${llmCall?.usedModel ?: "Gemini"})" else "Google Gemini (${llmCall?.usedModel ?: "Gemini"})"
                    output != null && settings.aiProviderMode == AiProviderMode.CUSTOM_OPENAI -> {
                        // Keeps the part after the first '/', so "org/model" becomes "model". A
                        // name without '/' is kept whole.
                        val modelName = (llmCall?.usedModel ?: "로컬 AI").substringAfter('/')
                        if (pickedByLlm) "🏠 개인 AI 경로판단 ($modelName)" else "🏠 개인 AI ($modelName)"
                    }
                    routeCandidates.isNotEmpty() -> "📱 자체 엔진 (자체 AI 경로 분석)"
                    else -> "📱 자체 스마트 엔진 (무료)"
                }
                // LLM 호출 실패 시 대체 응답 알림
                val aiErrorNotice = if (output == null && llmCall?.errorReason != null)
                    "⚠️ ${llmCall.errorReason} → 자체 무료 엔진으로 자동 응답" else null
                // 자체 AI 답변 생성
                val finalMsg = output?.reply?.takeIf { it.isNotBlank() }
                    ?: buildOnDeviceSmartReply(cleanQ, snap, settingsRepo.settings.value, appliedDescriptions, chargers, routeCandidates, resolvedDestLabel)
                // The timestamp, cache key and straight-line distance change only when a new
                // charger is chosen; otherwise the previous pick's values carry over.
                val chargerPickAt = if (bestCharger != null) System.currentTimeMillis() else _uiState.value.aiChargerPickAtMs
                val chargerPickKey = if (bestCharger != null) TeRadarAiEngine.buildChargerCacheKey(snap.routeDestination ?: "", settingsRepo.settings.value) else _uiState.value.aiChargerPickKey
                val chargerPickDirectKm = if (bestCharger != null)
                    TeRadarAiEngine.haversineKm(curCoords.first, curCoords.second, bestCharger.lat, bestCharger.lon)
                else _uiState.value.aiChargerPickDirectDistKm
                // Single final write, so the UI never sees a half-built answer.
                _uiState.value = _uiState.value.copy(
                    isThinking = false, assistantMessage = finalMsg,
                    appliedChanges = appliedDescriptions, suggestedNavTarget = navTarget,
                    suggestedRoutes = routeCandidates, selectedRouteIndex = bestRoute?.index,
                    llmPickedRouteFromAi = pickedByLlm,
                    llmRouteReason = if (pickedByLlm) llmPickedIdx!!.reason else "",
                    aiEngineMode = engineMode, noticeMessage = aiErrorNotice,
                    suggestedCharger = bestCharger,
                    aiChargerPick = bestCharger ?: _uiState.value.aiChargerPick,
                    aiChargerPickKey = chargerPickKey,
                    aiChargerPickAtMs = chargerPickAt,
                    aiChargerPickDirectDistKm = chargerPickDirectKm,
                    isOpen = true
                )
                // Speech is also told whether the answer involves a charger, either because the
                // user asked about charging or because a charger was picked.
                speakIfEnabled(finalMsg, settingsRepo.settings.value, userAskedCharger || bestCharger != null)
            } finally {
                // Guarantees the thinking flag is cleared on every exit, including early returns
                // and exceptions. The exception itself still reaches the scope, because there is
                // no catch.
                if (_uiState.value.isThinking) _uiState.value = _uiState.value.copy(isThinking = false)
            }
        }
    }

}
