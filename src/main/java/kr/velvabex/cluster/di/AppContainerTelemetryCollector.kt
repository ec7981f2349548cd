/*
 * Merges each live telemetry and snapshot pair into one car book telemetry record. Fresh live
 * values win, and snapshot values fill any gaps. Nothing is recorded unless the odometer, the
 * battery level or an active charge is known.
 */
package kr.velvabex.cluster.di

import kr.velvabex.cluster.carbook.ChargeType
import kr.velvabex.cluster.vehicle.TeslaLiveTelemetry
import kr.velvabex.cluster.vehicle.TeslaMateSnapshot
import kotlinx.coroutines.flow.FlowCollector

internal class AppContainerTelemetryCollector(
    private val container: AppContainer,
) : FlowCollector<Pair<TeslaLiveTelemetry, TeslaMateSnapshot>> {
    override suspend fun emit(pair: Pair<TeslaLiveTelemetry, TeslaMateSnapshot>) {
        val (live, tm) = pair
        val useBle = live.isLiveFresh
        // With stale live data and a disconnected snapshot there is no usable source, so the pair
        // is skipped.
        if (!useBle && !tm.connected) return

        val odo = (if (useBle) live.odometerKm else null) ?: tm.odometerKm
        val bat = (if (useBle) live.batteryPercent else null) ?: tm.batteryLevel
        // Charging state is not merged field by field: it comes wholly from whichever source is
        // chosen.
        val isChg = if (useBle) live.isCharging else tm.isCharging
        val pwr = (if (useBle) live.chargerPowerKw else null) ?: tm.chargerPowerKw
        // Energy added is known only for fresh live data, and the current session value is
        // preferred over the last one.
        val energy = if (useBle) live.chargeEnergyAddedKwh ?: live.lastChargeEnergyAddedKwh else null
        // The first match wins. For example, stale live data with a 50 kW snapshot gives DC_FAST,
        // charging at 7 kW gives AC_SLOW, and unknown power counts as 0.
        val chargeType =
            when {
                useBle && live.isSupercharger == true -> ChargeType.SUPERCHARGER
                useBle && live.fastChargerPresent == true -> ChargeType.DC_FAST
                (pwr ?: 0) >= 40 -> ChargeType.DC_FAST
                isChg -> ChargeType.AC_SLOW
                else -> null
            }
        // Position falls back from live coordinates, to the instrument engine's latest GPS fix, to
        // the snapshot. Lat and lon are resolved separately, so they can come from different
        // sources.
        val lat =
            (if (useBle) live.vehicleLat else null)
                ?: container.instrumentEngine.latestGpsCoords()?.first
                ?: tm.currentLat
        val lon =
            (if (useBle) live.vehicleLon else null)
                ?: container.instrumentEngine.latestGpsCoords()?.second
                ?: tm.currentLon

        if (odo != null || bat != null || isChg) {
            container.carBookRepository.onVehicleTelemetry(
                System.currentTimeMillis(),
                odo,
                bat,
                isChg,
                pwr,
                energy,
                chargeType,
                lat,
                lon,
            )
        }
    }
}
