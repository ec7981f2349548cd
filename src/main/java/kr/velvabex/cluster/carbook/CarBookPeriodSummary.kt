package kr.velvabex.cluster.carbook

/**
 * 기간별 차계부 요약.
 */
data class CarBookPeriodSummary(
    /** 기간 총 주행 거리 (km). */
    val distanceKm: Double,
    val totalChargeKwh: Double,
    val chargeCount: Int,
    val totalChargeCostWon: Long,
    val tollCostWon: Long,
    val parkingCostWon: Long,
    val maintenanceCostWon: Long,
    val otherCostWon: Long,
    /** 기간 대응 배분 보험료. */
    val distanceInsuranceWon: Long,
    /** 기간 총 비용. */
    val totalCostWon: Long,
    /** km당 충전비 (원). 없으면 null. */
    val chargingCostPerKmWon: Int?,
    /** km당 총 비용 (원). 없으면 null. */
    val totalCostPerKmWon: Int?,
    /** 기간 평균 전비 (km/kWh). 없으면 null. */
    val avgEfficiencyKmPerKwh: Double?,
)
