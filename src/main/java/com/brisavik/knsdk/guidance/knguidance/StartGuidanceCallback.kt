package com.brisavik.knsdk.guidance.knguidance

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.trip.kntrip.KNTrip

/** The route search's answer for a trip: the guidance takes the route if the trip is still its own. */
internal class StartGuidanceCallback(val guidance: KNDriveGuidance, val trip: KNTrip) : (KNError?) -> Unit {
    override fun invoke(error: KNError?) {
        if (guidance.trip != trip) return
        if (error != null) {
            guidance.routePending = true
            return
        }
        guidance.initGuideWithRouteContainer(trip.curRoute, true)
        guidance.guideReady = true
        guidance.routeGuideListener?.invoke(trip.curRoute)
        guidance.segmentGuideListener?.invoke(guidance.guideManager().guides)
    }
}
