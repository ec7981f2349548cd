package kr.velvabex.cluster.ui.carbook

/**
 * 경로 상 휴게소 충전소 한 건 — 위치([lat]/[lon]), 출발지로부터의 거리,
 * 우회 거리, 급속·NACS 충전기 현황과 운영사 목록을 담는다.
 */
internal data class RouteRestAreaCharger(
    val id: String,
    val name: String,
    val addr: String,
    val lat: Double,
    val lon: Double,
    val distanceFromStartKm: Double,
    val detourKm: Double,
    val fastAvailable: Int,
    val fastTotal: Int,
    val nacsAvailable: Int,
    val nacsTotal: Int,
    val hasSupercharger: Boolean,
    val maxOutputKw: Int,
    val operators: List<String>,
)
