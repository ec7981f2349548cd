/*
 * Readings the local data sources publish: GNSS status snapshots, LTE cell snapshots and motion
 * sensor samples.
 */
package com.brisavik.location.library.datalayer.datasource.local.model

import android.location.GnssStatus

class GnssInfo(val msTime: Long, val gnssStatus: GnssStatus)

data class Lte(val ci: Int, val rsrp: Int, val earfcn: Int, val pci: Int)

class LteInfo {
    var timestamp: Long = 0
    var ltes: ArrayList<Lte>? = null
    var networkOperator: Int = 0

    override fun toString() = "LteInfo($timestamp, $networkOperator, $ltes)"
}

/** type follows Android's Sensor types: 1 accelerometer, 4 gyroscope, 6 pressure. */
class SensorData(val type: Int, val msTime: Long, val nanoTime: Long) {
    val accel = Axis()
    val gyro = Axis()
    var pressure: Float = 0f

    class Axis(var x: Float = 0f, var y: Float = 0f, var z: Float = 0f)
}
