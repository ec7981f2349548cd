/*
 * Marks the stored vehicle profile onboarded, keeping its other fields, then calls onCompleted
 * after saving.
 */
package kr.velvabex.cluster.ui.pairing

import kr.velvabex.cluster.di.AppContainer

internal suspend fun markVehicleOnboarded(
    container: AppContainer,
    onCompleted: () -> Unit
) {
    container.vehicleRepository.save { it.copy(onboardingCompleted = true) }
    onCompleted()
}
