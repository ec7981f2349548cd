package kr.velvabex.cluster.engine

/**
 * 활성 길안내 1건 스냅샷.
 */
data class ActiveTbtGuidance(
    val maneuver: String,
    val distanceM: Int,
    val roadName: String,
    val nextManeuver: String? = null,
    val nextDistanceM: Int? = null,
    val lanes: String? = null,
    val trafficBar: String? = null,
)
