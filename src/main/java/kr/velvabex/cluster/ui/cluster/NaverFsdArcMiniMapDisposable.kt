/*
 * Tears down a Naver map when its Compose DisposableEffect ends: it unregisters the lifecycle
 * observer, detaches every path overlay and hazard marker from the map, empties those caller-owned
 * lists so they hold no stale overlays, then pauses, stops and destroys the map view in lifecycle
 * order.
 */
package kr.velvabex.cluster.ui.cluster

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.naver.maps.map.MapView
import com.naver.maps.map.overlay.Marker
import com.naver.maps.map.overlay.PathOverlay

class NaverFsdArcMiniMapDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val pathOverlays: MutableList<PathOverlay>,
    private val hazardMarkers: MutableList<Marker>,
    private val disposableScope: DisposableEffectScope,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Failures while detaching overlays or tearing down the map view are ignored.
        pathOverlays.forEach { disposableScope.runCatching { it.setMap(null) } }
        pathOverlays.clear()
        hazardMarkers.forEach { disposableScope.runCatching { it.setMap(null) } }
        hazardMarkers.clear()
        // All three calls share one runCatching, so an exception in onPause also skips onStop and
        // onDestroy.
        disposableScope.runCatching {
            mapView.onPause()
            mapView.onStop()
            mapView.onDestroy()
        }
    }
}
