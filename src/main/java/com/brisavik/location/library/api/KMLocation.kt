/*
 * A location fix as the location library hands it on: Android's Location plus the library's own
 * fields (filter, validity, measurement and system times, time lag) and, for indoor fixes, an
 * IndoorLocInfo with floor, parking lot and indoor/outdoor status.
 */
package com.brisavik.location.library.api

import android.location.Location

/**
 * Open so that KMLocation2D can add plane coordinates on top of it.
 */
open class KMLocation : Location {

    var filter: KMFilter = KMFilter.VEHICLE
    /**
     * Java sees this as a plain field; isValid reads and writes this same field.
     */
    @JvmField var valid: Boolean = true
    var isValid: Boolean
        get() = valid
        set(value) { valid = value }
    var measurementUpdateSystemTime: Long = 0
    var latestMeasuredTime: Long = 0
    var estimatedTimeLag: Long = 0
    var openSkyAccuracy: Float = 0f
    var locFrom: String = ""
    var indoorLocInfo: IndoorLocInfo? = null

    constructor(provider: String) : super(provider)

    /**
     * Location's own fields come from super. The library's fields are copied only when loc is a
     * KMLocation; otherwise they keep their defaults. indoorLocInfo is copied through the data
     * class copy, so editing the new fix's info leaves the source's info untouched.
     */
    constructor(loc: Location) : super(loc) {
        if (loc is KMLocation) {
            filter = loc.filter
            valid = loc.valid
            measurementUpdateSystemTime = loc.measurementUpdateSystemTime
            latestMeasuredTime = loc.latestMeasuredTime
            estimatedTimeLag = loc.estimatedTimeLag
            openSkyAccuracy = loc.openSkyAccuracy
            locFrom = loc.locFrom
            indoorLocInfo = loc.indoorLocInfo?.copy()
        }
    }

    /**
     * OUT_TO_IN and IN_TO_OUT mark a change between the steady INDOOR and OUTDOOR states; status
     * is the integer form of each value, with UNKNOWN as -1.
     */
    enum class KMInOutStatus(val status: Int) {
        UNKNOWN(-1), OUTDOOR(0), INDOOR(1), OUT_TO_IN(2), IN_TO_OUT(3)
    }

    data class IndoorLocInfo(
        var floorDisplayName: String = "",
        var parkingLotId: String = "",
        var sourceCode: Int = 0,
        var phase: Int = 0,
        var isIndoor: Boolean = false,
        var mode: Int = 0,
        var velocity: Double = 0.0,
        var x: Double = 0.0,
        var y: Double = 0.0,
        var scc: Double = 0.0,
        var scr: Double = 0.0,
        var absoluteHeading: Double = 0.0,
        var calculatedTime: Long = 0,
        var indoorValidity: Boolean = false,
        var indoorValidityFlag: Int = 0,
        var inOutStatus: KMInOutStatus = KMInOutStatus.UNKNOWN,
        var parkingZone: String? = null
    )

    /**
     * Prints the Location fields and valid only; the library's other fields and indoorLocInfo are
     * left out.
     */
    override fun toString(): String =
        "KMLocation[$provider $latitude,$longitude acc=$accuracy t=$time speed=$speed bearing=$bearing valid=$valid]"
}
