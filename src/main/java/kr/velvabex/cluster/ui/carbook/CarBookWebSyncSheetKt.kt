/*
 * Runs an automatic web-sync queue: each source ends either with raw JSON applied to the car book
 * or with a session-expired note, and both paths record the result with saveSyncMeta and then call
 * advanceAutoQueue. The queue and active source are Compose states shared with the caller, and
 * setting activeAutoSource is what starts the next source. The run ends when the queue is empty or
 * a manual sheet is open, and then today's date is stored and TeslaMate charges may be imported.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kr.velvabex.cluster.carbook.CarBookState
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.di.AppContainer

// ── Helper functions ──────────────────────────────────────────────────────────────────────────────

// Starts the next queued source after a short pause, or finishes the daily run and tops up TeslaMate charges.
private fun advanceAutoQueue(
    scope: CoroutineScope,
    context: Context,
    queue: MutableState<List<WebSyncSource>>,
    activeAutoSource: MutableState<WebSyncSource?>,
    settings: State<AppSettings>,
    container: AppContainer
) {
    val next = queue.value
    // An open manual sheet ends the run at once, and today's date is still recorded as completed.
    if (next.isEmpty() || WebSyncRuntimeBus.manualSheetOpen.value) {
        activeAutoSource.value = null
        queue.value = emptyList()
        // ✅ 모든 소스 완료 후 날짜를 한 번만 기록
        val today = LocalDate.now().toString()
        context.getSharedPreferences("naepyeon_web_sync_meta", Context.MODE_PRIVATE).edit()
            .putString("auto_daily_sync_last_date", today)
            .putLong("auto_daily_sync_last_ms", System.currentTimeMillis())
            .apply()
        // The top-up runs only when TeslaMate is enabled and the URL is non-blank, and a failed
        // fetch becomes null so nothing is imported or saved.
        if (settings.value.teslaMateEnabled && settings.value.teslaMateBaseUrl.isNotBlank()) {
            scope.launch {
                container.teslaMateRepository.apiClient.fetchAllCharges(
                    settings.value.teslaMateBaseUrl.trim(),
                    settings.value.teslaMateApiToken.trim(),
                    settings.value.teslaMateCarId,
                    4
                ).getOrNull()?.let {
                    val result = container.carBookRepository.importTeslaMateCharges(it)
                    saveSyncMeta(context, WebSyncSource.TESLAMATE, "하루 1회 자동 보강: 신규 ${result.added}건 · 기존 ${result.enriched}건 보강")
                }
            }
        }
    } else {
        activeAutoSource.value = null
        scope.launch {
            delay(3000)
            // This is checked again because a manual sheet may open during the 3000 ms pause, and
            // then the queue is dropped without recording the date.
            if (!WebSyncRuntimeBus.manualSheetOpen.value) {
                val first = next.first()
                // For example, a queue of [A, B, C] becomes [B, C] with A active.
                queue.value = next.drop(1)
                activeAutoSource.value = first
            } else {
                queue.value = emptyList()
            }
        }
    }
}

private fun onSessionExpired(
    container: AppContainer,
    source: WebSyncSource,
    context: Context,
    scope: CoroutineScope,
    queue: MutableState<List<WebSyncSource>>,
    activeAutoSource: MutableState<WebSyncSource?>,
    settings: State<AppSettings>
) {
    saveSyncMeta(context, source, "세션이 만료되었습니다. [쿠키 갱신]을 눌러 다시 로그인해 주세요.")
    // An expired session does not stop the run, and the queue still moves to the next source.
    advanceAutoQueue(scope, context, queue, activeAutoSource, settings, container)
}

private fun onRawJsonReceived(
    container: AppContainer,
    source: WebSyncSource,
    context: Context,
    carBookState: State<CarBookState>,
    scope: CoroutineScope,
    queue: MutableState<List<WebSyncSource>>,
    activeAutoSource: MutableState<WebSyncSource?>,
    settings: State<AppSettings>,
    raw: String
) {
    val result = applyExtractedWebSyncJson(
        carBookRepository = container.carBookRepository,
        source = source,
        rawJson = raw,
        currentOdoKm = carBookState.value.currentOdometerKm
    )
    saveSyncMeta(
        context = context,
        source = source,
        lastResult = result
    )
    // The next source starts only after this one's result is saved.
    advanceAutoQueue(scope, context, queue, activeAutoSource, settings, container)
}
