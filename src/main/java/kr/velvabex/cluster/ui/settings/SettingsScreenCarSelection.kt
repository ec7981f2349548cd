/*
 * Stores the chosen car's id, then refreshes TeslaMate data at once so it reflects that car.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.vehicle.TeslaMateCarInfo

internal suspend fun selectTeslaMateCar(container: AppContainer, car: TeslaMateCarInfo) {
    container.settingsRepo.update { it.copy(teslaMateCarId = car.carId) }
    container.teslaMateRepository.refreshNow()
}
