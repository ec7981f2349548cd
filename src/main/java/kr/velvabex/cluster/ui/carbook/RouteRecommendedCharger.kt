package kr.velvabex.cluster.ui.carbook

/**
 * 경로 상 권장 충전소 후보 한 건 — [station] 과 우회 거리, 도착 시 예상 SoC,
 * 선택적인 멤버십 배지를 담는다.
 */
internal data class RouteRecommendedCharger(
    val station: NearbyChargerGuideItem,
    val detourKm: Double,
    val estArrivalSocPct: Int,
    val membershipBadge: String? = null,
)
