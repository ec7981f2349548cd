/*
 * A route vertex as lat/lon with a traffic level, defaulting to 0.
 */
package kr.velvabex.cluster.ble

data class BleNavMapPoint(
    val lat: Double,
    val lon: Double,
    val trafficLevel: Int = 0,
)
