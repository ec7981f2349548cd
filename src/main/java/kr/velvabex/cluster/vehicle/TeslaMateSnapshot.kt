/*
 * Holds one snapshot of vehicle telemetry where each reading may be null, so a missing value stays
 * distinct from zero. Derived getters choose a battery percent, convert drive efficiency, detect
 * charging and a cold battery lock. isVehicleIgnitionOn combines connection, state, gear, speed,
 * occupancy and display into a single on/off answer for the cluster's P/N choice.
 */
package kr.velvabex.cluster.vehicle

import kr.velvabex.cluster.core.model.Gear

/**
 * TeslaMate 차량 상태 스냅샷입니다.
 */
data class TeslaMateSnapshot(
    val connected: Boolean = false,
    val carName: String? = null,
    val carModelCode: String? = null,
    val trimBadging: String? = null,
    val exteriorColorCode: String? = null,
    val wheelType: String? = null,
    val state: String? = null,
    val geofence: String? = null,
    val firmwareVersion: String? = null,
    val gear: Gear? = null,
    val speedKmh: Int? = null,
    val powerKw: Int? = null,
    val routeDestination: String? = null,
    val routeMinutesToArrival: Int? = null,
    val routeDistanceKm: Double? = null,
    val routeArrivalBatteryPct: Int? = null,
    val routeLat: Double? = null,
    val routeLon: Double? = null,
    val currentLat: Double? = null,
    val currentLon: Double? = null,
    val batteryLevel: Int? = null,
    val usableBatteryLevel: Int? = null,
    val ratedRangeKm: Int? = null,
    val odometerKm: Int? = null,
    val insideTempC: Double? = null,
    val outsideTempC: Double? = null,
    // ── TPMS ──
    val tpmsFlBar: Float? = null,
    val tpmsFrBar: Float? = null,
    val tpmsRlBar: Float? = null,
    val tpmsRrBar: Float? = null,
    val tpmsWarning: Boolean = false,
    // ── 폐쇄부(도어·트렁크) ──
    val anyDoorOrTrunkOpen: Boolean = false,
    val openClosuresLabel: String? = null,
    // ── 클러스터 P/N 판정 ──
    val isUserPresent: Boolean = false,
    val vehicleLocked: Boolean = false,
    /** 중앙 디스플레이 상태 */
    val centerDisplayState: Int = 0,
    // ── 충전 ──
    val chargingState: String? = null,
    val chargerPowerKw: Int? = null,
    val chargeEnergyAddedKwh: Double? = null,
    val timeToFullMinutes: Int? = null,
    // ── 통계 ──
    val batteryHealthPct: Double? = null,
    val lastDriveDistanceKm: Double? = null,
    val lastDriveDurationMin: Int? = null,
    val lastDriveWhPerKm: Double? = null,
    val monthChargeKwh: Double? = null,
    val monthChargeCost: Int? = null,
    // ── 메타 ──
    val updatedAtMs: Long = 0L,
    val errorDetail: String? = null,
) {
    // Prefers the usable level and falls back to the raw level, so this is null only when both are
    // missing.
    val displayBatteryPercent: Int?
        get() = usableBatteryLevel ?: batteryLevel

    // Converts Wh/km to km/kWh, so 150 Wh/km gives 1000/150 ≈ 6.67. Values of 10 or less give
    // null, which also rules out dividing by zero.
    val lastDriveKmPerKwh: Double? get() = lastDriveWhPerKm?.takeIf { it > 10.0 }?.let { 1000.0 / it }

    // A "charging" state in any letter case or a positive charger power is enough. A null state or
    // null power never counts.
    val isCharging: Boolean
        get() = chargingState.equals("charging", ignoreCase = true) || (chargerPowerKw ?: 0) > 0

    /**
     * 클러스터 P/N 판정 전용 — 주행 상태, 기어, 속도, 도어, 탑승, 중앙 디스플레이 상태로 시동 여부를 판정합니다.
     */
    fun isVehicleIgnitionOn(): Boolean {
        // Checks run in order and the first match wins, so a disconnected snapshot is off whatever
        // its other fields say.
        if (!connected) return false
        if (state.equals("driving", ignoreCase = true)) return true
        // Any known gear other than P means on. A null gear proves nothing and falls through to
        // the next check.
        if (gear != null && gear != Gear.P) return true
        if ((speedKmh ?: 0) > 0) return true
        if (anyDoorOrTrunkOpen || isUserPresent) return true
        // A lit display alone means on only while the car is unlocked and not asleep or suspended.
        // For example, display 1 with vehicleLocked true returns false.
        if (centerDisplayState > 0) {
            if (vehicleLocked ||
                state.equals("asleep", ignoreCase = true) ||
                state.equals("suspended", ignoreCase = true)
            ) {
                return false
            }
            return true
        }
        return false
    }

    // True when the raw level is at least one point above the usable level, such as 80 against 78.
    // It is false if either level is null.
    val hasColdBatteryLock: Boolean
        get() = batteryLevel != null && usableBatteryLevel != null &&
                batteryLevel - usableBatteryLevel >= 1
}
