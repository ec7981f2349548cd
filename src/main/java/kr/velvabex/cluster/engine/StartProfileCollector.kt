/*
 * Starts the live link with each newly emitted profile's VIN when that profile is paired and the
 * current settings role is not cluster display, and stops it in every other case.
 */
package kr.velvabex.cluster.engine

import kotlinx.coroutines.flow.FlowCollector
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.vehicle.VehicleProfile

class StartProfileCollector(private val owner: InstrumentEngine) : FlowCollector<VehicleProfile> {
    override suspend fun emit(profile: VehicleProfile) {
        val role = owner.settingsRepo.settings.value.phoneRole
        if (role != PhoneRole.CLUSTER_DISPLAY && profile.isPaired) owner.teslaLiveLink.start(profile.vin)
        else owner.teslaLiveLink.stop()
    }
}
