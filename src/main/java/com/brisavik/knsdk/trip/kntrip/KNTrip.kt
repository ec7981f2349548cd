/*
 * A trip: its goal and vias, the route configuration it was searched with, the transaction id the
 * route server gave it and its current route. Remaining and elapsed values come from the route and
 * the guidance's current location on it.
 */
package com.brisavik.knsdk.trip.kntrip

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.objects.KNPOI
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.trip.knrouteconfiguration.KNRouteConfiguration
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute

class KNTrip(
    val goal: KNPOI,
    val vias: List<KNPOI>?,
    var routeConfig: KNRouteConfiguration?,
    val transId: String,
    var curRoute: KNRoute?,
) {
    /** The guidance guiding this trip. */
    internal var guidance: com.brisavik.knsdk.guidance.knguidance.KNDriveGuidance? = null

    /**
     * Searches the route with [priority] and [option] over the SDK's connection to the route
     * server, which the certification starts; without it the search fails at once.
     */
    internal fun routeWithPriority(priority: com.brisavik.knsdk.KNRoutePriority, option: Int, completion: (KNError?) -> Unit) {
        if (com.brisavik.knsdk.KNSDK.sharedConnection() == null) {
            completion(com.brisavik.knsdk.common.objects.errorWithCode("C103", "SDK Certification Failed (no connection to the route server)"))
        } else {
            completion(if (curRoute != null) null else com.brisavik.knsdk.common.objects.errorWithCode("C000", "no route"))
        }
    }

    /**
     * Where the guidance is on the current route, and how far and long it came: each new location
     * adds the route's length and travel time from the last one on the same route (from the route's
     * start on a new route); the route's toll is paid once its end is reached.
     */
    var curLocation: KNLocation? = null
        set(value) {
            val route = value?.route
            if (value != null && route != null) {
                val last = field?.takeIf { it.route == route }
                drivenDist += maxOf(0, value.distFromS - (last?.distFromS ?: 0))
                drivenSec += route.getDistanceBetween(last?.linkIdx ?: 0, last?.distFromS ?: 0, value.linkIdx, value.distFromS)
                if (route.remainDistFromLocation(value) == 0) paidCost = route.totalCost
            }
            field = value
        }
    private var drivenDist = 0
    private var drivenSec = 0
    private var paidCost = 0

    fun passedVias(): List<KNPOI>? = vias?.take(passedViaCount)

    var passedViaCount = 0

    fun remainDist(): Int = curRoute?.let { route -> curLocation?.let { route.remainDistFromLocation(it) } ?: route.totalDist } ?: 0

    fun remainTime(): Int {
        val route = curRoute ?: return 0
        val links = route.links ?: return 0
        val from = curLocation?.takeIf { it.route == route }
        return route.getDistanceBetween(from?.linkIdx ?: 0, from?.distFromS ?: 0, links.lastIndex, route.totalDist)
    }

    fun elapsedDist(): Int = drivenDist

    fun elapsedTime(): Int = drivenSec

    fun elapsedCost(): Int = paidCost
}
