/*
 * Fetches past Tesla Supercharger charging sessions as JSON over the container's HTTP client. It
 * maps each entry into a repository history item and hands the whole list to the car book
 * repository to import. Progress, result counts and failures are reported only through toasts, so
 * the caller gets no return value.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.Context
import android.widget.Toast
import kr.velvabex.cluster.carbook.CarBookRepository
import kr.velvabex.cluster.di.AppContainer
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

// 테슬라 슈퍼차저 과거 충전 이력을 NAS 서버에서 받아 차계부로 가져온다
internal suspend fun loadSuperchargerHistory(
    context: Context,
    container: AppContainer,
) {
    Toast.makeText(context, "테슬라 슈퍼차저 과거 이력을 불러오는 중...", Toast.LENGTH_SHORT).show()
    try {
        val raw = container.httpClient.getRaw("/api/v1/tesla/charging-history")
        val json = JSONObject(raw)
        // A missing or non-array "items" field gives null and leaves the list empty instead of
        // failing, and entries that are not objects are skipped.
        val arr = json.optJSONArray("items")
        val items = mutableListOf<CarBookRepository.TeslaSuperchargerHistoryItem>()
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val obj = arr.optJSONObject(i) ?: continue
                items.add(
                    CarBookRepository.TeslaSuperchargerHistoryItem(
                        sessionId = obj.optString("sessionId"),
                        siteLocationName = obj.optString("siteLocationName", "테슬라 슈퍼차저"),
                        startedAtMs = obj.optLong("startedAtMs", 0L),
                        endedAtMs = obj.optLong("endedAtMs", 0L),
                        kwhAdded = obj.optDouble("kwhAdded", 0.0),
                        totalCostWon = obj.optLong("totalCostWon", 0L),
                    ),
                )
            }
        }
        // The import runs even when the list is empty, and it returns the number of entries added
        // and the number skipped, which the toast reports as duplicates.
        val (added, skipped) = container.carBookRepository.importTeslaSuperchargerHistory(items)
        // The check looks at the parsed items, not at added, so a response in which every item is
        // a duplicate still shows "0건 추가".
        if (items.isEmpty()) {
            Toast.makeText(context, "불러올 테슬라 슈퍼차저 과거 이력이 없습니다.", Toast.LENGTH_LONG).show()
        } else {
            Toast.makeText(context, "슈퍼차저 ${added}건 추가 완료 (중복 ${skipped}건 제외)", Toast.LENGTH_LONG).show()
        }
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (throwable: Throwable) {
        // Network errors, malformed JSON thrown by JSONObject and repository failures all end here
        // and are shown with the exception message.
        Toast.makeText(context, "슈퍼차저 이력 조회 실패: ${throwable.message}", Toast.LENGTH_LONG).show()
    }
}
