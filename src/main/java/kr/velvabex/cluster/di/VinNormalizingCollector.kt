/*
 * Maps each vehicle profile to its VIN, trimmed and upper-cased, and forwards it downstream.
 */
package kr.velvabex.cluster.di

import kotlinx.coroutines.flow.FlowCollector
import kr.velvabex.cluster.vehicle.VehicleProfile

internal class VinNormalizingCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<VehicleProfile> {
    override suspend fun emit(profile: VehicleProfile) {
        // For example, " 1abc " is forwarded as "1ABC".
        downstream.emit(profile.vin.trim().uppercase())
    }
}
