/*
 * Immutable record of one map point: its kind, coordinates and optional fields that apply only to
 * some kinds, such as speed limit, heading or EV charger counts, which stay null when not given.
 * The boolean properties read `type` each time, so they always agree with it.
 */
package kr.velvabex.cluster.core.model

/**
 * POI (Point of Interest).
 */
data class Poi(
    val id: String,
    val type: PoiType,
    val name: String,
    val lat: Double,
    val lon: Double,
    val speedLimitKmh: Int? = null,        // 제한속도 (km/h)
    val directionDeg: Float? = null,       // 방향 (도)
    val roadAxisDeg: Float? = null,        // 도로축 방향 (도)
    val roadName: String? = null,          // 도로명
    val evAvailableCount: Int? = null,     // EV_CHARGER 가용 충전기 수
    val evTotalCount: Int? = null,         // EV_CHARGER 전체 충전기 수
    val evMaxOutputKw: Int? = null,        // EV_CHARGER 최대 출력 kW
    val suppressOverspeed: Boolean = false // 과속 경고 억제 여부
) {
    /**
     * Defers to PoiType, so section-enforcement start and end points count as cameras too.
     */
    val isCamera: Boolean get() = type.isCamera
    /**
     * Treats both rest-stop kinds alike, e.g. DROWSY_SHELTER yields true.
     */
    val isRestStop: Boolean get() = type == PoiType.REST_AREA || type == PoiType.DROWSY_SHELTER
    val isSpeedBump: Boolean get() = type == PoiType.SPEED_BUMP
    val isSchoolZone: Boolean get() = type == PoiType.SCHOOL_ZONE
    val isEvCharger: Boolean get() = type == PoiType.EV_CHARGER
    val isAccidentZone: Boolean get() = type == PoiType.ACCIDENT_ZONE
    val isFreezingZone: Boolean get() = type == PoiType.FREEZING_ZONE
    /**
     * Covers only four kinds; ACCIDENT_ZONE and FREEZING_ZONE have their own checks and give false
     * here.
     */
    val isRoadHazard: Boolean get() =
        type == PoiType.SHARP_TURN || type == PoiType.STEEP_SLOPE ||
            type == PoiType.FOG_ZONE || type == PoiType.FLOOD_ZONE
}
