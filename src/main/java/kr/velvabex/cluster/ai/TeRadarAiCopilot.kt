/*
 * Holds the copilot's UI state as a StateFlow of CopilotUiState that observers collect, and
 * replaces it with copies when listening starts or stops or the card is dismissed. Snapshot and
 * coordinates come from lambdas that are read only when called. The volatile fields hold values
 * that several threads may read.
 */
package kr.velvabex.cluster.ai

import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaType
import kr.velvabex.cluster.BuildConfig
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.IOException
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kr.velvabex.cluster.ai.TeRadarAiEngine.CopilotAction
import kr.velvabex.cluster.alert.AlertSoundPlayer
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.AiProviderMode
import kr.velvabex.cluster.core.settings.AlertAudioMode
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.ChargerParkingPref
import kr.velvabex.cluster.core.settings.ChargerType
import kr.velvabex.cluster.core.settings.DefaultNavApp
import kr.velvabex.cluster.core.settings.DualAudioTarget
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.core.settings.SettingsRepository
import kr.velvabex.cluster.trip.TripAndParkingRepository
import kr.velvabex.cluster.vehicle.VehicleRepository
import okhttp3.OkHttpClient
import org.json.JSONObject

class TeRadarAiCopilot(
    private val context: Context,
    internal val scope: CoroutineScope,
    internal val settingsRepo: SettingsRepository,
    private val vehicleRepo: VehicleRepository,
    private val tripRepo: TripAndParkingRepository,
    private val soundPlayer: AlertSoundPlayer,
    private val snapshotProvider: () -> InstrumentSnapshot,
    private val currentCoordsProvider: () -> Pair<Double, Double>?,
    private val destCoordsProvider: () -> Pair<Double, Double>?,
    /** 로컬 경로 선택 시 호출 — (routeId, dLat, dLng). */
    private val onLocalRouteSelected: (routeId: String, destLat: Double, destLng: Double) -> Unit = { _, _, _ -> },
) {
    // A connection fails after 12 seconds, and a read fails after 28 seconds with no data.
    internal val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(28, TimeUnit.SECONDS)
        .build()

    private val _uiState = MutableStateFlow(CopilotUiState())
    val uiState: StateFlow<CopilotUiState> = _uiState.asStateFlow()

    fun setListening(listening: Boolean) {
        // Starting to listen shows the card, but stopping leaves it as it is, so only dismissCard
        // hides it. Visible false with listening true gives visible true, and listening false then
        // keeps it true.
        _uiState.value = _uiState.value.copy(
            isListening = listening,
            isCardVisible = listening || _uiState.value.isCardVisible,
        )
    }

    /** Closes the card (the overlay's close and scrim taps). */
    fun dismiss() = dismissCard()

    /** A typed question goes the same way as a spoken one. */
    fun askByText(question: String) = askCopilot(question)

    /** Sends the suggested target to the car, the way the card's navigation button asks. */
    suspend fun startNavigation(target: NavActionTarget): TeslaNavSender.SendResult = sendTargetToTeslaNav(target)

    /** Reports a reply as inappropriate to the backend's feedback inbox; false when it fails. */
    suspend fun reportInappropriateReply(question: String, reply: String): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject()
                .put("category", "AI_REPORT")
                .put("title", "AI 코파일럿 답변 신고")
                .put("content", "Q: ${question.take(200)}\nA: ${reply.take(500)}")
                .put("appVersion", BuildConfig.VERSION_NAME)
            val req = okhttp3.Request.Builder().url("${activeNasBaseUrl()}/api/v1/app/feedback")
                .post(body.toString().toRequestBody("application/json".toMediaType())).build()
            http.newCall(req).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }

    fun dismissCard() {
        // Clears every transient flag at once, so a card shown again starts with no error or
        // pending action.
        _uiState.value = _uiState.value.copy(
            isListening = false,
            isThinking = false,
            statusNotice = null,
            isCardVisible = false,
        )
    }

    /*
     * Watches the active route on each driving tick and, when the battery is predicted to arrive below
     * the configured minimum, raises a single charger-stop suggestion card with a spoken prompt. The
     * tick path runs synchronously: it reads settings, clears stale alerts, estimates arrival charge
     * and applies dedupe and cooldown. The charger search, the optional language-model choice and the
     * UI update then run in a coroutine on the injected scope. Both paths write the shared
     * MutableStateFlow by reading its value and writing a copy.
     */
    /**
     * The two volatile fields hold the dedupe state across ticks and are reset only when the
     * destination becomes invalid.
     */
    /** 마지막 자동 점검 시각 (ms) */
    @Volatile
    private var lastAutoCheckMs: Long = 0L
    /** 직전 자동 경보가 발령된 목적지 키 (같은 목적지에서 중복 발령 방지) */
    @Volatile
    private var lastAlertedDestKey: String = ""

    /**
     * 주행 중 매 tick마다 호출.
     * 1) 목적지/경로가 없거나 남은 거리가 5km 미만이면 이전 경보 상태를 정리하고 건너뜀.
     * 2) 가용 배터리로 도착 시 잔량을 추산해 [AppSettings.minArrivalBatteryPct] 미만이면
     *    [CopilotUiState.lowArrivalAlertCharger] 에 충전소를 올려 자동 안내 카드를 발령합니다.
     * 3) 쿨다운/디듀프는 이 메서드가 전담합니다.
     */
    fun onDrivingTick(snapshot: InstrumentSnapshot, nowMs: Long) {
        // Settings are read once per tick, and the launched coroutine keeps using this same
        // snapshot even if settings change meanwhile.
        val settings = settingsRepo.settings.value
        // 클러스터 단말은 자체 충전소 검색을 하지 않음
        if (settings.phoneRole == PhoneRole.CLUSTER_DISPLAY) return

        // 목적지 미설정 또는 근거리(5km 미만) 목적지는 충전소 감시 자체를 수행하지 않음
        val destName = snapshot.routeDestination?.takeIf { it.isNotBlank() } ?: ""
        val remainKm = snapshot.routeDistanceKm
        // A null distance, a blank destination or a trip under 5 km all take this branch. For
        // example, 4.9 km remaining clears any card and resets the cooldowns.
        if (remainKm == null || destName.isBlank() || remainKm < 5.0) {
            // 목적지가 사라진 경우 이전 경보 상태 정리
            if (lastAlertedDestKey.isNotEmpty() || lastAutoCheckMs != 0L) {
                lastAlertedDestKey = ""
                lastAutoCheckMs = 0L
            }
            if (_uiState.value.lowArrivalAlertCharger != null) {
                _uiState.value = _uiState.value.copy(lowArrivalAlertCharger = null, lowArrivalEstPct = null)
            }
            return
        }

        // A missing or zero battery reading returns here without touching any existing alert card.
        val soc = snapshot.batteryPercent?.takeIf { it > 0 } ?: return
        // 가용 잔량으로 도착 시 예상 베터리 산정
        val estArrival = TeRadarAiEngine.estimateArrivalBatteryPct(
            soc,
            settings.fullChargeRangeKm,
            remainKm,
            snapshot.outsideTempC ?: snapshot.weatherTempC,
        )
        // 도착 잔량이 안전하면 현재 pending 경보 해제 후 종료
        if (estArrival >= settings.minArrivalBatteryPct) {
            if (_uiState.value.lowArrivalAlertCharger != null) {
                _uiState.value = _uiState.value.copy(lowArrivalAlertCharger = null, lowArrivalEstPct = null)
            }
            return
        }

        // 경보 발령 대상 — 중복 억제: 같은 목적지에 5분 내 재발령 금지
        val destKey = TeRadarAiEngine.buildChargerCacheKey(destName, settings)
        // Example with the same key alerted at t=0: a tick at 200 000 ms is dropped, and one at
        // 300 000 ms passes this check.
        if (destKey == lastAlertedDestKey && nowMs - lastAutoCheckMs < 300_000L) return
        // 전역 쿨다운 30초 (빠른 tick 반복 방지)
        if (nowMs - lastAutoCheckMs < 30_000L) return
        // The window and key are recorded before the coroutine runs. A launch that then finds no
        // coordinates or no candidates still counts toward both cooldowns.
        lastAutoCheckMs = nowMs
        lastAlertedDestKey = destKey

        scope.launch {
            val cur = currentCoordsProvider.invoke() ?: return@launch
            val dest = destCoordsProvider.invoke()
            // Example: a 400 km full range at 5% gives 20 km, which is raised to the 25 km floor.
            val currentRangeKm = (settings.fullChargeRangeKm * (soc / 100.0)).coerceAtLeast(25.0)
            // Example: a minimum of 20 and an estimate of 5 gives 27. Results are clamped to
            // 12–60.
            val neededPct = (settings.minArrivalBatteryPct - estArrival + 12).coerceIn(12, 60)

            // 드라이버 선호도를 반영하여 충전소 후보 조회 (기본은 첫 후보)
            val recs = fetchRecommendedChargers(
                startLat = cur.first,
                startLon = cur.second,
                endLat = dest?.first,
                endLon = dest?.second,
                maxReachKm = currentRangeKm,
                preferred = settings.preferredChargerTypes,
                parkingPref = settings.chargerParkingPref,
                minGraceMinutes = settings.chargerMinGraceMinutes,
                maxDetourKm = settings.chargerMaxDetourKm,
                neededBatteryPct = neededPct,
                limit = 5,
            )
            // This is a var because a valid model pick may replace it. An empty result list ends
            // the launch without any UI change.
            var best = recs.firstOrNull() ?: return@launch

            // AI가 켜져 있으면 1회 호출하여 후보 선택과 음성 메시지를 받아옴, 실패 시 규칙 fallback
            var insight = ""
            var engineLabel = "📱 자체 스마트 충전소 엔진"
            if (settings.aiProviderMode.supportsLlmRouteDecision) {
                val prompt = "현재 배터리 ${soc}%로 목적지 도착 시 ${estArrival}%가 예상되어 최소 설정값(${settings.minArrivalBatteryPct}%)보다 부족합니다(약 ${neededPct}% 보충 필요). 운전자의 충전소 선호 조건(주차조건: ${settings.chargerParkingPref.label}, 최소 회차시간: ${settings.chargerMinGraceMinutes}분, 최대 허용 우회: ${settings.chargerMaxDetourKm}km, 슈퍼차저 V4 > V3 > V2 선호하되 너무 멀거나 돌아가면 제외, 조건 완벽 일치 없을 시 가장 유리한 차선책 안내)을 기준으로 아래 후보 충전소 중 가장 적합한 1곳을 select_charger_candidate 액션으로 고르고, 운전자에게 이곳으로 경로를 바꿀지 묻는 자연스러운 안내 멘트(주차·회차 혜택이나 차선책 사유 포함, 2~3문장)를 생성해 주세요."
                val res = callOpenAiCompatibleLlm(
                    question = prompt,
                    snap = snapshot,
                    settings = settings,
                    chargers = recs,
                    routes = emptyList(),
                )
                val output = res.output
                // LLM 이 선택 액션으로 돌려준 후보 인덱스(1-기반)가 유효하면 채택, 아니면 규칙 1순위 유지.
                val pick = output?.actions
                    ?.filterIsInstance<TeRadarAiEngine.CopilotAction.SelectChargerCandidate>()
                    ?.firstOrNull()
                // Indices are 1-based, so 0 or anything above the list size keeps the first
                // candidate.
                if (pick != null && pick.index in 1..recs.size) {
                    best = recs[pick.index - 1]
                }
                val llmReply = output?.reply.orEmpty().trim()
                if (llmReply.isNotBlank()) {
                    insight = llmReply
                    // A model id like "vendor/model" becomes "model". An id without a slash is
                    // kept whole, and a null id falls back to "AI".
                    val tag = res.usedModel?.substringAfter('/') ?: "AI"
                    engineLabel = "★ 연동 AI 충전소 판단 ($tag)"
                }
            }

            // Fallback 멘트 — 부가 정보(층·주차·대안 사유) 포함
            if (insight.isBlank()) {
                // Blank floor, parking or reason fields are omitted entirely, so the sentence has
                // no stray commas.
                val floor = if (best.floorLocation.isNotBlank()) ", ${best.floorLocation}" else ""
                val parking = if (best.parkingSummary.isNotBlank()) ", ${best.parkingSummary}" else ""
                val reason = if (best.fallbackReason.isNotBlank()) "${best.fallbackReason}. " else ""
                insight = "현재 배터리 ${soc}%로는 목적지 도착 시 예상 잔량이 ${estArrival}%로 최소 ${settings.minArrivalBatteryPct}% 기준보다 부족합니다. $reason${best.distanceFromStartKm}킬로미터 앞 ${best.name}(${best.typeBadge}$floor$parking) 경유를 추천합니다. 이곳으로 경로를 바꿀까요?"
            }

            // The card, navigation target, label and arrival estimate are published in a single
            // copy, so observers never see a partial alert.
            _uiState.value = _uiState.value.copy(
                lastReply = insight,
                suggestedNavTarget = NavActionTarget(
                    best.name,
                    best.lat,
                    best.lon,
                    best.richSubtitle,
                    best.naverPlaceUrl,
                    best.kakaoPlaceUrl,
                ),
                activeEngineLabel = engineLabel,
                lowArrivalAlertCharger = best,
                lowArrivalEstPct = estArrival,
                isCardVisible = true,
            )
            // Speech starts only after the state is published, and it bypasses the persona
            // setting.
            speakIfEnabled(insight, settings, bypassPersona = true)
        }
    }

    /** ESP32 가 찾은 충전소를 추천 카드로 띄운다. 이미 그 충전소를 보이는 카드는 그대로 둔다. */
    fun showChargerCard(charger: RecommendedCharger) {
        val st = _uiState.value
        if (st.isCardVisible && (st.cardCharger == charger || st.lowArrivalAlertCharger == charger)) return
        _uiState.value = st.copy(
            lastQuestion = "", routeCandidates = emptyList(), statusNotice = null,
            lastReply = "${charger.distanceFromStartKm}킬로미터 앞 ${charger.name}(${charger.typeBadge})을 찾았습니다.",
            suggestedNavTarget = NavActionTarget(charger.name, charger.lat, charger.lon, charger.richSubtitle, charger.naverPlaceUrl, charger.kakaoPlaceUrl),
            cardCharger = charger,
            isCardVisible = true,
        )
    }

    /** 목적지 좌표가 있는지 여부 */
    fun hasDestination(): Boolean = destCoordsProvider.invoke() != null

    /** 목적지 가는 길의 최적 충전소 추천을 코파일럿에 질의합니다. */
    fun recommendChargersOnRoute() {
        // Delegates to askCopilot with a fixed query; unlike the tick path, it applies no cooldown
        // or dedupe.
        askCopilot("목적지 가는 길 최적 충전소")
    }

    /*
     * Picks one charger for the ESP32 display by trying sources in a fixed order: an alert charger
     * already in the UI state, a cached AI pick, a fresh AI run that it waits for, and finally the
     * route-based list. Each cached pick is checked by TeRadarAiEngine against a key built from the
     * destination and the current settings, and against the present position. The shared uiState
     * StateFlow is read again at each stage, because an AI run updates it while this suspend function
     * waits.
     */
    // ESP32 표시용 충전기 하나를 고른다. 캐시된 AI 추천을 우선 재사용하고,
    // 없으면 AI 추천을 최대 25초 기다린 뒤 그래도 없으면 경로 기반 추천 목록에서 고른다.
    // second 는 AI 추천 완료를 기다려서 얻은 결과인지 여부.
    suspend fun findBestChargerForEsp32(): Pair<RecommendedCharger, Boolean>? {
        // The alert charger wins over every other source and is reported as not awaited.
        uiState.value.lowArrivalAlertCharger?.let { return it to false }

        val settings = settingsRepo.settings.value
        val snap = snapshotProvider()
        val cur = currentCoordsProvider()
        val destName = snap.routeDestination ?: ""
        // Destination coordinates are looked up only when a destination name exists; with none,
        // the final pick falls back to the nearest charger.
        val destCoords = if (destName.isNotBlank()) destCoordsProvider() else null

        if (destName.isNotBlank()) {
            val expectedKey = TeRadarAiEngine.buildChargerCacheKey(destName, settings)
            val nowMs = System.currentTimeMillis()
            val curState = uiState.value
            TeRadarAiEngine.reuseCachedChargerOrNull(
                curState.aiChargerPick,
                curState.aiChargerPickKey,
                expectedKey,
                curState.aiChargerPickAtMs,
                curState.aiChargerPickDirectDistKm,
                cur?.first,
                cur?.second,
                nowMs,
            )?.let { return it to false }

            // In EXTERNAL_APP_BRIDGE mode no AI run is started or awaited, so control goes
            // straight to the list.
            if (settings.aiProviderMode != AiProviderMode.EXTERNAL_APP_BRIDGE) {
                // An AI run already in progress is not restarted, but the code still waits for it.
                if (!uiState.value.isThinking) {
                    recommendChargersOnRoute()
                }
                // If the wait times out, the result is null, yet the cache is still checked once
                // more below.
                withTimeoutOrNull(25_000L) {
                    uiState.first { !it.isThinking }
                }

                val afterState = uiState.value
                // The position is read again because the car may have moved during the wait; the
                // earlier fix is used if none is available now.
                val afterCur = currentCoordsProvider() ?: cur
                TeRadarAiEngine.reuseCachedChargerOrNull(
                    afterState.aiChargerPick,
                    afterState.aiChargerPickKey,
                    expectedKey,
                    afterState.aiChargerPickAtMs,
                    afterState.aiChargerPickDirectDistKm,
                    afterCur?.first,
                    afterCur?.second,
                    System.currentTimeMillis(),
                )?.let { return it to true }
            }
        }

        // Without a current position no list is fetched and the result is null.
        val curNow = cur ?: return null
        val bat = snap.batteryPercent ?: 50
        val recs = fetchRecommendedChargers(
            startLat = curNow.first,
            startLon = curNow.second,
            endLat = destCoords?.first,
            endLon = destCoords?.second,
            maxReachKm = (settings.fullChargeRangeKm * (bat / 100.0)).coerceAtLeast(25.0),
            preferred = settings.preferredChargerTypes,
            parkingPref = settings.chargerParkingPref,
            minGraceMinutes = settings.chargerMinGraceMinutes,
            maxDetourKm = settings.chargerMaxDetourKm,
            neededBatteryPct = 20,
            limit = 5,
        )
        // 목적지가 있으면 추천 순서 그대로, 없으면 출발지에서 가장 가까운 충전기
        val picked = if (destCoords != null) {
            recs.firstOrNull()
        } else {
            // On an empty list both branches give null, so null is returned.
            recs.minByOrNull { it.distanceFromStartKm }
        }
        return picked?.let { it to false }
    }

    /*
     * Turns one typed or spoken driver question into an assistant reply, a suggested navigation
     * target, route and charger candidates, and any applied setting changes, all published through one
     * state object. askCopilot validates the question, marks the state as thinking, then does the rest
     * in a coroutine. That work is a chain of early exits: confirming a pending destination, handing
     * off to an external app, or an ignore verdict from the model. Otherwise it geocodes, ranks
     * routes, picks a charger and writes one final state copy. The pending suggestedNavTarget from the
     * previous answer links consecutive calls, since a short "yes" is only meaningful against it.
     */
    /**
     * The three provider lambdas are called inside the coroutine on each question, so they must return
     * current values; either coordinate provider may return null.
     */

    // ─────────────────────────────────────────────────────────────────
    // 메인 진입점 — 질문 / 음성 명령 수신
    // 자체 AI 정밀 경로 알고리즘 가동
    // ─────────────────────────────────────────────────────────────────

    fun askCopilot(question: String, fromWakeWord: Boolean = false) {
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
            selectedRouteByLlm = false,
            selectedRouteReason = "",
            activeEngineLabel = "",
            statusNotice = null,
            cardCharger = null,
            isCardVisible = true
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
                        lastReply = msg,
                        appliedChanges = listOf("목적지 변경 및 테슬라 전송 → ${pendingTarget.name}"),
                        activeEngineLabel = when (settings.aiProviderMode) {
                            AiProviderMode.GEMINI_API -> "Google Gemini · 내비 전송"
                            AiProviderMode.CUSTOM_OPENAI -> "🏠 개인 AI · 내비 전송"
                            AiProviderMode.EXTERNAL_APP_BRIDGE -> "🚀 외부 앱 상담 · 내비 전송"
                            AiProviderMode.ON_DEVICE_SMART -> "📱 자체 스마트 엔진 (무료)"
                        },
                        statusNotice = sendRes.message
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
                        startLat = curCoords.first,
                        startLon = curCoords.second,
                        endLat = targetDestCoords.first,
                        endLon = targetDestCoords.second,
                        batteryPct = snap.batteryPercent ?: 70,
                        fullRangeKm = settings.fullChargeRangeKm,
                        minArrivalPct = settings.minArrivalBatteryPct,
                        tempC = snap.outsideTempC ?: (snap.weatherTempC ?: 15.0),
                        preferred = settings.preferredChargerTypes,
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
                        startLat = curCoords.first,
                        startLon = curCoords.second,
                        endLat = targetDestCoords?.first,
                        endLon = targetDestCoords?.second,
                        maxReachKm = effectiveRangeKm,
                        preferred = settings.preferredChargerTypes,
                        parkingPref = settings.chargerParkingPref,
                        minGraceMinutes = settings.chargerMinGraceMinutes,
                        maxDetourKm = settings.chargerMaxDetourKm,
                        neededBatteryPct = neededBattPct,
                        limit = 5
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
                        isThinking = false, lastReply = bridgeRes.message,
                        routeCandidates = routeCandidates, suggestedNavTarget = navTarget,
                        selectedRouteIndex = bestRoute?.index, selectedRouteByLlm = false,
                        activeEngineLabel = "🚀 외부 앱 상담 전달 (NAS 경로 데이터 포함)",
                        statusNotice = bridgeRes.message, isCardVisible = true,
                        selectedRouteReason = if (routeCandidates.isNotEmpty())
                            "자체 AI 추천 경로 ${routeCandidates.size}개를 외부 앱으로 함께 전달했습니다." else ""
                    )
                    return@launch
                }
                // ── 자연어 오토 액션 ──
                val actions = TeRadarAiEngine.parseNaturalSettingCommands(cleanQ)
                // ── 자체 AI 경로 결정 ──
                val shouldCallLlm = settings.aiProviderMode.supportsLlmRouteDecision &&
                    (routeCandidates.isEmpty() || settings.aiRouteReasoningEnabled || actions.isNotEmpty())
                val llmCall = if (shouldCallLlm) callOpenAiCompatibleLlm(settings, cleanQ, snap, chargers, routeCandidates) else null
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
                    isThinking = false, lastReply = finalMsg,
                    appliedChanges = appliedDescriptions, suggestedNavTarget = navTarget,
                    routeCandidates = routeCandidates, selectedRouteIndex = bestRoute?.index,
                    selectedRouteByLlm = pickedByLlm,
                    selectedRouteReason = if (pickedByLlm) llmPickedIdx!!.reason else "",
                    activeEngineLabel = engineMode, statusNotice = aiErrorNotice,
                    cardCharger = bestCharger,
                    aiChargerPick = bestCharger ?: _uiState.value.aiChargerPick,
                    aiChargerPickKey = chargerPickKey,
                    aiChargerPickAtMs = chargerPickAt,
                    aiChargerPickDirectDistKm = chargerPickDirectKm,
                    isCardVisible = true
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

    /*
     * Chooses where to navigate from route and charger recommendations and dispatches that target,
     * first to the user's default external navigation app by deep link, otherwise through
     * TeslaNavSender. buildNavTarget turns recommendations into a NavActionTarget, and
     * sendTargetToTeslaNav delivers one. Both work through _uiState: the first reads the earlier
     * suggestion from it, and the second writes the outcome message into it.
     */

    // Picks the waypoint charger when the best route needs a charge, otherwise the destination,
    // otherwise the best charger, otherwise the currently suggested target.
    private fun buildNavTarget(
        bestRoute: AiRouteCandidate?,
        bestCharger: RecommendedCharger?,
        targetDestCoords: Pair<Double, Double>?,
        resolvedDestLabel: String,
    ): NavActionTarget? {
        // Branch order matters: a route that needs charging sends the user to the charger first.
        // Such a route without a charger still reaches the destination branch when coordinates
        // exist.
        return if (bestRoute != null && bestRoute.needsCharge && bestCharger != null) {
            NavActionTarget(
                bestCharger.name,
                bestCharger.lat,
                bestCharger.lon,
                "경유 추천 (${bestCharger.richSubtitle})",
                bestCharger.naverPlaceUrl,
                bestCharger.kakaoPlaceUrl,
            )
        } else if (bestRoute != null && targetDestCoords != null) {
            // A blank resolved label becomes the generic fallback text. The subtitle combines
            // route label, distance, duration and the estimated battery percentage on arrival.
            NavActionTarget(
                resolvedDestLabel.ifBlank { "추천 목적지" },
                targetDestCoords.first,
                targetDestCoords.second,
                "${bestRoute.label} · ${bestRoute.distanceKm}km · 약 ${bestRoute.durationMin}분 (도착 예상 ${bestRoute.estArrivalBatteryPct}%)",
            )
        } else if (bestCharger != null) {
            NavActionTarget(
                bestCharger.name,
                bestCharger.lat,
                bestCharger.lon,
                bestCharger.richSubtitle,
                bestCharger.naverPlaceUrl,
                bestCharger.kakaoPlaceUrl,
            )
        } else {
            // Used when there is neither a charger nor a route with destination coordinates, so
            // the existing suggestion is returned unchanged.
            _uiState.value.suggestedNavTarget
        }
    }

    // Opens the user's default navigation app; falls back to sending the destination to the Tesla
    // when Tesla is the default or the external app could not be launched.
    suspend fun sendTargetToTeslaNav(target: NavActionTarget): TeslaNavSender.SendResult {
        // Runs before any app is chosen. An exception from the callback is swallowed so it cannot
        // stop the send.
        runCatching { onLocalRouteSelected(target.name, target.lat, target.lon) }

        val navApp = settingsRepo.settings.value.defaultNavApp
        if (navApp != DefaultNavApp.TESLA) {
            // The target name is URL-encoded as UTF-8 so spaces and Korean text survive in the
            // query. Longitude goes in the x-style parameters and latitude in the y-style ones.
            val uriStr = when (navApp) {
                DefaultNavApp.KAKAO ->
                    "kakaonavi://navigate?name=${URLEncoder.encode(target.name, "UTF-8")}" +
                        "&x=${target.lon}&y=${target.lat}&coord_type=wgs84"
                DefaultNavApp.NAVER ->
                    "nmap://navigation?dlat=${target.lat}&dlng=${target.lon}" +
                        "&dname=${URLEncoder.encode(target.name, "UTF-8")}&appname=com.example.navclient"
                DefaultNavApp.TMAP ->
                    "tmap://route?goalname=${URLEncoder.encode(target.name, "UTF-8")}" +
                        "&goalx=${target.lon}&goaly=${target.lat}"
                else -> ""
            }
            // Evaluates to false whenever startActivity throws, for example when no installed app
            // handles the URI. Control then falls through to the TeslaNavSender path.
            val opened = runCatching {
                context.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(uriStr)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                true
            }.getOrDefault(false)
            if (opened) {
                val res = TeslaNavSender.SendResult(
                    true,
                    navApp.name,
                    "${navApp.label}로 [${target.name}] 길안내를 시작합니다.",
                )
                _uiState.value = _uiState.value.copy(statusNotice = res.message)
                return res
            }
        }

        // Reached when TESLA is the default or the external launch failed. The profile is read at
        // call time for the vin and tessieApiKey.
        val profile = vehicleRepo.profile.value
        val res = TeslaNavSender.sendDestinationToTeslaNav(
            context,
            target.name,
            target.lat,
            target.lon,
            profile.vin,
            profile.tessieApiKey,
        )
        // Both delivery paths store their message in the UI state before returning the result to
        // the caller.
        _uiState.value = _uiState.value.copy(statusNotice = res.message)
        return res
    }

    /*
     * Turns a list of copilot actions into settings changes or navigation hand-offs, and builds a
     * readable log of what was done. Each settings action runs its own update on the shared
     * SettingsRepository, copying the current settings with one field replaced. Because the updates
     * run one after another, later actions see the results of earlier ones. Candidate-selection
     * actions change no settings and only produce a message. The returned strings keep the input
     * order, one per action.
     */
    /**
     * Holds no mutable state of its own; settings changes go through settingsRepo.
     */
    // Applies each copilot action in order and returns one message per applied action.
    private suspend fun executeActions(actions: List<CopilotAction>): List<String> {
        val applied = mutableListOf<String>()
        // Actions are applied one at a time in list order, so if two actions set the same field,
        // the later one wins.
        for (action in actions) {
            when (action) {
                is CopilotAction.SetCameraDistance -> {
                    settingsRepo.update { it.copy(cameraAlertDistanceM = action.meters) }
                    applied += "카메라 경고 거리 → ${action.meters}m"
                }
                is CopilotAction.SetOverspeedTolerance -> {
                    settingsRepo.update { it.copy(overSpeedToleranceKmh = action.kmh) }
                    applied += "과속 허용 오차 → +${action.kmh}km/h"
                }
                is CopilotAction.SetMinArrivalBattery -> {
                    settingsRepo.update { it.copy(minArrivalBatteryPct = action.pct) }
                    applied += "도착 최소 배터리 → ${action.pct}%"
                }
                is CopilotAction.SetPreferredChargers -> {
                    settingsRepo.update { it.copy(preferredChargerTypes = action.types) }
                    applied += "선호 충전방식 → ${action.types.joinToString("·") { t -> t.label }}"
                }
                is CopilotAction.SetParkingPref -> {
                    settingsRepo.update { it.copy(chargerParkingPref = action.pref) }
                    applied += "충전소 주차조건 → ${action.pref.label}"
                }
                is CopilotAction.SetMinGraceMinutes -> {
                    settingsRepo.update { it.copy(chargerMinGraceMinutes = action.minutes) }
                    // Zero is shown with the "doesn't matter" wording instead of "0분 이상"; any
                    // other value, such as 15, reads "15분 이상".
                    applied += "최소 회차시간 → ${if (action.minutes == 0) "상관없음" else "${action.minutes}분 이상"}"
                }
                is CopilotAction.SetMaxDetourKm -> {
                    settingsRepo.update { it.copy(chargerMaxDetourKm = action.km) }
                    applied += "충전소 최대 우회거리 → ${action.km}km 이내"
                }
                is CopilotAction.SetPersona -> {
                    settingsRepo.update { it.copy(aiPersona = action.persona) }
                    applied += "AI 페르소나 → ${action.persona.label}"
                }
                is CopilotAction.SetThemeMode -> {
                    settingsRepo.update { it.copy(clusterThemeMode = action.mode) }
                    applied += "화면 테마 → ${action.mode.label}"
                }
                is CopilotAction.SetSoundEnabled -> {
                    // One enabled flag switches the global voice and beep master in a
                    // single update.
                    settingsRepo.update { it.copy(
                        soundEnabled = action.enabled,
                    ) }
                    applied += if (action.enabled) "음성 안내 → 켜짐" else "음성 안내 → 꺼짐"
                }
                is CopilotAction.SendToTeslaNav -> {
                    // The name and coordinates are passed unchanged into NavActionTarget before
                    // sending.
                    val target = NavActionTarget(action.name, action.lat, action.lon)
                    sendTargetToTeslaNav(target)
                    applied += "테슬라 내비 전송 → ${action.name}"
                }
                is CopilotAction.SelectRouteCandidate -> {
                    // A blank reason adds nothing; a reason such as "최단" with index 2 yields "후보
                    // 2번 (최단)".
                    val reason = action.reason.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
                    applied += "AI 최적 경로 선정 → 후보 ${action.index}번$reason"
                }
                is CopilotAction.SelectChargerCandidate -> {
                    val reason = action.reason.takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
                    applied += "AI 최적 충전소 선정 → 후보 ${action.index}번$reason"
                }
            }
        }
        // An empty action list returns an empty list.
        return applied
    }

    /*
     * Builds the copilot's spoken Korean reply on the device from the instrument snapshot, user
     * settings, applied setting changes and ranked route and charger lists. The reply is assembled in
     * one StringBuilder in priority order: applied changes first, then the best route if any exist,
     * otherwise the best charger, otherwise a status line with example requests. Companion helpers
     * each turn one copilot action into an updated settings copy. The trip repository is read only for
     * this month's distance in the fallback branch.
     */
    /**
     * Each updater expects its matching CopilotAction subtype; the cast throws ClassCastException
     * for any other action, and the passed settings stay unchanged because copy returns a new
     * instance.
     */
    companion object {
        // Settings updaters applied when executing copilot actions.
        private fun applyThemeMode(action: TeRadarAiEngine.CopilotAction, settings: AppSettings): AppSettings {
            action as TeRadarAiEngine.CopilotAction.SetThemeMode
            return settings.copy(clusterThemeMode = action.mode)
        }

        private fun applyCameraDistance(action: TeRadarAiEngine.CopilotAction, settings: AppSettings): AppSettings {
            action as TeRadarAiEngine.CopilotAction.SetCameraDistance
            return settings.copy(cameraAlertDistanceM = action.meters)
        }

        private fun applyOverspeedTolerance(action: TeRadarAiEngine.CopilotAction, settings: AppSettings): AppSettings {
            action as TeRadarAiEngine.CopilotAction.SetOverspeedTolerance
            return settings.copy(overSpeedToleranceKmh = action.kmh)
        }

        private fun applyMinArrivalBattery(action: TeRadarAiEngine.CopilotAction, settings: AppSettings): AppSettings {
            action as TeRadarAiEngine.CopilotAction.SetMinArrivalBattery
            return settings.copy(minArrivalBatteryPct = action.pct)
        }

        private fun applyPreferredChargers(action: TeRadarAiEngine.CopilotAction, settings: AppSettings): AppSettings {
            action as TeRadarAiEngine.CopilotAction.SetPreferredChargers
            return settings.copy(preferredChargerTypes = action.types)
        }

        private fun applyParkingPref(action: TeRadarAiEngine.CopilotAction, settings: AppSettings): AppSettings {
            action as TeRadarAiEngine.CopilotAction.SetParkingPref
            return settings.copy(chargerParkingPref = action.pref)
        }

        private fun applyMinGraceMinutes(action: TeRadarAiEngine.CopilotAction, settings: AppSettings): AppSettings {
            action as TeRadarAiEngine.CopilotAction.SetMinGraceMinutes
            return settings.copy(chargerMinGraceMinutes = action.minutes)
        }

        private fun applyMaxDetourKm(action: TeRadarAiEngine.CopilotAction, settings: AppSettings): AppSettings {
            action as TeRadarAiEngine.CopilotAction.SetMaxDetourKm
            return settings.copy(chargerMaxDetourKm = action.km)
        }

        private fun applySoundEnabled(action: TeRadarAiEngine.CopilotAction, settings: AppSettings): AppSettings {
            action as TeRadarAiEngine.CopilotAction.SetSoundEnabled
            return settings.copy(soundEnabled = action.enabled)
        }

        private fun applyPersona(action: TeRadarAiEngine.CopilotAction, settings: AppSettings): AppSettings {
            action as TeRadarAiEngine.CopilotAction.SetPersona
            return settings.copy(aiPersona = action.persona)
        }

        private fun chargerShortLabel(type: ChargerType): String {
            return type.shortLabel
        }
    }

    /**
     * Only the first element of routes and of chargers is used, so both lists are expected to be
     * ranked best-first. Routes take precedence: when both lists are non-empty, chargers only
     * decide whether persona tone is applied at the end.
     */
    private fun buildOnDeviceSmartReply(
        question: String,
        snap: InstrumentSnapshot,
        settings: AppSettings,
        appliedChanges: List<String>,
        chargers: List<RecommendedCharger>,
        routes: List<AiRouteCandidate>,
        destLabel: String
    ): String {
        val sb = StringBuilder()
        
        if (appliedChanges.isNotEmpty()) {
            // Change labels are joined with commas, so two labels read as "A, B" before the
            // confirmation sentence.
            sb.append("${appliedChanges.joinToString(", ")} 설정을 바로 변경했습니다. ")
        }

        if (routes.isNotEmpty()) {
            val bestRoute = routes.first()
            // A blank destination label falls back to a generic word for destination.
            val dest = destLabel.ifBlank { "목적지" }
            sb.append("${dest}까지 최적 경로는 ${bestRoute.label}이며 약 ${bestRoute.distanceKm}킬로미터, ${bestRoute.durationMin}분 소요됩니다. ")
            sb.append("경로상 돌발 ${bestRoute.incidentCount}건, 단속카메라 ${bestRoute.cameraCount}대이며 도착 예상 배터리는 ${bestRoute.estArrivalBatteryPct}%입니다. ")
            
            val charger = bestRoute.recommendedCharger
            // A charge stop is suggested only when the route needs charging and also carries a
            // charger; if needsCharge is true but no charger is attached, the reply still says the
            // route arrives without charging.
            if (bestRoute.needsCharge && charger != null) {
                // Floor and parking details get a leading comma only when present, so the
                // parenthesized badge has no dangling separators.
                val floorStr = if (charger.floorLocation.isNotBlank()) ", ${charger.floorLocation}" else ""
                val parkingStr = if (charger.parkingSummary.isNotBlank()) ", ${charger.parkingSummary}" else ""
                if (charger.fallbackReason.isNotBlank()) sb.append("${charger.fallbackReason}. ")
                
                sb.append("설정하신 최소 ${settings.minArrivalBatteryPct}%보다 부족하므로 ${charger.distanceFromStartKm}킬로미터 앞 ${charger.name}(${charger.typeBadge}${floorStr}${parkingStr}) 경유를 추천합니다. 이곳으로 경로를 바꿀까요?")
            } else {
                sb.append("충전 없이 바로 도착 가능합니다. 이 경로로 안내할까요?")
            }
        } else if (chargers.isNotEmpty()) {
            val bestCharger = chargers.first()
            val bat = snap.batteryPercent
            val distKm = snap.routeDistanceKm
            // Arrival battery is estimated only when battery and route distance are known and the
            // distance exceeds 1 km, using outside temperature first and weather temperature as
            // fallback. Below the minimum, the text states the shortfall; otherwise it opens a
            // sentence that the charger recommendation appended below completes.
            val batMsg = if (bat != null && distKm != null && distKm > 1.0) {
                val arrBat = TeRadarAiEngine.estimateArrivalBatteryPct(bat, settings.fullChargeRangeKm, distKm, snap.outsideTempC ?: snap.weatherTempC)
                if (arrBat < settings.minArrivalBatteryPct) {
                    "현재 배터리 ${bat}%로는 도착 시 ${arrBat}%가 예상되어 최소 ${settings.minArrivalBatteryPct}% 기준에 부족합니다. "
                } else {
                    "현재 배터리 ${bat}%로 도착 예상 잔량은 ${arrBat}%로 충분하지만, 미리 충전하신다면 "
                }
            } else ""
            sb.append(batMsg)
            
            if (bestCharger.fallbackReason.isNotBlank()) {
                sb.append("${bestCharger.fallbackReason}. ")
            }
            val floorStr = if (bestCharger.floorLocation.isNotBlank()) ", ${bestCharger.floorLocation}" else ""
            val parkingStr = if (bestCharger.parkingSummary.isNotBlank()) ", ${bestCharger.parkingSummary}" else ""
            sb.append("선호 조건 기준 가장 좋은 곳은 ${bestCharger.distanceFromStartKm}킬로미터 앞 ${bestCharger.name}(${bestCharger.typeBadge}${floorStr}${parkingStr})입니다. 이곳으로 경로를 바꿀까요?")
        } else {
            // With no routes, chargers or applied changes, the reply reports battery and monthly
            // distance plus sample requests; if changes were applied, the change sentence stands
            // alone.
            if (appliedChanges.isEmpty()) {
                val bat = snap.batteryPercent?.let { "현재 배터리 $it%" } ?: "배터리 정보 대기 중"
                // Locale.US keeps a dot as decimal separator, so 123.456 becomes "123.5".
                val dist = String.format(Locale.US, "%.1f", tripRepo.state.value.thisMonthDistanceKm)
                sb.append("${bat}, 이번 달 누적 주행 거리는 ${dist}킬로미터입니다. '부산까지 최적 경로 찾아줘', '도착 배터리 15퍼로 바꿔줘', '슈퍼차저 추천해줘'처럼 말씀해 보세요.")
            }
        }
        
        val responseBody = sb.toString()
        // Persona tone is applied only when the charger list is empty; any non-empty charger list
        // returns the text unchanged, including replies built in the route branch.
        return if (chargers.isEmpty()) {
            TeRadarAiEngine.applyPersonaTone(settings.aiPersona, responseBody)
        } else {
            responseBody
        }
    }

    /*
     * Turns the car's live instrument state and the app settings into requests for a language model,
     * charger search, route candidates and geocoding. Each request is moved onto the IO dispatcher and
     * handed to a top-level lookup function that receives this instance. The settings repository and
     * the snapshot supplier are the shared state: calls read the current settings value or take a
     * fresh snapshot rather than caching either. The prompt builder turns telemetry, route and charger
     * lists into sectioned Korean text that ends with the driver's command.
     */
    /**
     * snapshotProvider is invoked on each use, so every prompt reflects the state at call time.
     */
    /**
     * Uses the model only in the two API provider modes; every other mode goes straight to the
     * local persona-tone rewrite. Empty charger and route lists keep those sections out of the
     * prompt.
     */
    private suspend fun generatePersonaBriefing(coreText: String, settings: AppSettings): String {
        return if (settings.aiProviderMode == AiProviderMode.GEMINI_API || 
                   settings.aiProviderMode == AiProviderMode.CUSTOM_OPENAI) {
            val systemPrompt = "아래 핵심 사실을 선택한 페르소나 말투로 2문장 이내 자연스럽게 말해줘: $coreText"
            val snap = snapshotProvider.invoke()
            val res = callOpenAiCompatibleLlm(settings, systemPrompt, snap, emptyList(), emptyList())
            // A null output, a null reply or a whitespace-only reply all count as no answer and
            // fall back to the local rewrite of the same core text.
            if (!res.output?.reply.isNullOrBlank()) {
                res.output?.reply!!
            } else {
                TeRadarAiEngine.applyPersonaTone(settings.aiPersona, coreText)
            }
        } else {
            TeRadarAiEngine.applyPersonaTone(settings.aiPersona, coreText)
        }
    }

        internal fun buildRichContextPrompt(
        command: String,
        s: InstrumentSnapshot,
        settings: AppSettings,
        chargerResults: List<RecommendedCharger>,
        aiRoutes: List<AiRouteCandidate>
    ): String = buildString {
        // Telemetry section
        appendLine("[현재 테슬라 실시간 상태]")
        // A missing battery level is printed as -1, and the gear is printed by its enum name.
        appendLine("- 속도: ${s.speedKmh}km/h, 기어: ${s.gear.name}, 배터리: ${s.batteryPercent ?: -1}%, 만충 주행거리: ${settings.fullChargeRangeKm}km")
        // Temperature falls back from outside to weather to 15.0; for example, outside null and
        // weather 3.5 gives "3.5℃".
        appendLine("- 외부 기온: ${s.outsideTempC ?: s.weatherTempC ?: 15.0}℃, 날씨: ${s.weatherLabel ?: "알수없음"}")
        appendLine("- 설정: 도착 최소 배터리 ${settings.minArrivalBatteryPct}%, 선호 충전방식 ${settings.preferredChargerTypes.joinToString(",") { it.name }}, 주차선호 ${settings.chargerParkingPref.label}(최소회차 ${settings.chargerMinGraceMinutes}분, 최대우회 ${settings.chargerMaxDetourKm}km), 카메라거리 ${settings.cameraAlertDistanceM}m")
        // The destination line is added only for a non-blank destination, and a missing distance
        // or time prints as 0.
        if (!s.routeDestination.isNullOrBlank()) {
            appendLine("- 현재 목적지: ${s.routeDestination} (남은거리 ${s.routeDistanceKm ?: 0.0}km, 남은시간 ${s.routeMinutesToArrival ?: 0}분)")
        }

        // Available route candidates
        if (aiRoutes.isNotEmpty()) {
            appendLine("[NAS AI 멀티팩터 후보 경로 분석 결과]")
            aiRoutes.forEach { route ->
                val chargerStr = route.recommendedCharger?.let { charger ->
                    " / 추천경유충전소: ${charger.name}(${charger.typeBadge}, ${charger.availabilityLabel}, 위치:${charger.floorLocation.ifBlank { "-" }}, 주차:${charger.parkingSummary}, 예상충전:${charger.estChargeMin}분, 우회:${charger.detourKm}km, ${charger.lat},${charger.lon})"
                } ?: ""
                // Route numbers come from route.index as given, while chargers below are numbered
                // from 1 by list position.
                appendLine("- 후보${route.index} [${route.label}]: ${route.distanceKm}km, ${route.durationMin}분, 돌발 ${route.incidentCount}건, 카메라 ${route.cameraCount}대, 도착예상배터리 ${route.estArrivalBatteryPct}%$chargerStr")
            }
        }

        // Available recommended charger list
        if (chargerResults.isNotEmpty()) {
            appendLine("[선호 충전방식 · 주차조건 후보 충전소 목록]")
            chargerResults.forEachIndexed { idx, charger ->
                val reasonStr = if (charger.fallbackReason.isNotBlank()) " [차선책사유: ${charger.fallbackReason}]" else ""
                appendLine("- 후보${idx + 1}: ${charger.name} (${charger.typeBadge}, ${charger.availabilityLabel}, 층수:${charger.floorLocation.ifBlank { "-" }}, 주차:${charger.parkingSummary}, 예상충전:${charger.estChargeMin}분, 내위치거리 ${charger.distanceFromStartKm}km, 경로우회 ${charger.detourKm}km, 좌표 ${charger.lat},${charger.lon})$reasonStr")
            }
        }

        // Command section
        appendLine("[운전자 질문/명령]")
        // append rather than appendLine, so the prompt ends with the command and no trailing
        // newline.
        append(command)
    }

    // Active URL first, then the configured NAS URL, then the default host; trailing slashes removed.
    internal fun activeNasBaseUrl(): String {
        val s = settingsRepo.settings.value
        val activeBaseUrl = s.activeBaseUrl ?: s.nasBaseUrl.ifBlank { "https://nas.example" }
        return activeBaseUrl.trimEnd('/')
    }

    /**
     * Returns the two coordinates and a text value as the backend's geocode answer gives them, or
     * null when it finds no place.
     */
    private suspend fun geocodePlace(query: String): Triple<Double, Double, String>? =
        withContext(Dispatchers.IO) {
            try {
                val url = "${activeNasBaseUrl()}/api/v1/nav/geocode?q=${URLEncoder.encode(query, "UTF-8")}"
                val body = http.newCall(okhttp3.Request.Builder().url(url).build()).execute().use { it.body?.string().orEmpty() }
                TeRadarAiEngine.parseGeocodeResponse(body, query)
            } catch (e: IOException) {
                null
            }
        }

            /*
     * Turns text into speech, but only when the app settings allow this phone to speak. It also turns
     * a charger JSON object into a RecommendedCharger. Both helpers read only their arguments and the
     * injected sound player, so the class holds no state between calls.
     */
    /** LLM 호출 결과 — output 이 null 이면 실패 */
    data class LlmCallResult(
        val output: TeRadarAiEngine.ParsedAiOutput?,
        val errorReason: String? = null,
        val usedModel: String? = null
    )

    /**
     * Each guard returns silently. Nothing is spoken when sound is off, the text is blank, this
     * phone is the cluster display, or the mode is beep-only. A main sender whose dual-audio
     * target is the cluster phone also stays silent. Only the first 220 characters are spoken.
     */
    private fun speakIfEnabled(text: String, settings: AppSettings, bypassPersona: Boolean = false) {
        if (!settings.soundEnabled || text.isBlank()) return
        if (settings.phoneRole == PhoneRole.CLUSTER_DISPLAY) return
        if (settings.alertAudioMode == AlertAudioMode.BEEP_ONLY) return
        if (settings.phoneRole == PhoneRole.MAIN_SENDER && settings.dualAudioTarget == DualAudioTarget.CLUSTER_PHONE) return
        soundPlayer.speakText(text.take(220), "rest_area", settings.voiceGender.prefix, bypassPersona)
    }

    /**
     * Returns null when the object is null or either coordinate is missing. NaN is used as the
     * default because it cannot be mistaken for a real coordinate, while 0.0 could be.
     */
    internal fun parseChargerJson(o: JSONObject?): RecommendedCharger? {
        if (o == null) return null
        val lat = o.optDouble("lat", Double.NaN)
        val lon = o.optDouble("lon", Double.NaN)
        if (lat.isNaN() || lon.isNaN()) return null
        // A missing array gives an empty list, so callers never receive null.
        val matchedTypes = o.optJSONArray("matchedTypes")?.let { a ->
            (0 until a.length()).map { a.optString(it) }
        } ?: emptyList()
        return RecommendedCharger(
            statId = o.optString("statId", ""),
            name = o.optString("name", "급속충전소"),
            lat = lat,
            lon = lon,
            addr = o.optString("addr", ""),
            maxOutputKw = o.optInt("maxOutputKw", 50),
            availableCount = o.optInt("availableCount", 0),
            totalCount = o.optInt("totalCount", 1),
            matchedTypes = matchedTypes,
            distanceFromStartKm = o.optDouble("distanceFromStartKm", 0.0),
            detourKm = o.optDouble("detourKm", 0.0),
            isStaticSupercharger = o.optBoolean("isStaticSupercharger", false),
            // scVersionRaw 가 비어 있으면 scVersion 사용
            scVersion = o.optString("scVersionRaw", "").ifBlank { o.optString("scVersion", "") },
            // 층수 위치 + 주차요금 정보
            floorLocation = o.optString("floorLocation", ""),
            isFreeParking = o.optBoolean("isFreeParking", false),
            graceMinutes = o.optInt("graceMinutes", -1),
            feePerMinKrw = o.optInt("feePerMinKrw", -1),
            parkingSummary = o.optString("parkingSummary", ""),
            estChargeMin = o.optInt("estChargeMin", 15),
            naverPlaceUrl = o.optString("naverPlaceUrl", ""),
            kakaoPlaceUrl = o.optString("kakaoPlaceUrl", ""),
            fallbackReason = o.optString("fallbackReason", "")
        )
    }
}
