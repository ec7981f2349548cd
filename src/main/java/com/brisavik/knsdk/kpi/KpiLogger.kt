/*
 * KPI logging of one map view: enabled when logging is asked for with a positive interval, it
 * writes to the view's KPI file (logger) under its key, and its timer adds the record's line once
 * the interval has passed.
 */
package com.brisavik.knsdk.kpi

import java.io.File
import java.util.Timer
import java.util.TimerTask

class KpiLogger(mapViewId: String, startLogging: Boolean, loggingInterval: Long) {
    val key: String = "kpi_$mapViewId"
    val enabled: Boolean = startLogging && loggingInterval > 0
    val delay: Long = loggingInterval
    val logger: File? = if (enabled) KpiLogWriter.fileOf(key) else null
    var isRunning: Boolean = enabled
    var timer: Timer? = if (enabled) Timer(key, true) else null
    var timerTask: TimerTask? = newTimerTask()

    /** A Timer runs a task once only, so each start of the logging schedules a new one. */
    fun newTimerTask(): TimerTask = object : TimerTask() {
        override fun run() {
            val record = KpiRecorder.records[key] ?: return
            if (isRunning) KpiLogWriter.appendRecord(key, record)
        }
    }
}
