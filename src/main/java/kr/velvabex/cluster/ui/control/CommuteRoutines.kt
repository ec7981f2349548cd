/*
 * Converts the backend's schedule status JSON into the two fixed commute routines, posts edited
 * routines back, and builds a one-line summary for display. parse matches schedules by id against
 * DEFAULTS, and save writes the same keys that parse reads. Seat heater levels are stored inside
 * the actions set as SEAT_HEATER_<seat>_<level> strings, which withSeat rewrites and seat reads
 * back.
 */
package kr.velvabex.cluster.ui.control

import java.util.Locale
import kr.velvabex.cluster.core.network.NasHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * 출근/퇴근 루틴 — 백엔드 스케줄 파싱·저장·요약.
 */
object CommuteRoutines {
    // 기본값(영속 전) — 출근 평일 08:10, 퇴근 평일 18:00, 외기 조건 없음 (시트히터는 0=끔부터 시작)
    val DEFAULTS = listOf(
        CommuteRoutine("commute_morning", "출근", false, 8, 10, listOf(1, 2, 3, 4, 5), setOf("CLIMATE_ON"), null),
        CommuteRoutine("commute_evening", "퇴근", false, 18, 0, listOf(1, 2, 3, 4, 5), setOf("CLIMATE_ON"), null),
    )

    /** actions 배열과 구 단일 action 둘 다 파싱. */
    fun parse(status: JSONObject): List<CommuteRoutine> {
        // If the status has no schedules array, the defaults are returned unchanged.
        val arr = status.optJSONArray("schedules") ?: return DEFAULTS
        val byId = buildMap {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                put(o.optString("id"), o)
            }
        }
        // The result always has the same order and count as DEFAULTS, and any routine whose id is
        // missing from the response keeps its default.
        return DEFAULTS.map { d ->
            val o = byId[d.id] ?: return@map d
            val actionsArr = o.optJSONArray("actions")
            val actions = if (actionsArr != null) {
                (0 until actionsArr.length()).map { actionsArr.optString(it) }.toSet()
            } else {
                // Older entries carry a single "action" string, and CLIMATE_ON is used when even
                // that key is absent.
                setOf(o.optString("action", "CLIMATE_ON"))
            }
            val daysArr = o.optJSONArray("daysOfWeek")
            val days = if (daysArr != null) {
                (0 until daysArr.length()).map { daysArr.optInt(it) }
            } else {
                d.days
            }
            // If the key is missing, enabled falls back to false, while hour and minute keep the
            // default values.
            d.copy(
                enabled = o.optBoolean("enabled", false),
                hour = o.optInt("hourKst", d.hour),
                minute = o.optInt("minuteKst", d.minute),
                days = days.ifEmpty { d.days },
                actions = actions.filter { it.isNotBlank() }.toSet().ifEmpty { d.actions },
                maxOutsideTempC = if (o.has("maxOutsideTempC") && !o.isNull("maxOutsideTempC")) o.optInt("maxOutsideTempC") else null,
            )
        }
    }

    /**
     * 두 루틴을 백엔드 POST /api/v1/tesla/schedules 로 일괄 저장.
     * vin: 각 스케줄에 실릴 차량 VIN. lat/lon은 둘 다 있을 때만 포함.
     */
    suspend fun save(
        http: NasHttpClient,
        routines: List<CommuteRoutine>,
        vin: String,
        lat: Double?,
        lon: Double?,
    ) {
        val array = JSONArray()
        routines.forEach { r ->
            val o = JSONObject()
            o.put("id", r.id)
            o.put("label", "${r.label} 루틴")
            o.put("enabled", r.enabled)
            o.put("vin", vin)
            o.put("daysOfWeek", JSONArray(r.days))
            o.put("hourKst", r.hour)
            o.put("minuteKst", r.minute)
            o.put("actions", JSONArray(r.actions.toList()))
            // JSONObject.NULL writes the key with a null value, which parse reads back as no
            // temperature condition.
            o.put("maxOutsideTempC", r.maxOutsideTempC ?: JSONObject.NULL)
            // A coordinate pair is sent only when both values are present, and a single coordinate
            // on its own is dropped.
            if (lat != null && lon != null) { o.put("lat", lat); o.put("lon", lon) }
            array.put(o)
        }
        val body = JSONObject().put("schedules", array).toString()
        http.postRaw("/api/v1/tesla/schedules", body)
    }

    // ── 헬퍼 ───────────────────────────────────────────────────
    /** 액션셋에서 이 시트의 레벨(0=끔·1~3) — 3단계부터 검사. */
    private fun seatLevel(actions: Set<String>, seat: String): Int =
        (3 downTo 1).firstOrNull { "SEAT_HEATER_${seat}_$it" in actions } ?: 0

    /** 읽을 수 있는 한 줄 요약 (예: "평일 08:10 · 공조+운전석 열선 3단 · 3℃ 이하일 때"). */
    fun summary(r: CommuteRoutine): String {
        // Sorting first means [5,1,2,3,4] still matches 평일, and any other set maps 1..7 to day
        // characters, so [1,3] gives 월수.
        val days = r.days.sorted().let { d ->
            when {
                d == listOf(1, 2, 3, 4, 5) -> "평일"
                d == listOf(6, 7) -> "주말"
                d == listOf(1, 2, 3, 4, 5, 6, 7) -> "매일"
                else -> d.joinToString("") { "월화수목금토일"[it - 1].toString() }
            }
        }
        // Parts are added in a fixed order and joined with "+", so an empty action set leaves this
        // part empty.
        val parts = buildList {
            if ("CLIMATE_ON" in r.actions) add("공조")
            if ("DEFROST_ON" in r.actions) add("성에 제거")
            if ("STEERING_HEATER_ON" in r.actions) add("핸들 열선")
            seatLevel(r.actions, "DRIVER").let { if (it > 0) add("운전석 열선 ${it}단") }
            seatLevel(r.actions, "PASSENGER").let { if (it > 0) add("조수석 열선 ${it}단") }
        }.joinToString("+")
        val cond = r.maxOutsideTempC?.let { " · ${it}℃ 이하일 때" } ?: ""
        // Locale.US keeps the digits ASCII, so hour 8 with minute 10 renders as "08:10".
        return "$days ${String.format(Locale.US, "%02d:%02d", r.hour, r.minute)} · $parts$cond"
    }

    /** actions에서 한 시트 레벨을 치환한 새 set (level 0이면 그 시트 항목 제거). */
    internal fun withSeat(actions: Set<String>, seat: String, level: Int): Set<String> {
        // Every level for this seat is removed before adding the new one, so at most one level per
        // seat remains: {CLIMATE_ON, SEAT_HEATER_DRIVER_1} with level 3 becomes {CLIMATE_ON,
        // SEAT_HEATER_DRIVER_3}.
        val cleaned = actions.filter { !it.startsWith("SEAT_HEATER_${seat}_") }.toSet()
        return if (level > 0) cleaned + "SEAT_HEATER_${seat}_$level" else cleaned
    }

    internal fun seat(actions: Set<String>, seat: String): Int = seatLevel(actions, seat)
}
