/*
 * Time helpers for file names: BitmapAtlas names its dumps by toTimestamp and ages them by it.
 */
package com.brisavik.knsdk.common

import java.util.Calendar

object TimeUtil {
    /** Seconds since the epoch. */
    @JvmStatic
    fun toTimestamp(calendar: Calendar): Long = calendar.timeInMillis / 1000L
}
