/*
 * Combining function that simply pairs live telemetry with a snapshot. Its result type matches
 * what AppContainerTelemetryCollector collects.
 */
package kr.velvabex.cluster.di

import kr.velvabex.cluster.vehicle.TeslaLiveTelemetry
import kr.velvabex.cluster.vehicle.TeslaMateSnapshot

internal class AppContainerTelemetryPair : suspend (TeslaLiveTelemetry, TeslaMateSnapshot) -> Pair<TeslaLiveTelemetry, TeslaMateSnapshot> {
    override suspend fun invoke(
        live: TeslaLiveTelemetry,
        tm: TeslaMateSnapshot,
    ): Pair<TeslaLiveTelemetry, TeslaMateSnapshot> = Pair(live, tm)
}
