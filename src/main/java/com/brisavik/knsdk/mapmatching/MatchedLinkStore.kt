package com.brisavik.knsdk.mapmatching

import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.trip.kntrip.knroute.KNRouteLink

/** The route link last confirmed by the network matcher, shared by every route matcher. */
internal object MatchedLinkStore {
    var link: KNRouteLink? = null
    var point: IntPoint = IntPoint()
}
