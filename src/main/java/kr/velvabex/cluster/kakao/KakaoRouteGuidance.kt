package kr.velvabex.cluster.kakao

import kr.velvabex.cluster.engine.RouteTrafficSegment

/**
 * 카카오내비 경로 안내 모델.
 *
 * 기본값은 "가이드 비활성" 상태다.
 */
data class KakaoRouteGuidance(
   val active: Boolean = false,
   val destName: String = "",
   val maneuver: String = "STRAIGHT",
   val distanceM: Int = 0,
   val roadName: String = "",
   val nextManeuver: String? = null,
   val nextDistanceM: Int? = null,
   val lanes: String? = null,
   /**
    * 하이패스 관련 안내 메시지.
    */
   val hipassContextMsg: String? = null,
   // 남은 거리/시간, 전체 거리, 통행료, 경로 교통 구간.
   val remainDistKm: Double? = null,
   val remainTimeMin: Int? = null,
   val totalDistKm: Double? = null,
   val tollFareWon: Int? = null,
   val routeSegments: List<RouteTrafficSegment> = emptyList(),
   /**
    * 재탐색 순번.
    */
   val rerouteSeq: Int = 0,
)
