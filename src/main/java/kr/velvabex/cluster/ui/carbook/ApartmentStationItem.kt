/*
 * Describes one station entry: identifiers, location text, distance, maximum output, and fast and
 * slow availability counts.
 */
package kr.velvabex.cluster.ui.carbook

data class ApartmentStationItem(
    val statId: String,
    val name: String,
    val busiNm: String,
    val location: String,
    val distanceM: Int,
    val maxOutputKw: Int,
    val fastAvailable: Int,
    val fastTotal: Int,
    val slowAvailable: Int,
    val slowTotal: Int,
    val chargingCount: Int,
)
