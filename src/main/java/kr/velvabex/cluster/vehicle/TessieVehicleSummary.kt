/*
 * Plain, non-serializable summary of one vehicle, where battery and range may be null.
 */
package kr.velvabex.cluster.vehicle

data class TessieVehicleSummary(
    val vin: String,
    val displayName: String,
    val batteryPercent: Int?,
    val rangeKm: Int?
)
