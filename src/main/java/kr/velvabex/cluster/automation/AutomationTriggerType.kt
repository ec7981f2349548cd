/*
 * Lists the kinds of firing condition, each with a wire code for JSON, a Korean display label and
 * the side that evaluates it. Time and date triggers run on the server, and all trip, place,
 * destination, battery and closure triggers run in the app.
 */
package kr.velvabex.cluster.automation

/** 발동 조건 유형 — 와이어는 영문, 사용자 노출은 한국어. */
enum class AutomationTriggerType(
    val wire: String,
    val label: String,
    val runner: AutomationRunner,
) {
    TIME("time", "특정 시각 · 요일", AutomationRunner.SERVER),
    DATE("date", "특정 날짜", AutomationRunner.SERVER),
    TRIP_START("trip_start", "주행 시작 시", AutomationRunner.LOCAL),
    TRIP_END("trip_end", "주행 종료 · 정차 시", AutomationRunner.LOCAL),
    PLACE_ARRIVE("place_arrive", "장소 도착 시", AutomationRunner.LOCAL),
    PLACE_LEAVE("place_leave", "장소 출발 시", AutomationRunner.LOCAL),
    DEST_SET("dest_set", "목적지 설정 시", AutomationRunner.LOCAL),
    DEST_ARRIVE("dest_arrive", "목적지 도착 시", AutomationRunner.LOCAL),
    DEST_REMAINING_KM("dest_remaining_km", "목적지 N km 전", AutomationRunner.LOCAL),
    BATTERY_BELOW("battery_below", "배터리 N% 이하", AutomationRunner.LOCAL),
    CLOSURE_OPEN_MIN("closure_open_min", "미탑승 시 문·창문 N분 열림", AutomationRunner.LOCAL),
    ;

    companion object {
        /**
         * Matching is case-insensitive; null or unknown codes fall back to TIME.
         */
        fun fromWire(raw: String?): AutomationTriggerType =
            entries.firstOrNull { it.wire.equals(raw, ignoreCase = true) } ?: TIME
    }
}
