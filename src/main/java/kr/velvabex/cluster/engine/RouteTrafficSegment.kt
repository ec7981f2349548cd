/*
 * One route stretch at a single traffic level; coords holds coordinate pairs, and speed defaults
 * to 50.
 */
package kr.velvabex.cluster.engine

data class RouteTrafficSegment(
    val level: String,
    val roadName: String = "",
    val speedKmh: Int = 50,
    val coords: List<Pair<Double, Double>>,
)
