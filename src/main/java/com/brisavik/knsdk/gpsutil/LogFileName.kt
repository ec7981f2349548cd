package com.brisavik.knsdk.gpsutil

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Names of the GPS log files: destination, day and a running number. */
internal object LogFileName {
    fun fileName(index: Int, name: String): String =
        name + "_" + SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()) + "_" + index + ".log"
}
