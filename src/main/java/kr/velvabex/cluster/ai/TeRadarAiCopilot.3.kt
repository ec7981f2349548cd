/*
 * Picks one charger for the ESP32 display by trying sources in a fixed order: an alert charger
 * already in the UI state, a cached AI pick, a fresh AI run that it waits for, and finally the
 * route-based list. Each cached pick is checked by TeRadarAiEngine against a key built from the
 * destination and the current settings, and against the present position. The shared uiState
 * StateFlow is read again at each stage, because an AI run updates it while this suspend function
 * waits.
 */
package kr.velvabex.cluster.ai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.AiProviderMode
import kr.velvabex.cluster.core.settings.SettingsRepository

class TeRadarAiCopilot private constructor(
    private val scope: CoroutineScope,
    private val settingsRepo: SettingsRepository,
    private val snapshotProvider: () -> InstrumentSnapshot,
    // 현재 GPS 좌표 (위도, 경도)
    private val currentCoordsProvider: () -> Pair<Double, Double>?,
    // 목적지 좌표 (위도, 경도)
    private val destCoordsProvider: () -> Pair<Double, Double>?,
    val uiState: StateFlow<CopilotUiState>,
) {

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
            curNow.first,
            curNow.second,
            destCoords?.first,
            destCoords?.second,
            (settings.fullChargeRangeKm * (bat / 100.0)).coerceAtLeast(25.0),
            settings.preferredChargerTypes,
            settings.chargerParkingPref,
            settings.chargerMinGraceMinutes,
            settings.chargerMaxDetourKm,
            20,
            5,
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
}
