/*
 * Holds one automation action and converts it to and from JSON. fromJson and toJson mirror each
 * other, so a round trip keeps the type, the level and any non-blank strings. summary turns the
 * action into a short Korean label for display.
 */
package kr.velvabex.cluster.automation

import org.json.JSONObject

/** 자동화 실행 액션. */
data class AutomationAction(
    val type: String,
    val level: Int? = null,
    val text: String = "",
    val title: String = "",
    val body: String = "",
) {
    companion object {
        /**
         * Returns null when type is missing or blank after trimming. level stays null when its key
         * is absent or JSON null, and missing strings default to empty.
         */
        fun fromJson(o: JSONObject): AutomationAction? {
            val t = o.optString("type").trim()
            if (t.isBlank()) return null
            return AutomationAction(
                type = t,
                level = if (o.has("level") && !o.isNull("level")) o.optInt("level") else null,
                text = o.optString("text", ""),
                title = o.optString("title", ""),
                body = o.optString("body", ""),
            )
        }
    }

    /**
     * Null level and blank strings are left out, and fromJson reads them back as null or empty.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("type", type)
        level?.let { put("level", it) }
        if (text.isNotBlank()) put("text", text)
        if (title.isNotBlank()) put("title", title)
        if (body.isNotBlank()) put("body", body)
    }

    /**
     * Unknown types fall back to the raw type string. A null heater level shows as 2, so
     * SEAT_HEATER_DRIVER with no level reads "운전석 열선 2단".
     */
    fun summary(): String = when (type) {
        "CLIMATE_ON" -> "공조 켜기"
        "CLIMATE_OFF" -> "공조 끄기"
        "SEAT_HEATER_DRIVER" -> "운전석 열선 ${level ?: 2}단"
        "SEAT_HEATER_PASSENGER" -> "조수석 열선 ${level ?: 2}단"
        "STEERING_HEATER_ON" -> "핸들 열선"
        "DEFROST_ON" -> "성에 제거"
        "OPEN_OPTIMAL_CHARGER" -> "가는 길 최적 충전소 추천"
        "SUGGEST_SENTRY_NOTIFY" -> "센트리 켜기 제안 알림"
        "LOCAL_NOTIFY" -> if (title.isNotBlank()) "알림: $title" else "앱 알림"
        "SMARTHOME_SIGNAL" -> if (title.isNotBlank()) "스마트홈 신호: $title" else "스마트홈 루틴 신호 알림"
        "TTS_DEST_WEATHER" -> "목적지 날씨 음성 안내"
        "TTS_START_BRIEFING" -> "출발 날씨·배터리 브리핑"
        "TTS_TRIP_SUMMARY" -> "주행 요약 음성 안내"
        "TTS_CUSTOM" -> if (text.isNotBlank()) "음성: \"$text\"" else "맞춤 음성 안내"
        else -> type
    }
}
