package kr.velvabex.cluster.engine

/**
 * 진행 경로 앞구간의 혼잡 한 건.
 *
 * @param distanceM 현재 위치부터 이 혼잡 구간까지 거리(m).
 * @param avgSpeedKmh 평균 속도(km/h).
 * @param roadName 도로명.
 */
data class UpcomingCongestion(val distanceM: Int, val avgSpeedKmh: Int, val roadName: String)
