/*
 * Holds an immutable snapshot of a simulated drive: the route geometry, the current virtual
 * position, the distance covered, and the system mock status. Progress is derived from the
 * distances.
 */
package kr.velvabex.cluster.location

import kotlin.ranges.coerceIn

/** 모의 주행 상태 스냅샷. */
data class MockRouteState(
    val active: Boolean = false,
    val paused: Boolean = false,
    val speedKmh: Int = 50,
    val waypoints: List<RouteLatLng> = emptyList(),
    /** 경로를 이루는 점 열. */
    val routePoints: List<RouteLatLng> = emptyList(),
    val currentFix: LocationFix? = null, // 현재 가상 위치
    val traveledM: Double = 0.0,         // 누적 이동 거리
    val totalM: Double = 0.0,            // 전체 경로 길이
    val systemMockOk: Boolean = false,
    val systemMockError: String? = null,
    val enableSystemMock: Boolean = true,
    val routingBusy: Boolean = false,
    val statusMessage: String = "지도에서 경로를 찍거나 프리셋을 선택해 주세요.",
) {
    /**
     * Divides traveledM by totalM and clamps the result to 0..1, so 250 of 1000 m gives 0.25. A
     * route of 1 m or less always yields 0, which also avoids dividing by zero.
     */
    val progressFraction: Float
        get() = if (totalM > 1.0) (traveledM / totalM).toFloat().coerceIn(0f, 1f) else 0f
}
