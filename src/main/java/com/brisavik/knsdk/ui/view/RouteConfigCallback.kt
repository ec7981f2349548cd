/*
 * Callback for a route request. On success it gives the new trip the current guidance trip's route
 * settings, or defaults for the view's car type, and then switches guidance to that trip.
 */
package com.brisavik.knsdk.ui.view

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.trip.knrouteconfiguration.KNRouteConfiguration
import com.brisavik.knsdk.trip.kntrip.KNTrip

class RouteConfigCallback(private val naviView: KNNaviView): Function2<KNError?, KNTrip?, Unit> {
    override fun invoke(error: KNError?, trip: KNTrip?) {
        // A non-null error skips everything, and so does a null trip.
        error ?: trip?.let { newTrip ->
            newTrip.routeConfig = naviView.guidance.trip?.routeConfig ?: KNRouteConfiguration(naviView.carType)
            naviView.goToNewGoal(newTrip)
        }
    }
}
