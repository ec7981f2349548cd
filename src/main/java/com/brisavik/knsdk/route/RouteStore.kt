/*
 * The renderer's routes as the route actor holds them: fetchRoutes(false) the routes displayed
 * (routeList, request 4), fetchRoutes(true) the indoor routes (routeListCopy, request 3).
 */
package com.brisavik.knsdk.route

import com.brisavik.knsdk.label.fetchFlaggedListRequest
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import kotlinx.coroutines.coroutineScope

class RouteStore(private val renderer: MapRenderer) {
    @Suppress("UNCHECKED_CAST")
    suspend fun fetchRoutes(flagged: Boolean): List<KNRoute> = coroutineScope {
        (fetchFlaggedListRequest(renderer.routeController, !flagged) as List<KNRoute>?) ?: emptyList()
    }
}
