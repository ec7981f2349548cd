/*
 * The KPI records of the map views' drives, one per logger key: the trip's names and start, and a
 * snapshot of the device (battery, CPU, memory, network traffic) taken when the record is made.
 */
package com.brisavik.knsdk.kpi

import android.net.TrafficStats
import android.os.Build
import android.os.Process
import com.brisavik.knsdk.KNSDK
import java.util.Calendar
import java.util.concurrent.ConcurrentHashMap

object KpiRecorder {
    val records = ConcurrentHashMap<String, Record>()

    class Record(var startTime: Long) {
        var transId: String = ""
        var calendar: Calendar? = null
        var startName: String = ""
        var goalName: String = ""
        var batteryLevel: Float = 0f
        var cpuInfo: String = ""
        var memInfo: String = ""
        var netInfo: String = ""
        var deviceInfo: String = ""
    }

    /** CPU time the process has used since it started. */
    fun readCpuInfo(record: Record): String = "cpu=${Process.getElapsedCpuTime()}ms"

    fun readMemInfo(record: Record): String {
        val rt = Runtime.getRuntime()
        return "mem=${(rt.totalMemory() - rt.freeMemory()) / 1024}KB/${rt.maxMemory() / 1024}KB"
    }

    fun readNetInfo(record: Record): String {
        val uid = KNSDK.appContext.applicationInfo.uid
        return "net=rx${TrafficStats.getUidRxBytes(uid)}B,tx${TrafficStats.getUidTxBytes(uid)}B"
    }

    fun readDeviceInfo(): String = "${Build.MANUFACTURER} ${Build.MODEL} SDK${Build.VERSION.SDK_INT}"
}
