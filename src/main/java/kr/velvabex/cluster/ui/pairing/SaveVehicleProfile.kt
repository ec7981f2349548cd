/*
 * Copies the pairing form's values into the stored vehicle profile, then either finishes or moves
 * the wizard forward.
 */
package kr.velvabex.cluster.ui.pairing

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.vehicle.VehicleLinkMethod

internal suspend fun saveVehicleProfile(
    container: AppContainer,
    allowBack: Boolean,
    onCompleted: () -> Unit,
    nickname: MutableState<String>,
    vin: MutableState<String>,
    linkMethod: MutableState<VehicleLinkMethod>,
    tessieKey: MutableState<String>,
    syncedBat: MutableState<Int?>,
    syncedRange: MutableState<Int?>,
    step: MutableIntState
) {
    container.vehicleRepository.save { current ->
        current.copy(
            onboardingCompleted = allowBack,
            nickname = nickname.value.ifBlank { "내 테슬라" },
            vin = vin.value,
            linkMethod = linkMethod.value,
            tessieApiKey = tessieKey.value,
            lastBatteryPercent = syncedBat.value,
            lastRangeKm = syncedRange.value
        )
    }
    // The simulator battery changes only when a synced level exists, and null leaves it as it was.
    syncedBat.value?.let { container.simulator.setBattery(it) }
    if (allowBack) {
        onCompleted()
    } else {
        // Without allowBack, the wizard moves to step 4 instead of closing.
        step.intValue = 4
    }
}
