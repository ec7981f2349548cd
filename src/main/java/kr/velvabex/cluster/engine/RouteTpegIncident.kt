/*
 * One traffic incident on a route, with its type, road, message and coordinates.
 */
package kr.velvabex.cluster.engine

data class RouteTpegIncident(
    val type: String,
    val roadName: String,
    val msg: String,
    val lat: Double,
    val lon: Double,
)
