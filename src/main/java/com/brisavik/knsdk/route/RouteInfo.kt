/*
 * A safety record along a route: its id and code, its position, its section on the route (the
 * distance from the route's start and what remains, at its start and at its end), its raw parameter
 * (a speed limit for cameras and sections), the route link and vertex it lies on, and for a
 * half-section record (code 696) the time and value of its half. It is written and read back with
 * the caught section records.
 */
package com.brisavik.knsdk.route

import com.brisavik.knsdk.actor.ByteReader
import com.brisavik.knsdk.actor.ByteWriter
import com.brisavik.knsdk.actor.GeoPoint
import com.brisavik.knsdk.common.protocol.KNSerializable
import com.brisavik.knsdk.common.util.IntPoint
import java.util.Calendar

open class RouteInfo(
    var safetyId: Int,
    var code: Short,
    var pos: IntPoint,
    var section: GeoPoint,
    var sectionEnd: GeoPoint,
    var safetyParam: Short,
    var linkIdx: Int,
    var vertexIdx: Int,
    var calendar: Calendar?,
    var halfValue: Int?,
) : KNSerializable {
    /** The parameter as an unsigned value. */
    fun safetyParamValue(): Int = safetyParam.toInt() and 0xFFFF

    override fun serialize(aBw: ByteWriter) {
        aBw.writeInt(safetyId)
        aBw.writeInt(code.toInt())
        aBw.writeInt(pos.x)
        aBw.writeInt(pos.y)
        for (point in listOf(section, sectionEnd)) {
            aBw.writeInt(point.distance)
            aBw.writeInt(point.remainDistance)
        }
        aBw.writeInt(safetyParam.toInt())
        aBw.writeInt(linkIdx)
        aBw.writeInt(vertexIdx)
        aBw.writeLong(calendar?.timeInMillis ?: -1L)
        aBw.writeInt(halfValue ?: Int.MIN_VALUE)
    }

    override fun deSerialize(aBr: ByteReader): Boolean = try {
        safetyId = aBr.readInt()
        code = aBr.readInt().toShort()
        pos = IntPoint(aBr.readInt(), aBr.readInt())
        section = GeoPoint(aBr.readInt(), aBr.readInt())
        sectionEnd = GeoPoint(aBr.readInt(), aBr.readInt())
        safetyParam = aBr.readInt().toShort()
        linkIdx = aBr.readInt()
        vertexIdx = aBr.readInt()
        calendar = aBr.readLong().takeIf { it >= 0 }?.let { millis -> Calendar.getInstance().apply { timeInMillis = millis } }
        halfValue = aBr.readInt().takeIf { it != Int.MIN_VALUE }
        true
    } catch (e: java.nio.BufferUnderflowException) {
        false
    }
}
