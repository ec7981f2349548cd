/*
 * Defines an immutable value type that carries one reading of many vehicle values at once, held
 * inside a stateless object with no methods. Because it is a data class, two snapshots with equal
 * fields compare equal and share a hash code, and copy() builds a new snapshot with the chosen
 * fields changed while the rest keep their values.
 */
package kr.velvabex.cluster.vehicle

import kr.velvabex.cluster.core.model.Gear

/**
 * Serves only as a namespace, so the type is named TeslaTelemetryProto.VehicleTelemetrySnapshot.
 * Nothing shown ties each has...State flag to the nullable values beside it. A snapshot may have a
 * flag false while related values are set, or the reverse, so code reading it cannot infer one
 * from the other. Gear is the only field typed from the core model package.
 */
object TeslaTelemetryProto {

    /**
     * A view of the whole vehicle at one point in time: speed, battery,
     * charging, route, climate, tyre, closure and media values. Nullable
     * values default to `null` when they are not set. The `has...State`
     * flags default to `false` and the fault code defaults to 0.
     */
    data class VehicleTelemetrySnapshot(
        val speedKmh: Int? = null,
        val gear: Gear? = null,
        val batteryPercent: Int? = null,
        val rangeKm: Int? = null,
        val powerKw: Int? = null,
        val odometerKm: Int? = null,
        val chargeLimitPct: Int? = null,
        val chargerPowerKw: Int? = null,
        val chargePortOpen: Boolean? = null,
        val hasChargeState: Boolean = false,
        val isCharging: Boolean? = null,
        val chargeEnergyAddedKwh: Double? = null,
        val chargeMinutesRemaining: Int? = null,
        val fastChargerPresent: Boolean? = null,
        val isSupercharger: Boolean? = null,
        val hasDriveState: Boolean = false,
        val routeDestination: String? = null,
        val routeMinutesToArrival: Int? = null,
        val routeDistanceKm: Double? = null,
        val routeArrivalBatteryPct: Int? = null,
        val routeLat: Double? = null,
        val routeLon: Double? = null,
        val vehicleLat: Double? = null,
        val vehicleLon: Double? = null,
        val vehicleHeadingDeg: Double? = null,
        val insideTempC: Double? = null,
        val outsideTempC: Double? = null,
        val climateOn: Boolean? = null,
        val dogModeActive: Boolean? = null,
        val hasTirePressure: Boolean = false,
        val tpmsFlBar: Float? = null,
        val tpmsFrBar: Float? = null,
        val tpmsRlBar: Float? = null,
        val tpmsRrBar: Float? = null,
        val tpmsWarning: Boolean? = null,
        val hasClosuresState: Boolean = false,
        val openClosuresLabel: String? = null,
        val anyDoorOrTrunkOpen: Boolean? = null,
        val anyWindowOpen: Boolean? = null,
        val vehicleLocked: Boolean? = null,
        val isUserPresent: Boolean? = null,
        val centerDisplayOn: Boolean? = null,
        val hasMediaState: Boolean = false,
        val mediaTitle: String? = null,
        val mediaArtist: String? = null,
        val faultCode: Long = 0L,
        val errorDetail: String? = null,
    )

}
