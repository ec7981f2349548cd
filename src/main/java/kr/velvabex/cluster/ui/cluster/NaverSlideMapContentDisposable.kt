/*
 * Releases a Naver map's resources when its Compose DisposableEffect ends: the lifecycle observer
 * is removed, each path overlay, marker and hazard marker is detached from the map and its
 * caller-owned list emptied, and the map view is then paused, stopped and destroyed in that order.
 */
package kr.velvabex.cluster.ui.cluster

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.naver.maps.map.MapView
import com.naver.maps.map.overlay.Marker
import com.naver.maps.map.overlay.PathOverlay

class NaverSlideMapContentDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val pathOverlays: MutableList<PathOverlay>,
    private val markers: MutableList<Marker>,
    private val hazardMarkers: MutableList<Marker>,
    private val disposableScope: DisposableEffectScope,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        // Unregistering first keeps the observer from receiving lifecycle events while the map
        // view is being destroyed.
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Failures while detaching overlays or tearing down the map view are ignored.
        pathOverlays.forEach { disposableScope.runCatching { it.setMap(null) } }
        pathOverlays.clear()
        markers.forEach { disposableScope.runCatching { it.setMap(null) } }
        markers.clear()
        hazardMarkers.forEach { disposableScope.runCatching { it.setMap(null) } }
        hazardMarkers.clear()
        disposableScope.runCatching {
            mapView.onPause()
            mapView.onStop()
            mapView.onDestroy()
        }
    }
}
