/*
 * Keeps one process-wide snapshot of nearby charger guide items and their comment counts, served
 * only while it is fresh, fetched under the same charger preferences and the caller is still near
 * where it was fetched. put records the list, counts, preferences, position and fetch time together,
 * and getValid checks each of these before handing back the pair.
 */
package kr.velvabex.cluster.ui.carbook

import kotlin.collections.emptyList
import kr.velvabex.cluster.ai.TeRadarAiEngine
import kotlin.collections.emptyMap

/** 충전기 사이트 가이드 목록 메모리 캐시(현재 위치 근처, 짧은 TTL). */
internal object ChargerGuideMemoryCache {
    @Volatile var items: List<NearbyChargerGuideItem> = emptyList()
    @Volatile var commentCounts: Map<String, Int> = emptyMap()
    @Volatile var fetchedAtMs: Long = 0L
    @Volatile var lat: Double = Double.NaN
    @Volatile var lon: Double = Double.NaN
    @Volatile var prefs: Any? = null

    fun getValid(latNow: Double, lonNow: Double, prefsNow: Any?, maxAgeMs: Long = 3 * 60_000L): Pair<List<NearbyChargerGuideItem>, Map<String, Int>>? {
        if (items.isEmpty() || prefsNow != prefs) return null
        if (System.currentTimeMillis() - fetchedAtMs > maxAgeMs) return null
        if (!lat.isFinite() || !lon.isFinite()) return null
        // A cached result is a miss once haversineKm from the stored point to the current one
        // exceeds 0.5, even when it is still fresh.
        if (TeRadarAiEngine.haversineKm(lat, lon, latNow, lonNow) > 0.5) return null
        return items to commentCounts
    }

    fun put(latNow: Double, lonNow: Double, prefsNow: Any?, list: List<NearbyChargerGuideItem>, counts: Map<String, Int>) {
        items = list
        prefs = prefsNow
        commentCounts = counts
        lat = latNow
        lon = lonNow
        fetchedAtMs = System.currentTimeMillis()
    }
}
