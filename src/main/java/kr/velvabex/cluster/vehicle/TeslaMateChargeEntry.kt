/*
 * Immutable value for one charging session: times, place, energy, cost, and optional battery,
 * odometer and location readings.
 */
package kr.velvabex.cluster.vehicle

/**
 * As a data class, entries with identical field values compare equal and hash alike.
 */
data class TeslaMateChargeEntry(
    val chargeId: Long,
    val startedAtMs: Long,
    val endedAtMs: Long,
    val address: String,
    val energyAddedKwh: Double,
    val costWon: Long,
    val durationMin: Int,
    val startBatteryPct: Int?,
    val endBatteryPct: Int?,
    val odometerKm: Int?,
    val lat: Double?,
    val lon: Double?
)
