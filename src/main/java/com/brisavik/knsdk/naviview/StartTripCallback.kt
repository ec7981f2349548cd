/*
 * Completion handler for starting a trip. An error goes to the view's handleError. On success it
 * records the trip as current, starts guidance with the view's route and segment listeners, then
 * switches to the DriveNormal state. The routes argument is not read.
 */
package com.brisavik.knsdk.naviview

import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.trip.kntrip.KNTrip
import com.brisavik.knsdk.ui.view.KNNaviView
import com.brisavik.knsdk.ui.view.KNNaviViewState

internal class StartTripCallback(
    private val naviView: KNNaviView, private val trip: KNTrip
) : Function2<KNError?, List<*>?, Unit> {

    override fun invoke(
        error: KNError?,
        routes: List<*>?
    ) {
        val err = error
        if (err != null) {
            naviView.handleError(trip, err)
        } else {
            naviView.currentTrip = trip
            naviView.guidance.startWithTrip(
                trip, naviView.routeGuideListener, naviView.segmentGuideListener
            )
            naviView.setViewState(KNNaviViewState.DriveNormal)
        }
    }
}
