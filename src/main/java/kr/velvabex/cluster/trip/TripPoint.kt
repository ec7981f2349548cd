package kr.velvabex.cluster.trip

import kotlinx.serialization.Serializable

/** 주행 중 한 점. */
@Serializable
data class TripPoint(
    val t: Long,
    val lat: Double,
    val lon: Double,
    val spd: Int,
    val bat: Int? = null,
)
