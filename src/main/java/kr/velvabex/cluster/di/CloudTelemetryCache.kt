/*
 * Holds one snapshot of vehicle telemetry fetched from the cloud, with every reading nullable so
 * that a missing value stays distinct from zero. It also derives an estimated full-charge range
 * and battery health from the remaining range and state of charge.
 */
package kr.velvabex.cluster.di

/**
 * 클라우드에서 받은 차량 텔레메트리 값을 보관.
 */
data class CloudTelemetryCache(
    // ── 배터리 / 주행 ──
    val batteryPercent: Int? = null,
    val socExact: Float? = null,
    val rangeKm: Int? = null,
    val odometerKm: Int? = null,

    // ── 실내외 온도 ──
    val insideTempC: Double? = null,
    val outsideTempC: Double? = null,

    // ── 충전 ──
    val chargeState: String? = null,
    val chargerPowerKw: Int? = null,
    val chargeLimitPct: Int? = null,

    // ── 차문 ──
    val locked: Boolean? = null,

    // ── TPMS ──
    val tpmsFlBar: Float? = null,
    val tpmsFrBar: Float? = null,
    val tpmsRlBar: Float? = null,
    val tpmsRrBar: Float? = null,

    // ── 신선도 ──
    val updatedAtMs: Long = 0,
    val fetchedAtMs: Long = 0,
) {
    /**
     * 추정 만충 거리 (km) 와 배터리 건강도 (%, 50~100 으로 제한).
     * 식: actualFullRangeKm = rangeKm × 100 / SoC (socExact, 없으면 batteryPercent)
     *      healthPct = actualFullRangeKm / nominal × 100
     * SoC 또는 잔존 거리 없음 / 5% 미만 SoC / 잔존 거리 0 이하 / nominal 0 이하 시 null.
     */
    fun estimateBatteryHealth(nominalFullRangeKm: Int): Pair<Int, Float>? {
        val pct = socExact
            ?: batteryPercent?.toFloat()
            ?: return null
        val range = rangeKm ?: return null
        // At low charge, a small range error is amplified. At 4% SoC, each 1 km of range shifts
        // the full-range estimate by 25 km.
        if (pct < 5f || range <= 0 || nominalFullRangeKm <= 0) return null
        // Example: 120 km at 40% gives 300 km, truncated toward zero by toInt.
        val fullKm = (range * 100f / pct).toInt()
        // With a nominal range of 400 km, 300 km gives 75%, while 450 km would give 112.5% and is
        // clamped to 100.
        val healthPct = (fullKm * 100f / nominalFullRangeKm).coerceIn(50f, 100f)
        return fullKm to healthPct
    }
}
