/*
 * Groups at most one detected hit per hazard or facility category, leaving each undetected
 * category null so callers can check every category independently.
 */
package kr.velvabex.cluster.location

/**
 * 카테고리별 근접 탐지 결과. 탐지되지 않은 카테고리는 null.
 */
data class ProximityResult(
    val camera: ProximityHit? = null,        // 과속·구간단속 카메라
    val restStop: ProximityHit? = null,      // 고속도로 휴게소
    val drowsyShelter: ProximityHit? = null, // 졸음쉼터
    val speedBump: ProximityHit? = null,     // 과속방지턱
    val schoolZone: ProximityHit? = null,    // 어린이보호구역
    val evCharger: ProximityHit? = null,     // 전기차 충전소
    val accidentZone: ProximityHit? = null,  // 사고다발지
    val freezingZone: ProximityHit? = null,  // 결빙 위험구간
    val roadHazard: ProximityHit? = null,    // 돌발상황
) {
    companion object {
        /**
         * A shared instance with every category null, usable as the empty result.
         */
        val None = ProximityResult()
    }
}
