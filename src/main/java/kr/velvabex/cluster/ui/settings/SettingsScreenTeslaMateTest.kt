/*
 * Saves the trimmed TeslaMate address and token, fetches the car list with them, and shows
 * progress and the outcome in the status text. On success it publishes the list, selects the first
 * car when the stored one is not in it, and forces a refresh. On failure only the error message is
 * shown.
 */
package kr.velvabex.cluster.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.vehicle.TeslaMateCarInfo

internal suspend fun testTeslaMateConnection(
    container: AppContainer,
    tmUrl: MutableState<String>,
    tmToken: MutableState<String>,
    tmTestText: MutableState<String>,
    tmCars: MutableState<List<TeslaMateCarInfo>>,
    settings: State<AppSettings>,
) {
    val settingsRepo = container.settingsRepo
    // Saved before the fetch, so the values stay stored even when the connection fails.
    settingsRepo.update { it.copy(
        teslaMateBaseUrl = tmUrl.value.trim(), teslaMateApiToken = tmToken.value.trim(),
    ) }
    tmTestText.value = "차량 목록 확인 중..."
    val res = container.teslaMateRepository.apiClient.fetchCars(tmUrl.value.trim(), tmToken.value.trim())
    res.fold(
        onSuccess = { cars ->
            tmCars.value = cars
            // 기존 선택한 차량이 목록에 없으면 첫 번째 차량으로 자동 선택한다.
            if (cars.isNotEmpty() && cars.none { it.carId == settings.value.teslaMateCarId }) {
                settingsRepo.update { it.copy(teslaMateCarId = cars.first().carId) }
            }
            container.teslaMateRepository.refreshNow()
            tmTestText.value = "연결 성공 · 등록 차량 ${cars.size}대 발견"
        },
        onFailure = { e -> tmTestText.value = "연결 실패: ${e.message}" },
    )
}
