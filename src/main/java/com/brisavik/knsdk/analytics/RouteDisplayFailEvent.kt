/*
 * Analytix entry for a route that could not be shown: the failure kind, the route's drkey and the
 * trip's transaction id.
 */
package com.brisavik.knsdk.analytics

import com.brisavik.knsdk.analytix.AnalytixLog
import com.brisavik.knsdk.common.network.analytixlog.KNRouteDisplayFailType

class RouteDisplayFailEvent(failType: KNRouteDisplayFailType, drkey: String, transId: String) :
    AnalytixLog("routeDisplayFail", "${failType.name} $drkey", transId)
