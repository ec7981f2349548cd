/*
 * Turns text into speech, but only when the app settings allow this phone to speak. It also turns
 * a charger JSON object into a RecommendedCharger. Both helpers read only their arguments and the
 * injected sound player, so the class holds no state between calls.
 */
package kr.velvabex.cluster.ai

import kr.velvabex.cluster.alert.AlertSoundPlayer
import kr.velvabex.cluster.core.settings.AlertAudioMode
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.DualAudioTarget
import kr.velvabex.cluster.core.settings.PhoneRole
import org.json.JSONObject

class TeRadarAiCopilot(
    private val soundPlayer: AlertSoundPlayer
) {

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
    private fun parseChargerJson(o: JSONObject?): RecommendedCharger? {
        if (o == null) return null
        val lat = o.optDouble("lat", Double.NaN)
        val lon = o.optDouble("lon", Double.NaN)
        if (lat.isNaN() || lon.isNaN()) return null
        // A missing array gives an empty list, so callers never receive null.
        val matchedTypes = o.optJSONArray("matchedTypes")?.let { a ->
            (0 until a.length()).map { a.optString(it) }
        } ?: emptyList()
        return RecommendedCharger(
            stationId = o.optString("statId", ""),
            stationName = o.optString("name", "급속충전소"),
            lat = lat,
            lon = lon,
            addr = o.optString("addr", ""),
            maxOutputKw = o.optInt("maxOutputKw", 50),
            available = o.optInt("availableCount", 0),
            total = o.optInt("totalCount", 1),
            matchedTypes = matchedTypes,
            distanceFromStartKm = o.optDouble("distanceFromStartKm", 0.0),
            detourKm = o.optDouble("detourKm", 0.0),
            isStaticSupercharger = o.optBoolean("isStaticSupercharger", false),
            // scVersionRaw 가 비어 있으면 scVersion 사용
            scVersion = o.optString("scVersionRaw", "").ifBlank { o.optString("scVersion", "") },
            // 층수 위치 + 주차요금 정보
            floorLocation = o.optString("floorLocation", ""),
            isFreeParking = o.optBoolean("isFreeParking", false),
            parkingGraceMinutes = o.optInt("graceMinutes", -1),
            parkingFeePerMinKrw = o.optInt("feePerMinKrw", -1),
            parkingSummary = o.optString("parkingSummary", ""),
            estChargeMin = o.optInt("estChargeMin", 15),
            naverPlaceUrl = o.optString("naverPlaceUrl", ""),
            kakaoPlaceUrl = o.optString("kakaoPlaceUrl", ""),
            fallbackReason = o.optString("fallbackReason", "")
        )
    }
}
