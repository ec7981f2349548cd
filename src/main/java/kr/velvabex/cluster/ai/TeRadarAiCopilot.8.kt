/*
 * Turns the car's live instrument state and the app settings into requests for a language model,
 * charger search, route candidates and geocoding. Each request is moved onto the IO dispatcher and
 * handed to a top-level lookup function that receives this instance. The settings repository and
 * the snapshot supplier are the shared state: calls read the current settings value or take a
 * fresh snapshot rather than caching either. The prompt builder turns telemetry, route and charger
 * lists into sectioned Korean text that ends with the driver's command.
 */
package kr.velvabex.cluster.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.AiProviderMode
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.ChargerParkingPref
import kr.velvabex.cluster.core.settings.ChargerType
import kr.velvabex.cluster.core.settings.SettingsRepository

/**
 * snapshotProvider is invoked on each use, so every prompt reflects the state at call time.
 */
class TeRadarAiCopilot(
    internal val settingsRepo: SettingsRepository,
    private val snapshotProvider: () -> InstrumentSnapshot
) {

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
            val res = callOpenAiCompatibleLlm(systemPrompt, snap, settings, emptyList(), emptyList())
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

    /**
     * withContext(Dispatchers.IO) keeps the network call off the caller's thread, and the call
     * suspends until llmCallLookup returns.
     */
    private suspend fun callOpenAiCompatibleLlm(
        command: String,
        snapshot: InstrumentSnapshot,
        settings: AppSettings,
        chargerResults: List<RecommendedCharger>,
        aiRoutes: List<AiRouteCandidate>
    ): LlmCallResult = withContext(Dispatchers.IO) {
        llmCallLookup(
            settings,
            this@TeRadarAiCopilot,
            command,
            snapshot,
            chargerResults,
            aiRoutes
        )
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
     * Returns the two coordinates and a text value exactly as geocodeLookup produces them.
     */
    private suspend fun geocodePlace(query: String): Triple<Double, Double, String> =
        withContext(Dispatchers.IO) {
            geocodeLookup(query, this@TeRadarAiCopilot)
        }

    /**
     * The end coordinates may be null and are passed on unchanged. Unless the caller overrides
     * them, the search uses FREE_OR_GRACE parking, a 20-minute grace period, a 5 km detour and 18%
     * arrival battery, and maxResults must always be given.
     */
    private suspend fun fetchRecommendedChargers(
        startLat: Double,
        startLon: Double,
        endLat: Double?,
        endLon: Double?,
        maxReachKm: Double,
        preferred: Set<ChargerType>,
        parkingPref: ChargerParkingPref = ChargerParkingPref.FREE_OR_GRACE,
        minGraceMinutes: Int = 20,
        maxDetourKm: Int = 5,
        minArrivalBatteryPct: Int = 18,
        maxResults: Int
    ): List<RecommendedCharger> = withContext(Dispatchers.IO) {
        fetchChargersLookup(
            preferred,
            this@TeRadarAiCopilot,
            startLat,
            startLon,
            maxReachKm,
            parkingPref,
            minGraceMinutes,
            maxDetourKm,
            minArrivalBatteryPct,
            maxResults,
            endLat,
            endLon
        )
    }

    /**
     * Unlike the charger search, this needs both end coordinates and takes the arrival percentage
     * with no default, together with battery, full range and temperature for the arrival estimate.
     */
    private suspend fun fetchAiRouteCandidates(
        startLat: Double,
        startLon: Double,
        endLat: Double,
        endLon: Double,
        batteryPct: Int,
        fullRangeKm: Int,
        minArrivalPct: Int,
        tempC: Double,
        preferred: Set<ChargerType>,
        parkingPref: ChargerParkingPref = ChargerParkingPref.FREE_OR_GRACE,
        minGraceMinutes: Int = 20,
        maxDetourKm: Int = 5
    ): List<AiRouteCandidate> = withContext(Dispatchers.IO) {
        fetchRouteCandidatesLookup(
            preferred,
            this@TeRadarAiCopilot,
            startLat,
            startLon,
            endLat,
            endLon,
            batteryPct,
            fullRangeKm,
            minArrivalPct,
            tempC,
            parkingPref,
            minGraceMinutes,
            maxDetourKm
        )
    }
}
