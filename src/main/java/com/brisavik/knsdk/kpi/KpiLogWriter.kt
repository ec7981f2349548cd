/*
 * Writes KPI lines to files/kpi/<key>.log of the app: a drive's record, and the frame rate and
 * bad-frame count of its map view.
 */
package com.brisavik.knsdk.kpi

import com.brisavik.knsdk.KNSDK
import java.io.File

object KpiLogWriter {
    fun fileOf(key: String): File = File(File(KNSDK.appContext.filesDir, "kpi").apply { mkdirs() }, "$key.log")

    fun appendRecord(key: String, record: KpiRecorder.Record) {
        fileOf(key).appendText(
            "record trans=${record.transId} start=${record.startName} goal=${record.goalName} " +
                "startTime=${record.startTime} battery=${record.batteryLevel} ${record.cpuInfo} " +
                "${record.memInfo} ${record.netInfo} device=${record.deviceInfo}\n"
        )
    }

    fun write(key: String, averageFps: Float, badFrameCount: Int, state: Any?) {
        fileOf(key).appendText("fps=$averageFps badFrames=$badFrameCount state=$state\n")
    }
}
