/*
 * Describes one recorded trip as an immutable value that kotlinx.serialization can encode and
 * decode.
 */
package kr.velvabex.cluster.trip

import kotlinx.serialization.Serializable

/**
 * Every field after durationMin has a default, so encoded data may leave those fields out and
 * still decode, getting zero, null or an empty breadcrumbs list.
 */
@Serializable
data class TripRecord(
    val id: Long,
    val startedAtMs: Long,
    val endedAtMs: Long,
    val distanceKm: Double,
    val durationMin: Int,
    val maxSpeedKmh: Int = 0,

    val startBatteryPct: Int? = null,
    val endBatteryPct: Int? = null,

    val destination: String? = null,
    val startAddress: String? = null,

    val startLat: Double? = null,
    val startLon: Double? = null,
    val endLat: Double? = null,
    val endLon: Double? = null,

    val breadcrumbs: List<TripPoint> = emptyList(),

    val estimatedTollWon: Int = 0,
    val rawTollWon: Int = 0,
)
