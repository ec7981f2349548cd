/*
 * Loads one station's comments and maps each JSON entry to a ChargerCommentItem, with fallback
 * values for missing fields. Any failure yields an empty list, which looks the same as a station
 * without comments.
 */
package kr.velvabex.cluster.ui.carbook

import java.net.URLEncoder
import kr.velvabex.cluster.di.AppContainer

private class FetchCommentsList(
    val station: NearbyChargerGuideItem,
    val base: String,
    val container: AppContainer,
) {
    /**
     * runCatching covers the encoding, the request and the parsing, so any thrown exception
     * becomes emptyList().
     */
    suspend operator fun invoke(): List<ChargerCommentItem> = runCatching {
        val encodedId = URLEncoder.encode(station.id, "UTF-8")
        val obj = fetchJson("$base/api/v1/ev-chargers/comments?stationId=$encodedId", container.authRepository.currentToken)
        val arr = obj?.optJSONArray("items")
        buildList {
            // A null response or a missing items array also gives an empty list.
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Entries that are not JSON objects are skipped, so the result can be shorter
                    // than the array.
                    val item = arr.optJSONObject(i) ?: continue
                    add(
                        ChargerCommentItem(
                            id = item.optString("id"),
                            stationId = item.optString("stationId"),
                            username = item.optString("username"),
                            displayName = item.optString("displayName", "익명 오너"),
                            tag = item.optString("tag", "일반제보"),
                            text = item.optString("text"),
                            createdAtMs = item.optLong("createdAtMs", 0L),
                        )
                    )
                }
            }
        }
    }.getOrDefault(emptyList())
}
