package com.brisavik.knsdk.trip.kntrip.knroute

/** Where a route comes from: the road network, or an indoor (parking) network. */
enum class KNRouteSource {
    KNRouteSource_Network,
    KNRouteSource_Indoor
}
