/*
 * Indoor regions the gateway describes: each region's entrances (KATEC x/y, the entry point and
 * the heading at it) and the parking zones as polygons per floor.
 */
package com.brisavik.location.library.datalayer.repository.remote.model

class Entrance {
    var x: Double = 0.0
    var y: Double = 0.0
    var xEnter: Double = 0.0
    var yEnter: Double = 0.0
    var bearing: Float = 0f
}

class IndoorRegions {
    var entrances: List<Entrance>? = null
}

class IndoorZone {
    var name: String? = null
    var floor: String = ""
    var coordinates: List<Coordinate>? = null

    class Coordinate {
        var x: Double = 0.0
        var y: Double = 0.0
    }
}

enum class AbnormalCode { B02_LOGGING_ERROR, DELT_OVER_1SEC, FLOWABLE_INTERVAL_ERROR, LOGGING_ERROR }
