/*
 * Holds one charger station row for a pick list, where the coordinates and distance may be null.
 */
package kr.velvabex.cluster.ui.carbook

internal data class DbChargerPickItem(
    val statId: String,
    val name: String,
    val operatorName: String,
    val addr: String,
    val lat: Double?,
    val lon: Double?,
    val isSupercharger: Boolean,
    val maxOutputKw: Int,
    val distanceM: Int?,
)
