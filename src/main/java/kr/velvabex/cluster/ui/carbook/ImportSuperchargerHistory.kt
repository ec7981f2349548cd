/*
 * Fetches Supercharger charging history as raw JSON and turns each object under "items" into a
 * TeslaSuperchargerHistoryItem. The list goes to the repository, which returns added and skipped
 * counts. On success or failure, a result message is stored under "TESLA_SC_sync_msg" and shown as
 * a toast. The syncing flag is raised before the work and lowered after it, and refreshTick is
 * then incremented so anything reading it sees a new value.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kr.velvabex.cluster.carbook.CarBookRepository
import kr.velvabex.cluster.di.AppContainer

import org.json.JSONObject

/**
 * 슈퍼차저 과거 이력 가져오기.
 * 서버의 충전 이력을 받아 차계부에 병합하고 결과 메시지를 저장·표시합니다.
 */

internal suspend fun importSuperchargerHistory(
    isSuperchargerSyncing: MutableState<Boolean>,
    container: AppContainer,
    repository: CarBookRepository,
    prefs: SharedPreferences,
    context: Context,
    refreshTick: MutableIntState
) {
    isSuperchargerSyncing.value = true

    // runCatching wraps both the network call and JSON parsing, so a failure lands in onFailure
    // and the flag reset below still runs.
    runCatching {
        // 테슬라 API 백엔드에서 충전 기록 가져오기
        val rawResponse = container.httpClient.getRaw("/api/v1/tesla/charging-history")
        val root = JSONObject(rawResponse)
        // optJSONArray yields null when "items" is missing or is not an array, which leaves the
        // list empty instead of failing.
        val jsonArray = root.optJSONArray("items")

        val items = mutableListOf<CarBookRepository.TeslaSuperchargerHistoryItem>()
        if (jsonArray != null) {
            for (i in 0 until jsonArray.length()) {
                // Non-object entries are skipped, and missing fields fall back to their defaults;
                // for example, an absent kwhAdded becomes 0.0.
                val obj = jsonArray.optJSONObject(i) ?: continue
                items.add(
                    CarBookRepository.TeslaSuperchargerHistoryItem(
                        sessionId = obj.optString("sessionId"),
                        siteLocationName = obj.optString("siteLocationName", "테슬라 슈퍼차저"),
                        startedAtMs = obj.optLong("startedAtMs", 0L),
                        endedAtMs = obj.optLong("endedAtMs", 0L),
                        kwhAdded = obj.optDouble("kwhAdded", 0.0),
                        totalCostWon = obj.optLong("totalCostWon", 0L)
                    )
                )
            }
        }

        // 슈퍼차저 이력 병합 (추가 건수, 중복 건수)
        val (added, skipped) = repository.importTeslaSuperchargerHistory(items)

        val msg = when {
            // The empty case is judged from the parsed list, not the repository result, so a
            // non-empty list whose entries are all duplicates still reports counts.
            items.isEmpty() -> "불러올 테슬라 슈퍼차저 과거 이력이 없습니다."
            else -> "슈퍼차저 ${added}건 추가 완료 (중복 ${skipped}건 제외)"
        }
        // The failure path writes the same key, so it always holds the latest outcome.
        prefs.edit().putString("TESLA_SC_sync_msg", msg).apply()
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }.onFailure { e ->
        val msg = "슈퍼차저 이력 조회 실패: ${e.message}"
        prefs.edit().putString("TESLA_SC_sync_msg", msg).apply()
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
    }

    isSuperchargerSyncing.value = false
    refreshTick.intValue++
}
