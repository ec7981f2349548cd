package kr.velvabex.cluster.carbook

import kotlinx.serialization.Serializable

/**
 * 마지막 충전/주행 기준 앵커.
 */
@Serializable
data class BleAutoAnchor(
    val lastBatteryPct: Int? = null,
    val lastOdometerKm: Int? = null,
    val lastLat: Double? = null,
    val lastLon: Double? = null,
    val lastChargeEnergyKwh: Double? = null,
    val lastRecordedChargeEnergyKwh: Double? = null,
    val lastRecordedChargeAtMs: Long = 0L,
    val updatedAtMs: Long = 0L
)
