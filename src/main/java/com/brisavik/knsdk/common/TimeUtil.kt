/*
 * Time helpers for file names: BitmapAtlas names its dumps by toTimestamp and ages them by it.
 */
package com.brisavik.knsdk.common

import java.util.Calendar

object TimeUtil {
    /** Seconds since the epoch. */
    @JvmStatic
    fun toTimestamp(calendar: Calendar): Long = calendar.timeInMillis / 1000L

    /** Milliseconds from b to a. */
    @JvmStatic
    fun diffMillis(a: Calendar, b: Calendar): Long = a.timeInMillis - b.timeInMillis

    /** Seconds from b to a. */
    @JvmStatic
    fun diffSeconds(a: Calendar, b: Calendar): Float = diffMillis(a, b) / 1000f

    @JvmStatic
    fun secondsBetween(a: Calendar, b: Calendar): Float = diffSeconds(a, b)
}
