/*
 * Finishes pairing like savePairedVehicle, but normalises the link method before saving. BLE is
 * stopped, the profile is written, and the simulator battery is seeded. The flow then exits
 * through the callback or reaches step 4.
 */
package kr.velvabex.cluster.ui.pairing

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.vehicle.VehicleLinkMethod

/** [savePairedVehicle]과 같되, 연결 방식이 TESSIE/TESLA_OAUTH 가 아니면 VIN_BLE 로 저장한다. */
suspend fun savePairedVehicleNormalizingMethod(
    container: AppContainer,
    allowBack: Boolean,
    onCompleted: () -> Unit,
    nickname: MutableState<String>,
    vin: MutableState<String>,
    linkMethod: MutableState<VehicleLinkMethod>,
    tessieKey: MutableState<String>,
    syncedBat: MutableState<Int?>,
    syncedRange: MutableState<Int?>,
    step: MutableIntState,
) {
    container.teslaBleManager.stopAll()
    container.vehicleRepository.save { cur ->
        val m = when (linkMethod.value) {
            VehicleLinkMethod.TESSIE, VehicleLinkMethod.TESLA_OAUTH -> linkMethod.value
            else -> VehicleLinkMethod.VIN_BLE
        }
        cur.copy(
            onboardingCompleted = allowBack,
            nickname = nickname.value.ifBlank { "내 테슬라" },
            vin = vin.value,
            linkMethod = m,
            tessieApiKey = tessieKey.value,
            lastBatteryPercent = syncedBat.value,
            lastRangeKm = syncedRange.value,
        )
    }
    // Skipped when no battery level was synced, so a null syncedBat leaves the simulator's current
    // level unchanged.
    syncedBat.value?.let { container.simulator.setBattery(it) }
    if (allowBack) onCompleted() else step.intValue = 4
}
