/*
 * Defines an automation rule record that round-trips through JSON and renders a one-line Korean
 * summary. toJson writes every field plus the runner derived from the trigger type, and leaves out
 * optional values that are null or blank. fromJson in the companion reads the fields back with
 * defaults, clamping and fallbacks, and never reads the stored runner. summary builds a phrase for
 * the trigger type, then adds the conditions and actions using their own summary methods.
 */
package kr.velvabex.cluster.automation

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 자동화 규칙.
 */
data class AutomationRule(
    val id: String,
    val rev: Int = 1,
    val name: String,
    val enabled: Boolean = true,
    val templateId: String? = null,
    val trigger: AutomationTrigger = AutomationTrigger(),
    val conditions: List<AutomationCondition> = emptyList(),
    val actions: List<AutomationAction> = emptyList(),
    val weatherPlaceId: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val vin: String = "",
    val cooldownMin: Int = 60,
    val onDataError: String = "skip",
    val updatedAt: String = "",
) {
    /** 트리거 타입에서 파생된 실행 주체. */
    val runner: AutomationRunner get() = trigger.type.runner

    /** 공유 규칙 적용 여부 — templateId가 'shared_'로 시작. */
    val isSharedApplied: Boolean get() = templateId?.startsWith(SHARED_TEMPLATE_PREFIX) == true

    /**
     * runner is written for readers of the JSON only; fromJson rebuilds it from the trigger type.
     * Nested trigger, conditions and actions use their own toJson.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("rev", rev)
        put("name", name)
        put("enabled", enabled)
        put("runner", runner.wire)
        // A blank templateId is dropped, and fromJson turns a missing key back into null.
        if (!templateId.isNullOrBlank()) put("templateId", templateId)
        put("trigger", trigger.toJson())
        put("conditions", JSONArray().also { arr -> conditions.forEach { arr.put(it.toJson()) } })
        put("actions", JSONArray().also { arr -> actions.forEach { arr.put(it.toJson()) } })
        if (!weatherPlaceId.isNullOrBlank()) put("weatherPlaceId", weatherPlaceId)
        if (lat != null) put("lat", lat)
        if (lon != null) put("lon", lon)
        put("vin", vin)
        put("cooldownMin", cooldownMin)
        put("onDataError", onDataError)
        if (updatedAt.isNotBlank()) put("updatedAt", updatedAt)
    }

    /** 한 줄 요약 문구. */
    fun summary(): String {
        // This when has no else branch, so every trigger type needs its own branch here.
        val trig = when (trigger.type) {
            AutomationTriggerType.TIME -> {
                val skipTag = if (trigger.skipHoliday) "(공휴일 제외)" else ""
                val days = formatDaysKo(trigger.daysOfWeek)
                "$days$skipTag ${String.format(Locale.US, "%02d:%02d", trigger.hourKst, trigger.minuteKst)}"
            }
            AutomationTriggerType.DATE -> {
                val repeat = if (trigger.repeatYearly) "매년 " else ""
                // Both a null and a blank dateIso show the "unset date" text.
                val date = trigger.dateIso?.ifBlank { "날짜 미지정" } ?: "날짜 미지정"
                "$repeat$date ${String.format(Locale.US, "%02d:%02d", trigger.hourKst, trigger.minuteKst)}"
            }
            AutomationTriggerType.TRIP_START -> "주행 시작 시"
            AutomationTriggerType.TRIP_END -> {
                // When placeName is blank, placeLabel of the place type is shown instead.
                val place = trigger.placeName.ifBlank { placeLabel(trigger.placeType) }
                // Only placeType "ANY" with a blank placeId gives the generic stop phrase. Any
                // other combination names the place.
                if (trigger.placeType == "ANY" && trigger.placeId.isBlank()) "주행 종료 · 정차 시" else "$place 정차 시"
            }
            AutomationTriggerType.PLACE_ARRIVE -> {
                val place = trigger.placeName.ifBlank { placeLabel(trigger.placeType) }
                "$place 도착 시"
            }
            AutomationTriggerType.PLACE_LEAVE -> {
                val place = trigger.placeName.ifBlank { placeLabel(trigger.placeType) }
                "$place 출발 시"
            }
            AutomationTriggerType.DEST_SET -> "목적지 설정 시"
            AutomationTriggerType.DEST_ARRIVE -> {
                val place = trigger.placeName.ifBlank { placeLabel(trigger.placeType) }
                // This uses the same ANY-with-blank-placeId test as TRIP_END to choose the generic
                // arrival phrase.
                if (trigger.placeType == "ANY" && trigger.placeId.isBlank()) "목적지 도착 시" else "$place 도착 시"
            }
            AutomationTriggerType.DEST_REMAINING_KM -> "목적지 ${trigger.remainingKm}km 전"
            AutomationTriggerType.BATTERY_BELOW -> "배터리 ${trigger.batteryPct}% 이하"
            AutomationTriggerType.CLOSURE_OPEN_MIN -> "미탑승 시 문·창문 ${trigger.openMinutes}분 열림"
        }
        // Conditions are joined with " & " after a " · " separator. With no conditions, that whole
        // part is left out.
        val cond = if (conditions.isEmpty()) "" else " · ${conditions.joinToString(" & ") { it.summary() }}"
        // An empty action list shows the "no action" text instead of an empty string.
        val action = actions.joinToString("+") { it.summary() }.ifBlank { "동작 없음" }
        // For example, a TIME trigger with one condition and two actions becomes "trigger · cond →
        // a1+a2".
        return "$trig$cond → $action"
    }

    companion object {
        /** 적용된 공유 규칙 templateId 접두사. */
        const val SHARED_TEMPLATE_PREFIX = "shared_"

        /**
         * Read with the opt getters, so missing keys fall back to defaults. A missing enabled key
         * reads as false, which differs from the constructor default of true. A blank id becomes
         * "rule_" plus the current epoch millis. rev below 1 is raised to 1. Array entries that
         * are not objects are skipped.
         */
        fun fromJson(o: JSONObject): AutomationRule = AutomationRule(
            id = o.optString("id").ifBlank { "rule_${System.currentTimeMillis()}" },
            rev = o.optInt("rev", 1).coerceAtLeast(1),
            name = o.optString("name", "자동화").ifBlank { "자동화" },
            enabled = o.optBoolean("enabled", false),
            templateId = o.optString("templateId").takeIf { it.isNotBlank() },
            trigger = AutomationTrigger.fromJson(o.optJSONObject("trigger")),
            conditions = o.optJSONArray("conditions")?.let { arr ->
                (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { AutomationCondition.fromJson(it) } }
            } ?: emptyList(),
            actions = o.optJSONArray("actions")?.let { arr ->
                (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { AutomationAction.fromJson(it) } }
            } ?: emptyList(),
            weatherPlaceId = o.optString("weatherPlaceId").takeIf { it.isNotBlank() },
            lat = if (o.has("lat") && !o.isNull("lat")) o.optDouble("lat").takeIf { !it.isNaN() } else null,
            lon = if (o.has("lon") && !o.isNull("lon")) o.optDouble("lon").takeIf { !it.isNaN() } else null,
            vin = o.optString("vin", ""),
            cooldownMin = o.optInt("cooldownMin", 60).coerceIn(0, 1440),
            onDataError = o.optString("onDataError", "skip"),
            updatedAt = o.optString("updatedAt", ""),
        )
    }
}
