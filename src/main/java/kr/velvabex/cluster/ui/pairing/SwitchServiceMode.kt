/*
 * Saves the chosen service mode, plus the phone role for standalone use, then decides whether
 * onboarding ends here.
 */
package kr.velvabex.cluster.ui.pairing

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.core.model.ServiceMode
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.di.AppContainer

internal suspend fun switchServiceMode(
    container: AppContainer,
    onCompleted: () -> Unit,
    selectedEsp32: MutableState<Boolean>,
    selectedRole: MutableState<PhoneRole>,
    step: MutableIntState
) {
    container.settingsRepo.update { settings ->
        if (selectedEsp32.value) {
            // The ESP32 choice keeps whatever phone role is already stored.
            settings.withServiceMode(ServiceMode.ESP32_BLE)
        } else {
            settings
                .withPhoneRole(selectedRole.value)
                .withServiceMode(ServiceMode.STANDALONE)
        }
    }
    // Only a phone acting as the cluster display finishes onboarding here.
    if (selectedEsp32.value || selectedRole.value != PhoneRole.CLUSTER_DISPLAY) {
        // Every other setup returns the wizard to step 0 without marking onboarding complete.
        step.intValue = 0
        return
    }

    // The profile is marked onboarded before the phone link restarts in the cluster display role
    // and before the callback runs.
    container.vehicleRepository.save { current -> current.copy(onboardingCompleted = true) }
    container.dualPhoneLink.forceRestart(PhoneRole.CLUSTER_DISPLAY)
    onCompleted()
}
