/*
 * Carries whole-complex charger counts, overall and split into fast and slow, plus per-station
 * entries in stations.
 */
package kr.velvabex.cluster.ui.carbook

data class ApartmentComplexStatus(
    val name: String,
    val zscode: String,
    val totalChargers: Int,
    val availableChargers: Int,
    val chargingChargers: Int,
    val fastAvailable: Int,
    val fastTotal: Int,
    val slowAvailable: Int,
    val slowTotal: Int,
    val stations: List<ApartmentStationItem>,
)
