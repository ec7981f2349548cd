package kr.velvabex.cluster.carbook

import kotlinx.serialization.Serializable

/**
 * 충전기록 엔트리.
 */
@Serializable
data class ChargingRecord(
    val id: Long,
    val startedAtMs: Long,
    val endedAtMs: Long,
    val stationName: String,
    val chargeType: ChargeType = ChargeType.DC_FAST,
    val energyAddedKwh: Double = 0.0,
    val startBatteryPct: Int? = null,
    val endBatteryPct: Int? = null,
    val maxPowerKw: Int? = null,
    val costWon: Long = 0L,
    val unitPriceWon: Int = 0,
    val congestionFeeWon: Long = 0L,
    val operatorName: String = "",
    val odometerKm: Int? = null,
    val lat: Double? = null,
    val lon: Double? = null,
    val source: RecordSource = RecordSource.MANUAL,
    val memo: String = "",
    val paymentMethod: String = "",
    val excludeFromBudget: Boolean = false,
    val updatedAtMs: Long = 0L,
    /** 결제 내역이 알려 준 충전소 원문 (예: "네이버페이 (결제명)"). */
    val stationRawAddress: String = "",
)
