package com.brisavik.knsdk.common.network.analytixlog

/** Why a route could not be shown on the map, for its analytix log: its line or the car's point. */
enum class KNRouteDisplayFailType {
    KNRouteDisplayFailType_PolyLine,
    KNRouteDisplayFailType_CarPoint
}
