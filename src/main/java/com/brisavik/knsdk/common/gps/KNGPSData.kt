/*
 * One GPS fix in the SDK's KATEC coordinates: position, speed (km/h), heading (0-359, -1 unknown),
 * altitude, dilutions of precision and the trust flags of each value. It is built from an Android
 * Location, copied from another fix, or read from a 40-byte record of a GPS simulation file
 * (x, y, speed, angle, altitude, hdop, vdop as ints, the time as a long, then the valid and three
 * trust bytes).
 */
package com.brisavik.knsdk.common.gps

import android.location.Location
import com.brisavik.knsdk.actor.ByteReader
import com.brisavik.knsdk.common.category.toBoolean
import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.location.library.datalayer.repository.location.utils.extension.KNKATEC
import java.util.Calendar

class KNGPSData() {
    var valid = false
    var pos = DoublePoint(0.0, 0.0)
    var speed = 0
    var angle = -1
    var altitude = 0
    var hdop = 0
    var vdop = 0
    var openSkyAccuracy = 0
    var timestamp: Calendar = Calendar.getInstance()
    var posTrust = false
    var speedTrust = false
    var angleTrust = false
    var isOrigin = true
    /** The floor of an indoor fix (the location library's indoor info); RouteMatcher keeps to links of that floor. */
    var indoorLocInfo: com.brisavik.location.library.api.KMLocation.IndoorLocInfo? = null

    val intPos: IntPoint get() = IntPoint(pos.x.toInt(), pos.y.toInt())

    constructor(other: KNGPSData) : this() {
        valid = other.valid
        pos = DoublePoint(other.pos.x, other.pos.y)
        speed = other.speed
        angle = other.angle
        altitude = other.altitude
        hdop = other.hdop
        vdop = other.vdop
        openSkyAccuracy = other.openSkyAccuracy
        timestamp = other.timestamp.clone() as Calendar
        posTrust = other.posTrust
        speedTrust = other.speedTrust
        angleTrust = other.angleTrust
        isOrigin = other.isOrigin
        indoorLocInfo = other.indoorLocInfo
    }

    constructor(location: Location, trusted: Boolean = true) : this() {
        valid = true
        pos = KNKATEC.WGS84ToKATEC(location.longitude, location.latitude)
        speed = if (location.hasSpeed()) (location.speed * 3.6f).toInt() else 0
        angle = if (location.hasBearing()) location.bearing.toInt() % 360 else -1
        altitude = location.altitude.toInt()
        hdop = location.accuracy.toInt()
        timestamp = Calendar.getInstance().apply { timeInMillis = location.time }
        posTrust = trusted
        speedTrust = trusted && location.hasSpeed()
        angleTrust = trusted && location.hasBearing()
    }

    constructor(record: ByteArray) : this() {
        val reader = ByteReader(record)
        pos = DoublePoint(reader.readInt().toDouble(), reader.readInt().toDouble())
        speed = reader.readInt()
        angle = reader.readInt()
        altitude = reader.readInt()
        hdop = reader.readInt()
        vdop = reader.readInt()
        timestamp = Calendar.getInstance().apply { timeInMillis = reader.readLong() }
        valid = reader.readByte().toBoolean()
        posTrust = reader.readByte().toBoolean()
        speedTrust = reader.readByte().toBoolean()
        angleTrust = reader.readByte().toBoolean()
    }

    companion object {
        /** How many more timeouts may repeat the last fix before the GPS counts as lost. */
        var remainCount = 0
    }
}
