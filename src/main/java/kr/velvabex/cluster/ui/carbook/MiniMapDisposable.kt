/*
 * Tears down a mini map when a Compose effect leaves composition: it stops lifecycle callbacks,
 * detaches overlays, empties the shared overlay list, then shuts the map view down.
 */
package kr.velvabex.cluster.ui.carbook

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.naver.maps.map.MapView
import com.naver.maps.map.overlay.Marker
import com.naver.maps.map.overlay.PathOverlay

internal class MiniMapDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val activeOverlays: MutableList<Any>,
    private val scope: DisposableEffectScope,
    private val mapView: MapView,
) : DisposableEffectResult {
    override fun dispose() {
        // Done first so the observer gets no lifecycle events while the map is being torn down.
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Detach every overlay still attached to the mini map.
        activeOverlays.forEach { overlay ->
            when (overlay) {
                is Marker -> overlay.map = null
                is PathOverlay -> overlay.map = null
            }
        }
        // The list is shared with the caller, so clearing it also drops entries that are neither
        // Marker nor PathOverlay.
        activeOverlays.clear()
        scope.runCatching {
            // Runs in pause, stop, destroy order; runCatching keeps any thrown exception from
            // escaping dispose.
            mapView.onPause(); mapView.onStop(); mapView.onDestroy()
        }
    }
}
