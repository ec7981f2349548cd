/*
 * A KMLocation with its position in KATEC plane metres (x, y) and its velocity split into
 * east (vx) and north (vy) components from speed and bearing, as the Kalman filter works on them.
 */
package com.brisavik.location.library.datalayer.repository.location.model

import android.location.Location
import com.brisavik.location.library.api.KMLocation
import com.brisavik.location.library.datalayer.repository.location.utils.extension.KNKATEC
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class KMLocation2D(loc: Location) : KMLocation(loc) {
    var x: Double = 0.0
    var y: Double = 0.0
    /** Set for fixes handed in from outside the library; the filter trusts them most. */
    var externalFlag: Boolean = false

    val vx: Double get() = speed * sin(Math.toRadians(bearing.toDouble()))
    val vy: Double get() = speed * cos(Math.toRadians(bearing.toDouble()))

    init {
        if (loc is KMLocation2D) {
            x = loc.x
            y = loc.y
            externalFlag = loc.externalFlag
        } else {
            val katec = KNKATEC.WGS84ToKATEC(loc.longitude, loc.latitude)
            x = katec.x
            y = katec.y
        }
    }

    /** Moves the fix to the plane point (x, y), keeping latitude and longitude in step. */
    fun updatePositionFrom2D(x: Double, y: Double) {
        this.x = x
        this.y = y
        val wgs = KNKATEC.KATECToWGS84(x, y)
        longitude = wgs.x
        latitude = wgs.y
    }

    fun distance2DTo(x: Double, y: Double): Double = sqrt((this.x - x) * (this.x - x) + (this.y - y) * (this.y - y))
}

class ValidityModel(val result: Boolean, val reason: String)
