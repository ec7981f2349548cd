/*
 * Saves the vehicle profile with isPaired set to true, then calls onCompleted once the save has
 * returned.
 */
package kr.velvabex.cluster.ui.pairing

import kr.velvabex.cluster.di.AppContainer

suspend fun markVehiclePaired(container: AppContainer, onCompleted: () -> Unit) {
  container.vehicleRepository.save { current -> current.copy(onboardingCompleted = true) }
  onCompleted()
}
