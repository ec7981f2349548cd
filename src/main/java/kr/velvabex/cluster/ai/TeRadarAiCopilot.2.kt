/*
 * Watches the active route on each driving tick and, when the battery is predicted to arrive below
 * the configured minimum, raises a single charger-stop suggestion card with a spoken prompt. The
 * tick path runs synchronously: it reads settings, clears stale alerts, estimates arrival charge
 * and applies dedupe and cooldown. The charger search, the optional language-model choice and the
 * UI update then run in a coroutine on the injected scope. Both paths write the shared
 * MutableStateFlow by reading its value and writing a copy.
 */
package kr.velvabex.cluster.ai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.core.settings.SettingsRepository

/**
 * The two volatile fields hold the dedupe state across ticks and are reset only when the
 * destination becomes invalid.
 */
class TeRadarAiCopilot(
    private val scope: CoroutineScope,
    private val settingsRepo: SettingsRepository,
    /** 현재 GPS 좌표를 반환합니다 (없으면 null). */
    private val currentCoordsProvider: () -> Pair<Double, Double>?,
    /** 목적지 좌표를 반환합니다 (없으면 null). */
    private val destCoordsProvider: () -> Pair<Double, Double>?,
    private val _uiState: MutableStateFlow<CopilotUiState>,
) {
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
                _uiState.value = _uiState.value.copy(lowArrivalAlertCharger = null, estArrivalPct = null)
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
                _uiState.value = _uiState.value.copy(lowArrivalAlertCharger = null, estArrivalPct = null)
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
                cur.first,
                cur.second,
                dest?.first,
                dest?.second,
                currentRangeKm,
                settings.preferredChargerTypes,
                settings.chargerParkingPref,
                settings.chargerMinGraceMinutes,
                settings.chargerMaxDetourKm,
                neededPct,
                5,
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
                answer = insight,
                navTarget = NavActionTarget(
                    best.name,
                    best.lat,
                    best.lon,
                    best.richSubtitle,
                    best.naverPlaceUrl,
                    best.kakaoPlaceUrl,
                ),
                aiAutoEngineLabel = engineLabel,
                lowArrivalAlertCharger = best,
                estArrivalPct = estArrival,
                isAutoAlert = true,
            )
            // Speech starts only after the state is published, and it bypasses the persona
            // setting.
            speakIfEnabled(insight, settings, bypassPersona = true)
        }
    }

    /** 목적지 좌표가 있는지 여부 */
    fun hasDestination(): Boolean = destCoordsProvider.invoke() != null

    /** 목적지 가는 길의 최적 충전소 추천을 코파일럿에 질의합니다. */
    fun recommendChargersOnRoute() {
        // Delegates to askCopilot with a fixed query; unlike the tick path, it applies no cooldown
        // or dedupe.
        askCopilot("목적지 가는 길 최적 충전소")
    }
}
