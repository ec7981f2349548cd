/*
 * Finishes a vehicle pairing as a suspend step. It stops all BLE activity, then saves the pairing
 * form's state into the stored vehicle profile. It then seeds the simulator battery and either
 * hands control back to the caller or moves the wizard to its final step.
 */
package kr.velvabex.cluster.ui.pairing

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.vehicle.VehicleLinkMethod

/**
 * 차량 페어링 완료: BLE 연결을 먼저 끊고,
 * 프로필 저장 → sim 충전량 시드 → (설정에서 다시 온 경우면 뒤로) 아니면 완료(step 4).
 *
 * @param allowBack true = 설정 카드에서 재페어링 → 완료 시 [onCompleted] 호출(step 진행 안 함).
 * @param step 최초 페어링(`allowBack=false`)의 완료 단계로 4를 넣는다.
 */
suspend fun savePairedVehicle(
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
    // save receives the current profile and stores the returned copy. A blank nickname such as "
    // " is saved as the default name, and every other field is taken from the form state as it
    // stands.
    container.vehicleRepository.save { cur ->
        cur.copy(
            onboardingCompleted = allowBack,
            nickname = nickname.value.ifBlank { "내 테슬라" },
            vin = vin.value,
            linkMethod = linkMethod.value,
            tessieApiKey = tessieKey.value,
            lastBatteryPercent = syncedBat.value,
            lastRangeKm = syncedRange.value,
        )
    }
    // 페어링한 차의 잔량을 시뮬레이터 초기값으로
    syncedBat.value?.let { container.simulator.setBattery(it) }
    if (allowBack) onCompleted() else step.intValue = 4
}
