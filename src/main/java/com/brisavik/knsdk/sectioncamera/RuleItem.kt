/*
 * One time rule of a section's limit: a daily window from start to end (hour and minute bytes,
 * end exclusive) and a flag byte per weekday (Sunday first, 1 = the rule applies that day).
 */
package com.brisavik.knsdk.sectioncamera

import com.brisavik.knsdk.actor.ByteReader

class RuleItem(aBr: ByteReader) {
    private val startHour: Int = aBr.readByte()
    private val startMinute: Int = aBr.readByte()
    private val endHour: Int = aBr.readByte()
    private val endMinute: Int = aBr.readByte()
    private val dayFlags: ByteArray = aBr.readBytes(7)

    fun startHour() = startHour
    fun startMinute() = startMinute
    fun endHour() = endHour
    fun endMinute() = endMinute
    fun dayFlags() = dayFlags

    override fun toString() =
        "RuleItem(%02d%02d~%02d%02d, days=%s)".format(startHour, startMinute, endHour, endMinute, dayFlags.joinToString(""))
}
