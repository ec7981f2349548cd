/*
 * Lets JavaScript in a map page extend the mock route: each tap becomes a new waypoint at the end
 * of the engine's list.
 */
package kr.velvabex.cluster.ui.admin

import android.webkit.JavascriptInterface
import android.webkit.WebView
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.location.RouteLatLng

class MapTapBridge(
    private val webView: WebView,
    private val container: AppContainer,
) {
    // Called from the map page's JavaScript; appends the tapped point to the mock route on the UI thread.
    @JavascriptInterface
    fun onMapTap(lat: Double, lon: Double) {
        webView.post {
            // Reads the current list and replaces it whole, with the new point appended last, so
            // the waypoints stay in tap order.
            val current = container.mockRouteEngine.state.value.waypoints
            container.mockRouteEngine.setWaypoints(current + RouteLatLng(lat, lon), false)
        }
    }
}
