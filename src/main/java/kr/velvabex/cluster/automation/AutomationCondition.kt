/*
 * Describes one automation condition, converts it to and from JSON, and builds a short Korean
 * label in summary. fromJson filters and defaults its input, so a parsed condition always has a
 * non-blank type and only days from 1 to 7. toJson writes back only the fields that are set.
 */
package kr.velvabex.cluster.automation

import org.json.JSONArray
import org.json.JSONObject

/**
 * 자동화 조건.
 */
data class AutomationCondition(
    val type: String,
    val value: Int? = null,
    val placeType: String = "",
    val days: List<Int> = emptyList(),
    val startHour: Int? = null,
    val endHour: Int? = null,
) {
    companion object {
        fun fromJson(o: JSONObject): AutomationCondition? {
            val t = o.optString("type").trim()
            if (t.isBlank()) return null
            // Non-numeric entries and entries outside 1..7 are dropped, while order and duplicates
            // are kept: [0, 3, 9, "x", 3] yields [3, 3].
            val daysArr = o.optJSONArray("days")
            val days = buildList {
                if (daysArr != null) {
                    for (i in 0 until daysArr.length()) {
                        val d = daysArr.optInt(i, -1)
                        if (d in 1..7) add(d)
                    }
                }
            }
            return AutomationCondition(
                type = t,
                value = if (o.has("value") && !o.isNull("value")) o.optInt("value") else null,
                placeType = o.optString("placeType", ""),
                days = days,
                startHour = if (o.has("startHour") && !o.isNull("startHour")) o.optInt("startHour") else null,
                endHour = if (o.has("endHour") && !o.isNull("endHour")) o.optInt("endHour") else null,
            )
        }
    }

    fun toJson(): JSONObject = JSONObject().apply {
        put("type", type)
        value?.let { put("value", it) }
        if (placeType.isNotBlank()) put("placeType", placeType)
        if (days.isNotEmpty()) put("days", JSONArray(days))
        startHour?.let { put("startHour", it) }
        endHour?.let { put("endHour", it) }
    }

    /**
     * Missing numbers fall back to per-type defaults, so a time_window with both hours null reads
     * "21시~6시". Unknown types show the raw type.
     */
    fun summary(): String = when (type) {
        "days_of_week" -> formatDaysKo(days)
        "place_not" -> "${placeLabel(placeType)} 제외"
        "place_is" -> "${placeLabel(placeType)}일 때"
        "battery_below" -> "배터리 ${value ?: 30}% 이하"
        "battery_above" -> "배터리 ${value ?: 30}% 이상"
        "temp_below" -> "외기 ${value ?: 3}℃ 이하"
        "temp_above" -> "외기 ${value ?: 28}℃ 이상"
        "precip_any" -> "비·눈 올 때"
        "time_window" -> "${startHour ?: 21}시~${endHour ?: 6}시"
        else -> type
    }
}
