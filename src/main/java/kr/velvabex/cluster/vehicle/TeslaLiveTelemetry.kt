/*
 * Holds one snapshot of live vehicle telemetry, where a null field means the value was not
 * reported. The snapshot also derives a freshness flag, a battery-health estimate and an ignition
 * guess. The ignition guess reads the freshness flag first, so stale or non-LIVE data always reads
 * as off.
 */
package kr.velvabex.cluster.vehicle

import kotlin.math.round
import kr.velvabex.cluster.core.model.Gear

data class TeslaLiveTelemetry(
    val status: TeslaLiveStatus = TeslaLiveStatus.IDLE,
    val detail: String = "",
    val speedKmh: Int? = null,
    val gear: Gear? = null,
    val batteryPercent: Int? = null,
    val rangeKm: Int? = null,
    val powerKw: Int? = null,
    val odometerKm: Int? = null,
    val chargeLimitPct: Int? = null,
    val chargerPowerKw: Int? = null,
    val chargePortOpen: Boolean? = null,
    val isCharging: Boolean = false,
    val chargeEnergyAddedKwh: Double? = null,
    /** 이전 충전 세션 누적 kWh. */
    val lastChargeEnergyAddedKwh: Double? = null,
    val chargeMinutesRemaining: Int? = null,
    val fastChargerPresent: Boolean? = null,
    val isSupercharger: Boolean? = null,
    val routeDestination: String? = null,
    val routeMinutesToArrival: Int? = null,
    val routeDistanceKm: Double? = null,
    val routeArrivalBatteryPct: Int? = null,
    val routeLat: Double? = null,
    val routeLon: Double? = null,
    val driveStateFault25Active: Boolean = false,
    val vehicleLat: Double? = null,
    val vehicleLon: Double? = null,
    val vehicleHeadingDeg: Double? = null,
    val insideTempC: Double? = null,
    val outsideTempC: Double? = null,
    val climateOn: Boolean? = null,
    val dogModeActive: Boolean = false,
    val tpmsFlBar: Float? = null,
    val tpmsFrBar: Float? = null,
    val tpmsRlBar: Float? = null,
    val tpmsRrBar: Float? = null,
    val tpmsWarning: Boolean = false,
    val openClosuresLabel: String? = null,
    val anyDoorOrTrunkOpen: Boolean = false,
    val anyWindowOpen: Boolean = false,
    val vehicleLocked: Boolean? = null,
    /** 승차 추정 보조. */
    val isUserPresent: Boolean? = null,
    val centerDisplayOn: Boolean? = null,
    val mediaTitle: String? = null,
    val mediaArtist: String? = null,
    val updatedAtMs: Long = 0L,
) {
    // True only for LIVE status with a set timestamp under 15 seconds old by wall clock. An
    // updatedAtMs of 0 never counts as fresh.
    val isLiveFresh: Boolean
        get() = status == TeslaLiveStatus.LIVE &&
            updatedAtMs > 0L &&
            System.currentTimeMillis() - updatedAtMs < 15_000L

    /**
     * Tesla 실시간 SOC와 주행거리를 이용한 배터리 상태 추정.
     * @param nominalFullRangeKm 설정된 공칭 만충 주행거리
     * @return (estimatedFullRangeKm, sohPercent) 또는 null
     */
    fun estimateBatteryHealth(nominalFullRangeKm: Int): Pair<Int, Double>? {
        val pct = batteryPercent ?: return null
        val rng = rangeKm ?: return null
        // Returns null for missing data, charge below 15 or above 100, range under 30 km or a
        // nominal range under 200 km.
        if (pct < 15 || pct > 100 || rng < 30 || nominalFullRangeKm < 200) return null
        // Extrapolates range to a full charge, clamped to 100..1000. For example, 240 km at 60%
        // gives 400 km.
        val estFullKm = round(rng * 100.0 / pct).toInt().coerceIn(100, 1000)
        // Against a nominal 500 km, 400 km gives 80.0. The clamp to 50..100 reports an
        // above-nominal estimate as 100.
        val sohPct = (estFullKm.toDouble() / nominalFullRangeKm * 100.0).coerceIn(50.0, 100.0)
        return estFullKm to sohPct
    }

    val isVehicleIgnitionOn: Boolean
        get() {
            if (!isLiveFresh) return false
            // Any one positive sign of use counts as on: unlocked, screen on, a closure open, user
            // present or charging.
            if (vehicleLocked == false || centerDisplayOn == true || anyDoorOrTrunkOpen || isUserPresent == true || isCharging)
                return true
            // Requires no charger power and at least one of the lock or display state to be
            // reported.
            val formalSignals = (chargerPowerKw ?: 0) <= 0 && (vehicleLocked != null || centerDisplayOn != null)
            // With those signals, park or unknown gear and zero or missing speed mean off. Every
            // other case, including when lock and display are both unreported, falls through to
            // true.
            if (formalSignals && (gear == null || gear == Gear.P) && (speedKmh ?: 0) <= 0) return false
            return true
        }
}
