/*
 * Lists the fourteen point kinds. Each pairs a serialization string with a display label, and
 * `fromWire` turns that string back into its kind.
 */
package kr.velvabex.cluster.core.model

/**
 * POI 종류 14종.
 * - wire: 직렬화 값, label: 표시 이름.
 */
enum class PoiType(val wire: String, val label: String) {
    // 카메라 (isCamera)
    SPEED_CAMERA("speed_camera", "과속카메라"),
    SECTION_START("section_start", "구간단속 시작"),
    SECTION_END("section_end", "구간단속 종료"),
    REST_AREA("rest_area", "휴게소"),
    DROWSY_SHELTER("drowsy_shelter", "졸음쉼터"),
    SPEED_BUMP("speed_bump", "과속방지턱"),
    SCHOOL_ZONE("school_zone", "어린이보호구역"),
    EV_CHARGER("ev_charger", "급속충전소"),
    ACCIDENT_ZONE("accident_zone", "사고다발지역"),
    FREEZING_ZONE("freezing_zone", "결빙사고 다발"),
    SHARP_TURN("sharp_turn", "급회전 주의"),
    STEEP_SLOPE("steep_slope", "급경사 주의"),
    FOG_ZONE("fog_zone", "안개 주의"),
    FLOOD_ZONE("flood_zone", "상습 침수 주의");

    /**
     * Three kinds count as cameras, not only SPEED_CAMERA.
     */
    val isCamera: Boolean get() =
        this == SPEED_CAMERA || this == SECTION_START || this == SECTION_END

    companion object {
        /**
         * Scans the entries for an exact, case-sensitive match. A null or unknown string gives
         * null, e.g. "Speed_Camera" returns null.
         */
        fun fromWire(s: String?): PoiType? = entries.firstOrNull { it.wire == s }
    }
}
