/*
 * The route-drawing side of a MapRenderer (its routeRenderer): for type 1 (the main, outdoor routes)
 * and type 2 (the sub, indoor routes) it says whether they and their arrows are shown, asks the
 * route actor (through the label fetch requests) for the routes, their vertex lists and their
 * colour buffers, syncs the user location onto them, and builds their arrows on the route layer.
 */
package com.brisavik.knsdk.label

import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.maprender.MapRenderer
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.coroutineScope

@Suppress("UNCHECKED_CAST")
class MapViewRenderer(val owner: MapRenderer) {
    var type1Enabled: Boolean = true
    var type2Enabled: Boolean = true
    var type1ArrowEnabled: Boolean = true
    var type2ArrowEnabled: Boolean = true

    /** Whether route arrows are drawn at all. */
    val arrowVisible: AtomicBoolean = AtomicBoolean(true)

    val type1Routes: List<KNRoute>
        get() = owner.routeController.routeListCopy

    val type2Routes: List<KNRoute>
        get() = owner.routeController.routeList

    /** Index of the route point the user is at, and the last index the arrows were built from. */
    fun currentIndex(type1: Boolean): Int = owner.routeController.startIndex(!type1)

    fun passedIndex(type1: Boolean): Int = owner.routeController.lastIdx(!type1)

    suspend fun routes(type1: Boolean): List<KNRoute> = coroutineScope {
        (fetchFlaggedListRequest(owner.routeController, !type1) as List<KNRoute>?) ?: emptyList()
    }

    suspend fun routeItems(type1: Boolean): List<FloatArray> = coroutineScope {
        (fetchCountedListRequest(owner.routeController, !type1) as List<FloatArray>?) ?: emptyList()
    }

    suspend fun syncLocation(type1: Boolean): Boolean = coroutineScope {
        syncUserLocationCoroutine(type1, owner.routeController)
    }

    /** Colour buffers of the main routes, by route index. */
    suspend fun type1Extras(): HashMap<Int, ArrayList<FloatArray>> = coroutineScope {
        (fetchMapRequest(owner.routeController) as HashMap<Int, ArrayList<FloatArray>>?) ?: HashMap()
    }

    /** Colour buffers of the indoor routes of the current floor. */
    suspend fun type2Extras(): ArrayList<FloatArray> = coroutineScope {
        (fetchArrayListRequest(owner.routeController) as ArrayList<FloatArray>?) ?: ArrayList()
    }

    fun prepareArrows(type1: Boolean, routes: List<KNRoute>, items: List<FloatArray>, extraList: Any) {
        if (type1) {
            owner.routeController.updateArrow(false, routes, items, routeBorderColorCloned = extraList as HashMap<Int, ArrayList<FloatArray>>)
        } else {
            owner.routeController.updateArrow(true, routes, items, routeIndoorColorCloned = extraList as ArrayList<FloatArray>)
        }
    }

    /** The user's position on the main (or, alternate, the indoor) route. */
    fun getCurrentPosition(alternate: Boolean): IntPoint {
        val location = if (alternate) owner.routeController.subLocation else owner.routeController.mainLocation
        return location?.let { IntPoint(it.pos.x.toInt(), it.pos.y.toInt()) } ?: IntPoint()
    }
}
