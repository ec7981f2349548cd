/*
 * Pairs a resolved station name with an optional operator name.
 */
package kr.velvabex.cluster.carbook

data class ResolvedStationInfo(
    val stationName: String,
    val operatorName: String = ""
)
