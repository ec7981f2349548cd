/*
 * Stores one parked location with its time in milliseconds, plus optional battery, note and
 * floor-pillar details.
 */
package kr.velvabex.cluster.trip

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent when decoding.
 */
@Serializable
data class ParkingRecord(
    val lat: Double,
    val lon: Double,
    val parkedAtMs: Long,
    val batteryPercent: Int? = null,
    val note: String = "",
    val floorPillar: String = "",
    val pillarPhotoPath: String = "",
    val floorPillarManual: Boolean = false
)
