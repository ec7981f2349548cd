/*
 * Tears down a map view when a Compose effect is disposed.
 */
package kr.velvabex.cluster.ui.carbook

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.naver.maps.map.MapView

/** Detaches the lifecycle observer and tears down the MapView's Android lifecycle. */
private class MapViewDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val scope: DisposableEffectScope,
    private val mapView: MapView
) : DisposableEffectResult {
    override fun dispose() {
        // Removed first so no later host lifecycle event can reach the view after it is destroyed.
        lifecycleOwner.lifecycle.removeObserver(observer)
        with(scope) {
            // Calls run in lifecycle order; any throw is caught and dropped so dispose still
            // returns.
            runCatching {
                mapView.onPause()
                mapView.onStop()
                mapView.onDestroy()
            }
        }
    }
}
