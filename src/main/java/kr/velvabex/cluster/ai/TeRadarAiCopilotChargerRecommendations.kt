/*
 * Asks the NAS server for EV charger recommendations around a start point, filtered by reach,
 * charger type, parking and detour preferences, and parses the items array with parseChargerJson.
 * Like the route candidate call, it blocks on the IO dispatcher and turns every failure into an
 * empty list.
 */
package kr.velvabex.cluster.ai

import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.velvabex.cluster.core.settings.ChargerParkingPref
import kr.velvabex.cluster.core.settings.ChargerType

/**
 * 충전소 추천 (NAS `/api/v1/ev-chargers/recommend`).
 * 목적지가 주어지면 endLat/endLon 을 함께 보낸다. 실패 시 빈 목록.
 */
internal suspend fun TeRadarAiCopilot.fetchRecommendedChargers(
    preferred: Set<ChargerType>,
    startLat: Double, startLon: Double,
    maxReachKm: Double,
    parkingPref: ChargerParkingPref,
    minGraceMinutes: Int,
    maxDetourKm: Int,
    neededBatteryPct: Int,
    limit: Int,
    endLat: Double?,
    endLon: Double?,
): List<RecommendedCharger> = withContext(Dispatchers.IO) {
    try {
        val types = preferred.joinToString(",") { it.name }.ifBlank { "SUPERCHARGER,DC_COMBO" }
        // maxReachKm is rounded to a whole number, so 123.6 becomes 124; a NaN reach throws and
        // ends as an empty list.
        val sb = StringBuilder(
            "${activeNasBaseUrl()}/api/v1/ev-chargers/recommend?startLat=$startLat&startLon=$startLon" +
            "&maxReachKm=${maxReachKm.roundToInt()}&types=$types" +
            "&parkingPref=${parkingPref.name}&minGraceMinutes=$minGraceMinutes&maxDetourKm=$maxDetourKm"
        )
        sb.append("&neededBatteryPct=$neededBatteryPct")
        sb.append("&limit=$limit")
        // The destination is sent only when both coordinates are present; if just one is given,
        // neither is sent.
        if (endLat != null && endLon != null) sb.append("&endLat=$endLat&endLon=$endLon")
        val req = okhttp3.Request.Builder().url(sb.toString()).build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return@withContext emptyList()
            val body = resp.body?.string().orEmpty()
            // With no items array the result is empty; items that parseChargerJson maps to null
            // are dropped.
            val arr = org.json.JSONObject(body).optJSONArray("items") ?: return@withContext emptyList()
            (0 until arr.length()).mapNotNull { parseChargerJson(arr.optJSONObject(it)) }
        }
    } catch (e: Throwable) { emptyList() }
}
