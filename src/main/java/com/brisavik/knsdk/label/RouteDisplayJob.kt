/*
 * Sends a batch of routes to a route-rendering actor and reports the outcome through an optional
 * callback. With caching on, it builds an indoor range map from the manager and routes, stores one
 * route in MeshCacheStore and passes the map along with the request. Without caching, it clears
 * the range map and sets the user location's destination instead. When the manager is not ready,
 * run suspends until the actor completes the deferred. Afterwards it closes the channel and resets
 * the manager's segment state.
 */
package com.brisavik.knsdk.label

import com.brisavik.knsdk.common.network.analytixlog.KNRouteDisplayFailType
import com.brisavik.knsdk.common.network.analytixlog.KNRouteDisplayFailType.KNRouteDisplayFailType_PolyLine
import com.brisavik.knsdk.common.util.FloatPoint
import com.brisavik.knsdk.display.MeshCacheStore
import com.brisavik.knsdk.listener.ChannelRequest
import com.brisavik.knsdk.listener.createRouteActor
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.ConcurrentHashMap

/**
 * 다중 루트를 렌더러 액터에 전송해 생성하는 디스플레이 작업 클래스입니다.
 * - 캐시 여부에 따라 실내 범위 맵을 구성하고 채널을 통해 요청합니다.
 * - 첫 루트의 drkey가 현재 위치 루트의 drkey와 같은지 평가하여 콜백으로 결과를 전달합니다.
 */
class RouteDisplayJob(
    private val routes: List<KNRoute>,
    private val callback: ((KNRouteDisplayFailType?, List<KNRoute>, Boolean?) -> Unit)?,
    private val useCache: Boolean,
    private val manager: RouteArrowLayer
) {


    suspend fun run(scope: CoroutineScope) {
        // Input validation
        if (routes.isEmpty()) {
            // An empty list is reported as a polyline failure, with no drkey comparison (null).
            callback?.invoke(KNRouteDisplayFailType_PolyLine, routes, null)
            return
        }

        // Build range map
        val rangeMap = if (useCache) {
            val built = manager.buildIndoorRangeMap(routes)

            // An empty range map ends the run before any request is sent, and the callback is not
            // invoked.
            if (built.isEmpty()) return

            // Add route to cache using MeshCacheStore
            val item = manager.routeListCopy.firstOrNull() ?: routes.firstOrNull()
            item?.let {
                // The key joins link count and hash code, e.g. 12 links and hash 345 give
                // "12_345"; a null linkList gives "null_345".
                val cacheKey = "${it.links?.size}_${it.hashCode()}"
                MeshCacheStore.routeCache[cacheKey] = it
            }

            built
        } else {
            ConcurrentHashMap()
        }

        // This runs before the send because the request reads manager.indoorRangeMap when caching
        // is on.
        manager.indoorRangeMap = rangeMap

        if (!useCache) {
            val endPoint = routes.first().routeGeometry?.polyline?.points?.lastOrNull()
            // If the first route has no geometry points, the destination falls back to the
            // renderer's current position.
            val finalUniPoint = endPoint?.let {
                FloatPoint(it.x.toFloat(), it.y.toFloat())
            } ?: FloatPoint(
                manager.absRenderer.cameraState.position.x,
                manager.absRenderer.cameraState.position.y
            )

            manager.absRenderer.userLocation?.setDestinationPoint(finalUniPoint)
        }

        val ch = scope.createRouteActor<Int>(manager.absRenderer)
        val deferred = CompletableDeferred<Int>()

        // Request flags differ by cache use and by whether a callback is set
        if (callback == null) {
            ch.send(
                ChannelRequest(
                    if (useCache) 257 else 1,
                    routes,
                    if (useCache) manager.indoorRangeMap else null,
                    if (!manager.isReady) deferred else null
                )
            )
        } else {
            ch.send(
                ChannelRequest(
                    if (useCache) 273 else 17,
                    routes,
                    if (useCache) manager.indoorRangeMap else null,
                    if (!manager.isReady) deferred else null
                )
            )
        }

        // The deferred is attached only when the manager is not ready, so only then is there a
        // result to await; otherwise rt is -1.
        val rt = if (!manager.isReady) deferred.await() else -1
        val firstDrkey = routes.firstOrNull()?.drkey
        val managerDrkey = manager.currentLocation?.route?.drkey
        // Two null drkeys compare equal, so this is true when both the first route and the current
        // route lack one.
        val isDidRoute = firstDrkey == managerDrkey

        val failType: KNRouteDisplayFailType? = when {
            // Only a negative rt, such as the -1 used when no wait happened, yields no failure
            // type; every other value maps to a polyline failure.
            rt < 0 -> null
            rt == 0 -> KNRouteDisplayFailType_PolyLine
            rt == 1 -> KNRouteDisplayFailType_PolyLine
            else -> KNRouteDisplayFailType_PolyLine
        }
        callback?.invoke(failType, routes, isDidRoute)

        // The channel is closed only after the callback has run.
        ch.close()
        manager.resetMainLastIdx()
        manager.mainBusy.set(true)
        // Only the cached path also resets the sub segment and sets subBusy.
        if (useCache) {
            manager.resetSubLastIdx()
            manager.subBusy.set(true)
        } else {
            manager.resetMainLastIdx()
            manager.mainBusy.set(true)
        }
    }
}
