/*
 * Stores a safety segment together with a time, an optional RouteInfo and an int, and converts the
 * record to and from bytes. serialize writes the segment, the time in milliseconds, a presence
 * flag, the RouteInfo if present, and then extra. deSerialize reads the fields back in that same
 * order, so the two methods must change together.
 */
package com.brisavik.knsdk.sectioncamera

import com.brisavik.knsdk.actor.ByteReader
import com.brisavik.knsdk.actor.ByteWriter
import com.brisavik.knsdk.actor.GeoPoint
import com.brisavik.knsdk.common.category.toBoolean
import com.brisavik.knsdk.common.protocol.KNSerializable
import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.route.RouteInfo
import java.util.Calendar

class CaughtRecord(
    sectionSafety: SegmentGuidance,
    caughtTime: Calendar,
    caughtInfo: RouteInfo?,
    extra: Int
): KNSerializable {
    var sectionSafety: SegmentGuidance = sectionSafety
    var caughtTime: Calendar = caughtTime
    var caughtInfo: RouteInfo? = caughtInfo
    var extra: Int = extra
    /** The record's extra value: how far past the start of its first link the section starts. */
    val linkOffset: Int get() = extra
    /**
     * Returns false only when the embedded RouteInfo fails to read, in which case extra is left
     * unread; a false presence flag leaves caughtInfo as it was.
     */
    override fun deSerialize(aBr: ByteReader): Boolean {
        if (sectionSafety == null) sectionSafety = SegmentGuidance();
        (sectionSafety as SegmentGuidance).deSerialize(aBr);

        if (caughtTime == null) {
            caughtTime = Calendar.getInstance();
        }
        (caughtTime as Calendar).timeInMillis = aBr.readLong();

        val aCaughtPresent = toBoolean(aBr.readByte())
        if (aCaughtPresent) {
            caughtInfo = RouteInfo(-1,(-1).toShort(), IntPoint(-1,-1), GeoPoint(-1,-1), GeoPoint(-1,-1),(-1).toShort(),-1,-1,null,null)
            if (!caughtInfo!!.deSerialize(aBr)) return false;
        }

        extra = aBr.readInt();
        return true;
    }

    override fun serialize(aBw: ByteWriter) {
        sectionSafety.serialize(aBw)
        aBw.writeLong(caughtTime.timeInMillis)
        // The flag byte tells deSerialize whether RouteInfo bytes follow.
        aBw.writeBoolean(caughtInfo!=null)
        if(caughtInfo!=null){caughtInfo?.serialize(aBw)}
        aBw.writeInt(extra)
    }

}
