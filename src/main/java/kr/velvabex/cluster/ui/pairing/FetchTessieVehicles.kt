/*
 * Looks up the vehicles tied to the entered Tessie key and steers the pairing UI by how many come
 * back, writing results only into the caller's Compose state holders. Loading is raised before the
 * suspending fetch and lowered once it returns, whether it succeeds or fails. A single vehicle is
 * applied directly through applyTessieVehicle, and several are offered for selection.
 */
package kr.velvabex.cluster.ui.pairing

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.vehicle.TessieVehicleSummary
import kr.velvabex.cluster.vehicle.VehicleLinkMethod

internal suspend fun fetchTessieVehicles(
    container: AppContainer,
    tessieLoading: MutableState<Boolean>,
    tessieError: MutableState<String?>,
    tessieKey: MutableState<String>,
    nickname: MutableState<String>,
    vin: MutableState<String>,
    syncedBat: MutableState<Int?>,
    syncedRange: MutableState<Int?>,
    linkMethod: MutableState<VehicleLinkMethod>,
    showTessieDialog: MutableState<Boolean>,
    step: MutableIntState,
    tessieVehicles: MutableState<List<TessieVehicleSummary>>,
    selectedTessieVin: MutableState<String?>
) {
    tessieLoading.value = true
    // Clears any earlier error so that a retry that succeeds shows no stale message.
    tessieError.value = null

    // The key is passed exactly as typed, blank included.
    val result = container.tessieClient.fetchVehicles(tessieKey.value)
    tessieLoading.value = false
    result.onSuccess { vehicles ->
        when {
            // An empty list is still a successful result, so it reaches the user through the error
            // state and no vehicle fields change.
            vehicles.isEmpty() -> tessieError.value = "등록된 활성 테슬라 차량을 찾지 못했습니다."
            vehicles.size == 1 -> applyTessieVehicle(
                vehicle = vehicles.first(),
                nickname = nickname,
                vin = vin,
                syncedBat = syncedBat,
                syncedRange = syncedRange,
                linkMethod = linkMethod,
                showTessieDialog = showTessieDialog,
                step = step
            )
            // Several vehicles: let the user pick, preselecting the first one.
            else -> {
                tessieVehicles.value = vehicles
                selectedTessieVin.value = vehicles.first().vin
            }
        }
    }.onFailure { error ->
        tessieError.value = error.message ?: "정보 조회에 실패했습니다."
    }
}
