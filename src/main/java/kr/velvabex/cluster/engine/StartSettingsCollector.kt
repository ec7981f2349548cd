/*
 * Reacts to each settings emission by starting or stopping the engine's links according to phone
 * role and service mode.
 */
package kr.velvabex.cluster.engine

import kotlinx.coroutines.flow.FlowCollector
import kr.velvabex.cluster.core.model.ServiceMode
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.PhoneRole

class StartSettingsCollector(private val owner: InstrumentEngine) : FlowCollector<AppSettings> {
    override suspend fun emit(settings: AppSettings) {
        // In cluster-display role, all three links are stopped.
        if (settings.phoneRole == PhoneRole.CLUSTER_DISPLAY) {
            owner.bleLink.stop(); owner.teslaLiveLink.stop(); owner.kakaoSafetyEngine?.ensureStopped()
        } else {
            // The BLE link runs only in ESP32 BLE service mode.
            if (settings.serviceMode == ServiceMode.ESP32_BLE) owner.bleLink.start() else owner.bleLink.stop()
            val prof = owner.vehicleRepository.profile.value
            // The live link starts with the current profile's VIN only if that profile is paired;
            // otherwise this branch leaves it untouched.
            if (prof.isPaired) owner.teslaLiveLink.start(prof.vin)
        }
    }
}
