/*
 * Fetches every charge for the configured car from TeslaMate and imports them into the car book.
 * The outcome is reported through saved sync metadata and a toast. The syncing flag brackets the
 * work, and refreshTick is incremented at the end.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kr.velvabex.cluster.carbook.CarBookRepository
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.di.AppContainer

/**
 * TeslaMate 충전 기록 한 번에 가져오기.
 * 가져온 기록은 신규로 추가하거나 기존 내역을 보강하고, 중복은 제외한다.
 */

internal suspend fun syncTeslaMateCharges(
    container: AppContainer,
    context: Context,
    isTeslaMateSyncing: MutableState<Boolean>,
    settings: State<AppSettings>,
    repository: CarBookRepository,
    refreshTick: MutableIntState
) {
    isTeslaMateSyncing.value = true
    try {

    // URL and token are trimmed so stray whitespace from settings input is not sent, and failures
    // are handled by the fold below.
    val tmResult = container.teslaMateRepository.apiClient.fetchAllCharges(
        baseUrl = settings.value.teslaMateBaseUrl.trim(),
        token = settings.value.teslaMateApiToken.trim(),
        carId = settings.value.teslaMateCarId
    )
    // With r.enriched = 2 the message lists new, enriched and skipped counts, and with 0 only
    // added and skipped. A failure with no message asks the user to check the address.
    val msg = tmResult.fold(
        onSuccess = { charges ->
            val r = repository.importTeslaMateCharges(charges)
            if (r.enriched > 0)
                "TeslaMate 신규 ${r.added}건 · 기존 내역 ${r.enriched}건 보강 (중복 ${r.skipped}건 제외)"
            else
                "TeslaMate 충전 기록 ${r.added}건 가져오기 완료 (중복 ${r.skipped}건 제외)"
        },
        onFailure = { "TeslaMate 연결 실패: ${it.message ?: "주소를 확인해 주세요."}" }
    )
    saveSyncMeta(context, WebSyncSource.TESLAMATE, msg)
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()

    } finally {
        isTeslaMateSyncing.value = false
        refreshTick.intValue++
    }
}
