/*
 * Copies a Tessie vehicle picked in the dialog into the pairing screen's state holders, marks the
 * link method TESSIE, closes the dialog and jumps to step 2 (vehicle check). The nickname is
 * overwritten only when the vehicle's displayName is non-blank; battery and range are copied as
 * given, nulls included.
 */
package kr.velvabex.cluster.ui.pairing

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.vehicle.TessieVehicleSummary
import kr.velvabex.cluster.vehicle.VehicleLinkMethod

/** Tessie 에서 고른 차량을 입력 상태에 옮기고 차량 확인 단계로 넘어간다. */
internal fun applyTessieVehicle(
    vehicle: TessieVehicleSummary,
    nickname: MutableState<String>,
    vin: MutableState<String>,
    syncedBat: MutableState<Int?>,
    syncedRange: MutableState<Int?>,
    linkMethod: MutableState<VehicleLinkMethod>,
    showTessieDialog: MutableState<Boolean>,
    step: MutableIntState,
) {
    if (vehicle.displayName.isNotBlank()) nickname.value = vehicle.displayName
    vin.value = vehicle.vin
    syncedBat.value = vehicle.batteryPercent
    syncedRange.value = vehicle.rangeKm
    linkMethod.value = VehicleLinkMethod.TESSIE
    showTessieDialog.value = false
    step.intValue = 2
}
