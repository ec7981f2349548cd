/*
 * Asks the container to switch to this vehicle's VIN and passes on the result only when one is
 * returned; switching is cleared whether or not a vehicle came back.
 */
package kr.velvabex.cluster.ui.dashboard

import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.vehicle.SavedVehicle

suspend fun switchVehicleAndNotify(
    container: AppContainer,
    v: SavedVehicle,
    onSwitched: (SavedVehicle) -> Unit,
    switching: MutableState<String?>,
) {
    val target = container.switchVehicle(v.vin)
    if (target != null) {
        onSwitched(target)
    }
    switching.value = null
}
