/*
 * Handles each GPS fix by storing it on the engine, feeding heading estimates to the smoother, and
 * launching a POI fetch around the position.
 */
package kr.velvabex.cluster.engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kr.velvabex.cluster.location.GeoMath
import kr.velvabex.cluster.location.LocationFix

class GpsFixCollector(
    private val owner: InstrumentEngine,
    private val scope: CoroutineScope,
) : FlowCollector<LocationFix> {
    override suspend fun emit(fix: LocationFix) {
        owner.latestFix = fix
        // A NaN anchor means no fix has been seen yet, so the first fix only sets the anchor.
        if (owner.anchorLat.isNaN()) {
            owner.anchorLat = fix.lat; owner.anchorLon = fix.lon
        } else if (GeoMath.distanceM(owner.anchorLat, owner.anchorLon, fix.lat, fix.lon) >= 6.0) {
            val trajBearing = GeoMath.bearingDeg(owner.anchorLat, owner.anchorLon, fix.lat, fix.lon)
            owner.headingSmoother.update(trajBearing)
            owner.anchorLat = fix.lat; owner.anchorLon = fix.lon
        }
        // 속도 ≥ 12km/h: GPS 방위를 smoother에 주입.
        fix.bearingDeg?.takeIf { (fix.speedKmh ?: 0f) >= 12f }?.let { owner.headingSmoother.update(it.toDouble()) }
        // Launched in scope, so emit returns without waiting for the POI lookup.
        scope.launch { owner.poiRepository.ensureAround(fix.lat, fix.lon) }
    }
}
