/*
 * Asks the NAS server for several AI-ranked route candidates between two points and turns the JSON
 * reply into AiRouteCandidate objects. The trip, battery and charger preferences all go out as
 * query parameters, and each candidate's nested recommended charger goes through parseChargerJson.
 * A non-success status, a missing candidates array or any thrown error gives an empty list, so
 * callers never see an exception.
 */
package kr.velvabex.cluster.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.velvabex.cluster.core.settings.ChargerParkingPref
import kr.velvabex.cluster.core.settings.ChargerType

/**
 * AI 멀티경로 추천. NAS `/api/v1/nav/ai-route-candidates` 호출.
 * 후보별 충전소 + 사고 정보. 실패 시 빈 목록.
 */
internal suspend fun TeRadarAiCopilot.fetchAiRouteCandidates(
    preferred: Set<ChargerType>,
    startLat: Double,
    startLon: Double,
    endLat: Double,
    endLon: Double,
    batteryPct: Int,
    fullRangeKm: Int,
    minArrivalPct: Int,
    tempC: Double,
    parkingPref: ChargerParkingPref,
    minGraceMinutes: Int,
    maxDetourKm: Int,
): List<AiRouteCandidate> = withContext(Dispatchers.IO) {
    try {
        // An empty preference set joins to an empty string, so the request falls back to
        // SUPERCHARGER,DC_COMBO; a set of just DC_COMBO sends only DC_COMBO.
        val types = preferred.joinToString(",") { it.name }.ifBlank { "SUPERCHARGER,DC_COMBO" }
        val url = "${activeNasBaseUrl()}/api/v1/nav/ai-route-candidates" +
            "?startLat=$startLat&startLon=$startLon&endLat=$endLat&endLon=$endLon" +
            "&batteryPct=$batteryPct&fullRangeKm=$fullRangeKm&minArrivalPct=$minArrivalPct" +
            "&tempC=$tempC&types=$types" +
            "&parkingPref=${parkingPref.name}&minGraceMinutes=$minGraceMinutes&maxDetourKm=$maxDetourKm"
        // The call below blocks, which is why the whole body runs on the IO dispatcher.
        val req = okhttp3.Request.Builder().url(url).build()
        // use closes the response on every path, including the early empty-list returns.
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext emptyList()
            val body = resp.body?.string().orEmpty()
            val arr = org.json.JSONObject(body).optJSONArray("candidates") ?: return@withContext emptyList()
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Missing fields get defaults, so a third element without index or label becomes
                // index 3 with label "경로 3"; entries that are not JSON objects are skipped.
                AiRouteCandidate(
                    index = o.optInt("index", i + 1),
                    label = o.optString("label", "경로 ${i + 1}"),
                    distanceKm = o.optDouble("distanceKm", 0.0),
                    durationMin = o.optInt("durationMin", 0),
                    incidentCount = o.optInt("incidentCount", 0),
                    incidents = o.optJSONArray("incidents")?.let { ja ->
                        (0 until ja.length()).map { ja.optString(it) }
                    } ?: emptyList(),
                    cameraCount = o.optInt("cameraCount", 0),
                    sectionCount = o.optInt("sectionCount", 0),
                    estArrivalBatteryPct = o.optInt("estArrivalBatteryPct", 0),
                    needsCharge = o.optBoolean("needsCharge", false),
                    recommendedCharger = parseChargerJson(o.optJSONObject("recommendedCharger")),
                    score = o.optInt("score", 0),
                )
            }
        }
    } catch (e: Throwable) { emptyList() }
}
