/*
 * Holds a rule's firing condition and converts it to and from a JSON object. toJson writes every
 * field, leaving out placeId and placeName when blank. fromJson rebuilds a trigger while repairing
 * what it reads: invalid or missing days fall back to weekdays, numbers are clamped to fixed
 * ranges, and unspecified place types become HOME for place triggers. Because of that repair, a
 * round trip through JSON can change a trigger whose values were out of range.
 */
package kr.velvabex.cluster.automation

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * 발동 조건 — 시간 규칙(TIME)은 [hourKst]·[minuteKst], 날짜 규칙(DATE)은 [dateIso]를 사용한다.
 */
data class AutomationTrigger(
    val type: AutomationTriggerType = AutomationTriggerType.TIME,
    val hourKst: Int = 8,
    val minuteKst: Int = 0,
    /** 요일 목록(1~7). 읽을 때 비어 있으면 평일(1~5)로 채운다. */
    val daysOfWeek: List<Int> = listOf(1, 2, 3, 4, 5),
    val skipHoliday: Boolean = false,
    val dateIso: String = "",
    val repeatYearly: Boolean = false,
    val remainingKm: Int = 30,
    val batteryPct: Int = 20,
    val openMinutes: Int = 5,
    /**
     * 장소 기반 트리거(PLACE_*) 특정 장소. 기본 ANY —
     * PLACE_* 에서 ANY / OUTSIDE_SAVED 는 읽을 때 HOME 으로 바뀐다.
     */
    val placeType: String = "ANY",
    val placeId: String = "",
    val placeName: String = "",
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject =
        JSONObject().apply {
            put("type", type.wire)
            put("hourKst", hourKst)
            put("minuteKst", minuteKst)
            put("daysOfWeek", JSONArray(daysOfWeek))
            put("skipHoliday", skipHoliday)
            put("dateIso", dateIso)
            put("repeatYearly", repeatYearly)
            put("remainingKm", remainingKm)
            put("batteryPct", batteryPct)
            put("openMinutes", openMinutes)
            put("placeType", placeType)
            // Blank ids and names are omitted; fromJson reads a missing key back as an empty
            // string.
            if (placeId.isNotBlank()) put("placeId", placeId)
            if (placeName.isNotBlank()) put("placeName", placeName)
        }

    companion object {
        fun fromJson(o: JSONObject?): AutomationTrigger {
            if (o == null) return AutomationTrigger()
            val daysArr = o.optJSONArray("daysOfWeek")
            val days =
                if (daysArr != null) {
                    val list = mutableListOf<Int>()
                    for (i in 0 until daysArr.length()) {
                        // Non-integer entries become -1 and, like values outside 1..7, are
                        // dropped.
                        val day = daysArr.optInt(i, -1)
                        if (day in 1..7) list.add(day)
                    }
                    // Duplicates collapse and order is ascending, so [5, 1, 5, 9] becomes [1, 5],
                    // while [0, 9] becomes weekdays.
                    list.distinct().sorted().ifEmpty { listOf(1, 2, 3, 4, 5) }
                } else {
                    listOf(1, 2, 3, 4, 5)
                }
            // Unknown or missing type strings parse as TIME.
            val parsedType = AutomationTriggerType.fromWire(o.optString("type"))
            val rawPlaceType = o.optString("placeType", "ANY").ifBlank { "ANY" }
            // Only PLACE_ARRIVE and PLACE_LEAVE get rewritten, compared case-insensitively; for
            // example "outside_saved" on place_leave becomes HOME, while ANY on TIME stays ANY.
            val normalizedPlaceType =
                if ((parsedType == AutomationTriggerType.PLACE_ARRIVE || parsedType == AutomationTriggerType.PLACE_LEAVE) &&
                    (rawPlaceType.equals("ANY", ignoreCase = true) || rawPlaceType.equals("OUTSIDE_SAVED", ignoreCase = true))
                ) {
                    "HOME"
                } else {
                    rawPlaceType
                }
            return AutomationTrigger(
                type = parsedType,
                hourKst = o.optInt("hourKst", 8).coerceIn(0, 23),
                minuteKst = o.optInt("minuteKst", 0).coerceIn(0, 59),
                daysOfWeek = days,
                skipHoliday = o.optBoolean("skipHoliday", false),
                dateIso = o.optString("dateIso", ""),
                repeatYearly = o.optBoolean("repeatYearly", false),
                remainingKm = o.optInt("remainingKm", 30).coerceIn(1, 300),
                batteryPct = o.optInt("batteryPct", 20).coerceIn(5, 95),
                openMinutes = o.optInt("openMinutes", 5).coerceIn(1, 60),
                placeType = normalizedPlaceType,
                placeId = o.optString("placeId", ""),
                placeName = o.optString("placeName", ""),
            )
        }
    }
}
