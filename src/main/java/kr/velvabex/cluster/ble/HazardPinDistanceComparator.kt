/*
 * Orders hazard pins nearest-first by squared lat/lon difference from a fixed point. The square
 * root is skipped because it would not change the order.
 */
package kr.velvabex.cluster.ble

import kotlin.comparisons.compareValues

import kr.velvabex.cluster.core.model.MapHazardPin

/** 현재 위치와의 거리² 기준으로 위험 핀을 정렬한다. */
class HazardPinDistanceComparator(
    private val curLat: Double,
    private val curLon: Double
) : Comparator<MapHazardPin> {
    override fun compare(a: MapHazardPin, b: MapHazardPin): Int {
        // Uses raw degrees, so longitude differences are not scaled by latitude.
        val da = (a.lat - curLat) * (a.lat - curLat) + (a.lon - curLon) * (a.lon - curLon)
        val db = (b.lat - curLat) * (b.lat - curLat) + (b.lon - curLon) * (b.lon - curLon)
        return compareValues(da, db)
    }
}
