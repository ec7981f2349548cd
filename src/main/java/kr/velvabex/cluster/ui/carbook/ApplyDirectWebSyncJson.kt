/*
 * Tries a direct fetch of WebSync JSON for one source, passing the Naver Pay match keywords from
 * car book state. The result is applied to the repository along with the current odometer. On
 * success a summary is saved, shown as a toast and refreshTick is incremented. Otherwise
 * bgSyncSource is set so background sync handles the source.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kr.velvabex.cluster.carbook.CarBookRepository
import kr.velvabex.cluster.carbook.CarBookState
import kr.velvabex.cluster.carbook.DirectWebSyncClient

/**
 * 직접 fetch로 WebSync JSON을 받아 적용하고, 받지 못하면 백그라운드 동기화 소스로 넘긴다.
 */

internal suspend fun applyDirectWebSyncJson(
    src: WebSyncSource,
    carBookRepository: CarBookRepository,
    currentOdoKm: Int?,
    context: Context,
    carBookState: State<CarBookState>,
    refreshTick: MutableIntState,
    bgSyncSource: MutableState<WebSyncSource?>
) {
    val direct = DirectWebSyncClient.tryDirectFetchJson(
        src = src,
        naverPayKeywords = carBookState.value.naverPayMatchKeywords
    )
    // Null and blank responses both count as no data and take the background path.
    if (!direct.isNullOrBlank()) {
        val summary = applyExtractedWebSyncJson(carBookRepository, currentOdoKm, src, direct)
        val msg = "⚡ 고속API · $summary"
        saveSyncMeta(context, src, msg)
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
        refreshTick.intValue++
    } else {
        bgSyncSource.value = src
    }
}
