package com.brisavik.knsdk.listener

import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute

/** Hears what a touch of the map hit among the drawn routes: a route and its index, or none. */
interface AngleUtils {
    fun onRouteSelected(route: KNRoute, index: Int)

    fun onMissClick()
}
