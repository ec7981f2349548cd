/*
 * Presents a profile flow as a cold flow of normalized VINs: each collect call collects the
 * upstream anew through a fresh normalizing collector.
 */
package kr.velvabex.cluster.di

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kr.velvabex.cluster.vehicle.VehicleProfile

internal class VinNormalizingFlow(
    private val upstream: Flow<VehicleProfile>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(VinNormalizingCollector(downstream = collector))
    }
}
