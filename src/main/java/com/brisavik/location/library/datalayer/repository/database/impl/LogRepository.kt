/*
 * Records a trip's diagnostic data (console lines, accelerometer, gyroscope and pressure samples,
 * satellite status, LTE cell readings and computed locations) as rows for the local database while
 * a logging session is active. startLogging must run first. It sets reqId from the start time,
 * resets the sensor batches, raises the logging flag and sends trip metadata. Each save method
 * then checks the flag, the sandbox switch, a non-empty transId and its own entry in
 * logUploadPolicy.files. It builds ContentValues keyed by reqId and transId and hands them to the
 * write methods inherited from DataBaseRepository. stopLogging lowers the flag and returns the
 * session ids.
 */
package com.brisavik.location.library.datalayer.repository.database.impl

import android.content.ContentValues
import android.os.Build
import com.google.flatbuffers.FlatBufferBuilder
import com.brisavik.location.library.LocationSDK
import com.brisavik.location.library.api.KMLocation
import com.brisavik.location.library.api.impl.KMLocationManager
import com.brisavik.location.library.datalayer.datasource.local.model.GnssInfo
import com.brisavik.location.library.datalayer.datasource.local.model.LteInfo
import com.brisavik.location.library.datalayer.datasource.local.model.SensorData
import com.brisavik.location.library.datalayer.repository.database.DataBaseRepository
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

internal class LogRepository : DataBaseRepository() {

    /**
     * Pairs the session's reqId with the transId currently held by SharedRepository; reqId stays
     * empty until startLogging has run once under an enabled policy.
     */
    override fun getCurrentIdInfo(): IdInfo {
        return IdInfo(reqId, SharedRepository.transId)
    }

    /**
     * Only this on/off flag is atomic; the buffers, counters and reqId below are plain fields.
     */
    private val logging = AtomicBoolean(false)
    private var reqId = ""

    /**
     * Collects console lines that arrive while logging is off, one per line ending in a newline,
     * so they can be stored together once logging is on.
     */
    private val consoleBuffer = StringBuilder()
    private val accelBuffer = StringBuilder()
    private val gyroBuffer = StringBuilder()
    private val pressureBuffer = StringBuilder()

    /**
     * Each counter holds how many samples sit in its buffer, ranging from 0 to 20; startLogging
     * resets all three along with their buffers.
     */
    private var accelCount = 0
    private var gyroCount = 0
    private var pressureCount = 0

    /**
     * Every line goes to LocationSDK.logging first, so the sandbox and policy checks below only
     * decide whether it is also stored.
     */
    fun saveLog(contents: String) {
        LocationSDK.logging(contents, KMLocationManager.consolePrint)
        if (!KMLocationManager.useSandbox) return
        // While logging is off, lines are buffered only under a policy that stores console lines,
        // and the buffer is cleared only after it has been written.
        if (!logging.get()) {
            val policy = SharedRepository.config.functionEnable.logUploadPolicy
            if (policy.enable && policy.files?.contains("console") == true) consoleBuffer.append("$contents\n")
        } else {
            val sharedState = SharedRepository
            val files = sharedState.config.functionEnable.logUploadPolicy.files
            // A null files list makes the comparison false, so nothing is written and any buffered
            // lines stay buffered for a later call.
            if (files?.contains("console") == true && sharedState.transId != "") {
                if (consoleBuffer.isNotEmpty()) {
                    // Drops the final newline so the joined block looks like lines joined by
                    // newlines; for example "a\nb\n" is stored as "a\nb".
                    consoleBuffer.deleteCharAt(consoleBuffer.length - 1)
                    writeLogToDB(ContentValues().apply {
                        put("reqId", reqId)
                        put("transId", sharedState.transId)
                        put("logContent", consoleBuffer.toString())
                    })
                    consoleBuffer.clear()
                }
                // Buffered lines are written before the current line, which keeps rows in arrival
                // order.
                writeLogToDB(ContentValues().apply {
                    put("reqId", reqId)
                    put("transId", sharedState.transId)
                    put("logContent", contents)
                })
            }
        }
    }

    /**
     * Samples are batched per sensor type and only types 1, 4 and 6 are handled; any other type
     * falls through the when and is ignored.
     */
    fun saveSensorData(sensorData: SensorData) {
        if (!logging.get() || !KMLocationManager.useSandbox) return
        val sharedState = SharedRepository
        if (sharedState.transId == "") return
        when (sensorData.type) {
            // accelerometer
            1 -> {
                val files = sharedState.config.functionEnable.logUploadPolicy.files
                if (files?.contains("acc") != true) return
                // A batch is written as one row once its count has reached 20, then the buffer
                // restarts holding the current sample. Each entry has the form
                // "msTime,nanoTime,x,y,z/", so a batch row is a slash-separated string.
                if (accelCount < 20) {
                    accelBuffer.append(
                        "${sensorData.msTime},${sensorData.nanoTime},${sensorData.accel.x},${sensorData.accel.y},${sensorData.accel.z}/"
                    )
                    accelCount++
                } else {
                    writeSensorToDB(ContentValues().apply {
                        put("reqId", reqId)
                        put("transId", sharedState.transId)
                        put("type", sensorData.type.toString())
                        put("sensorStr", accelBuffer.toString())
                    })
                    accelBuffer.clear()
                    accelBuffer.append(
                        "${sensorData.msTime},${sensorData.nanoTime},${sensorData.accel.x},${sensorData.accel.y},${sensorData.accel.z}/"
                    )
                    accelCount = 1
                }
            }
            // gyroscope
            4 -> {
                val files = sharedState.config.functionEnable.logUploadPolicy.files
                if (files?.contains("gyro") != true) return

                if (gyroCount < 20) {
                    gyroBuffer.append(
                        "${sensorData.msTime},${sensorData.nanoTime},${sensorData.gyro.x},${sensorData.gyro.y},${sensorData.gyro.z}/"
                    )
                    gyroCount++
                } else {
                    writeSensorToDB(ContentValues().apply {
                        put("reqId", reqId)
                        put("transId", sharedState.transId)
                        put("type", sensorData.type.toString())
                        put("sensorStr", gyroBuffer.toString())
                    })
                    gyroBuffer.clear()
                    gyroBuffer.append(
                        "${sensorData.msTime},${sensorData.nanoTime},${sensorData.gyro.x},${sensorData.gyro.y},${sensorData.gyro.z}/"
                    )
                    gyroCount = 1
                }
            }
            // pressure
            6 -> {
                val files = sharedState.config.functionEnable.logUploadPolicy.files
                if (files?.contains("pressure") != true) return

                // Pressure entries carry one value, so each reads "msTime,nanoTime,pressure/".
                if (pressureCount < 20) {
                    pressureBuffer.append(
                        "${sensorData.msTime},${sensorData.nanoTime},${sensorData.pressure}/"
                    )
                    pressureCount++
                } else {
                    writeSensorToDB(ContentValues().apply {
                        put("reqId", reqId)
                        put("transId", sharedState.transId)
                        put("type", sensorData.type.toString())
                        put("sensorStr", pressureBuffer.toString())
                    })
                    pressureBuffer.clear()
                    pressureBuffer.append(
                        "${sensorData.msTime},${sensorData.nanoTime},${sensorData.pressure}/"
                    )
                    pressureCount = 1
                }
            }
        }
    }

    /**
     * Stores one row per satellite status update, with the visible satellite count as its own
     * column and each satellite's readings packed into a string.
     */
    fun saveGnss(gnssInfo: GnssInfo) {
        if (!logging.get() || !KMLocationManager.useSandbox) return
        val sharedState = SharedRepository
        if (sharedState.transId == "") return
        val files = sharedState.config.functionEnable.logUploadPolicy.files
        if (files?.contains("gnss") != true) return

        val values = ContentValues().apply {
            put("reqId", reqId)
            put("transId", sharedState.transId)
            put("msTime", gnssInfo.msTime)
            put("satelliteCount", gnssInfo.gnssStatus.satelliteCount)
        }

        var tmp = ""
        // For each satellite index the entry is azimuth, baseband C/N0, svid, C/N0, carrier
        // frequency, constellation type, elevation and used-in-fix, ending with "/". With a count
        // of 0 the string is empty but the row is still written.
        for (count in 0 until gnssInfo.gnssStatus.satelliteCount) {
            var value: Float = 0.0f
            // getBasebandCn0DbHz exists only from Android R (API 30), so older devices record 0.0
            // in that position.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                value = gnssInfo.gnssStatus.getBasebandCn0DbHz(count)
            }
            tmp += "" + gnssInfo.gnssStatus.getAzimuthDegrees(count) + "," +
                    value + "," +
                    gnssInfo.gnssStatus.getSvid(count) + "," +
                    gnssInfo.gnssStatus.getCn0DbHz(count) + "," +
                    gnssInfo.gnssStatus.getCarrierFrequencyHz(count) + "," +
                    gnssInfo.gnssStatus.getConstellationType(count) + "," +
                    gnssInfo.gnssStatus.getElevationDegrees(count) + "," +
                    gnssInfo.gnssStatus.usedInFix(count) + "/"
        }

        values.put("lteInfoStr", tmp)
        writeGNSSToDB(values)
    }

    /**
     * Stores one row per LTE snapshot; each cell contributes
     * "timestamp,ci,networkOperator,pci,rsrp,earfcn/", with the snapshot's timestamp and operator
     * repeated for every cell.
     */
    fun saveLte(lteInfo: LteInfo) {
        if (!logging.get() || !KMLocationManager.useSandbox) return
        val sharedState = SharedRepository
        if (sharedState.transId == "") return
        val files = sharedState.config.functionEnable.logUploadPolicy.files
        if (files?.contains("lte") != true) return

        val values = ContentValues().apply {
            put("reqId", reqId)
            put("transId", sharedState.transId)
        }

        var tmp = ""
        // A null ltes list leaves the string empty, and the row is still written.
        lteInfo.ltes?.forEach {
            tmp += "${lteInfo.timestamp},${it.ci},${lteInfo.networkOperator}," +
                    "${it.pci},${it.rsrp},${it.earfcn}/"
        }

        values.put("lteInfoStr", tmp)
        writeLteToDB(values)
    }

    /**
     * Builds one set of columns from a location and routes it by tag. The default ALGORITHM tag
     * may produce rows for algorithm, GPS and FLP, while any other tag is written only under the
     * "position" entry.
     */
    fun saveKMLoc(loc: KMLocation, tag: String = ALGORITHM_TAG) {
        if (!logging.get() || !KMLocationManager.useSandbox) return
        val sharedState = SharedRepository
        if (sharedState.transId == "") return

        val values = ContentValues().apply {
            put("tag", tag)
            put("reqId", reqId)
            put("transId", sharedState.transId)
            put("msTime", loc.measurementUpdateSystemTime)
            put("gpsTime", loc.time)
            // Records the moment of saving on the monotonic clock, separate from the location's
            // own times.
            put("nsTimestamp", System.nanoTime())
            put("latitude", loc.latitude)
            put("longitude", loc.longitude)
            put("accuracy", loc.accuracy)
            put("provider", loc.provider)
            // Converts metres per second to kilometres per hour; for example 10 m/s is stored as
            // 36.0. speedAccuracy below uses the same factor.
            put("speed", loc.speed * 3.6)
            put("altitude", loc.altitude)
            put("bearing", loc.bearing)
            put("speedAccuracy", loc.speedAccuracyMetersPerSecond * 3.6)
            put("verticalAccuracy", loc.verticalAccuracyMeters)
            put("bearingAccuracy", loc.bearingAccuracyDegrees)
            put("isCarConnected", if (KMLocationManager.isCarConnected) 1 else 0)
            // These columns are added only for POSITION-tagged locations.
            if (tag == POSITION_TAG) {
                put("isValid", if (loc.isValid) 1 else 0)
                put("filter", loc.filter.name)
                put("estimatedTimeLag", loc.estimatedTimeLag)
                put("time", loc.time)
                put("openSkyAccuracy", loc.openSkyAccuracy)
                put("isBackground", if (KMLocationManager.isBackground) 1 else 0)
                put("locFrom", loc.locFrom)
            }
            // Indoor columns depend on the tag: ALGORITHM rows get the full indoor state, POSITION
            // rows get only the in/out status and parking zone, and any other tag gets none.
            loc.indoorLocInfo?.let { indoor ->
                when (tag) {
                    ALGORITHM_TAG -> {
                        put("indoorInfoScc", indoor.scc)
                        put("indoorInfoScr", indoor.scr)
                        put("indoorInfoX", indoor.x)
                        put("indoorInfoY", indoor.y)
                        put("indoorInfoAbsoluteHeading", indoor.absoluteHeading)
                        put("indoorInfoVelocity", indoor.velocity)
                        put("indoorInfoPhase", indoor.phase)
                        put("indoorInfoCalculatedTime", indoor.calculatedTime)
                        put("indoorInfoMode", indoor.mode)
                        put("indoorInfoIndoor", if (indoor.isIndoor) 1 else 0)
                        put("indoorInfoFloorDisplayName", indoor.floorDisplayName)
                        put("indoorInfoParkingLotId", indoor.parkingLotId)
                        put("indoorInfoSourceCode", indoor.sourceCode)
                        put("indoorInfoIndoorValidity", if (indoor.indoorValidity) 1 else 0)
                        put("indoorInfoIndoorValidityFlag", indoor.indoorValidityFlag)
                    }
                    POSITION_TAG -> {
                        put("indoorInfoInOutStatus", indoor.inOutStatus.status)
                        put("indoorInfoParkingZone", indoor.parkingZone)
                    }
                }
            }
        }

        // The algorithm row is written before the tag column is replaced. The same values can
        // therefore produce up to two rows, for example an ALGORITHM row and a GPS row when the
        // provider is "gps" and both entries are enabled.
        if (tag == ALGORITHM_TAG) {
            val files = sharedState.config.functionEnable.logUploadPolicy.files
            if (files?.contains("algorithm") == true) {
                writeKMLocToDB(values)
            }
            if (loc.provider == "gps") {
                val files1 = sharedState.config.functionEnable.logUploadPolicy.files
                if (files1?.contains("gps") == true) {
                    values.put("tag", GPS_TAG)
                    writeKMLocToDB(values)
                }
            } else if (loc.provider == "fused") {
                val files1 = sharedState.config.functionEnable.logUploadPolicy.files
                if (files1?.contains("flp") == true) {
                    values.put("tag", FLP_TAG)
                    writeKMLocToDB(values)
                }
            }
        } else {
            val files = sharedState.config.functionEnable.logUploadPolicy.files
            if (files?.contains("position") == true) {
                writeKMLocToDB(values)
            }
        }
    }

    /**
     * Does nothing when the upload policy is disabled. In that case reqId, the counters and the
     * flag keep their previous values.
     */
    fun startLogging(startTime: Long) {
        val sharedState = SharedRepository
        val policy = sharedState.config.functionEnable.logUploadPolicy
        if (!policy.enable) return
        // The start time becomes the session id as text; for example 12345 gives reqId "12345".
        reqId = startTime.toString()
        accelCount = 0
        gyroCount = 0
        pressureCount = 0
        accelBuffer.clear()
        gyroBuffer.clear()
        pressureBuffer.clear()
        logging.set(true)

        // upload meta
        LocationSDK.sendLog("A04, startTrip,transId=${sharedState.transId},userId=${sharedState.userId},driveId=${sharedState.driveId}")

        val files = sharedState.config.functionEnable.logUploadPolicy.files
        if (files?.contains("meta") == true) {
            // 1024 is only the starting buffer size, and FlatBufferBuilder grows it as needed.
            val builder = FlatBufferBuilder(1024)
            // FlatBuffers forbids creating strings while a table is open, so every string is
            // created before startTable.
            val reqIdOffset = builder.createString(reqId)
            val appIdOffset = builder.createString(LocationSDK.getAppId())
            val osVersionOffset = builder.createString(LocationSDK.getOsVersion())
            val deviceModelOffset = builder.createString(LocationSDK.getDeviceInfo().model)
            val osTypeOffset = builder.createString(LocationSDK.getOsType())
            val sdkVersionOffset = builder.createString(LocationSDK.getSdkVersion())
            val extraInfoOffset = builder.createString(
                StringBuilder()
                    .append("driveId:${sharedState.driveId},")
                    .append("indoorLibraryVersion:3.4.4.4")
            )
            val metaOffsets = ArrayList<Int>()

            // meta table with 8 fields
            builder.startTable(8)
            builder.addOffset(0, reqIdOffset, 0)
            builder.addOffset(1, appIdOffset, 0)
            builder.addOffset(2, osVersionOffset, 0)
            builder.addOffset(3, deviceModelOffset, 0)
            builder.addOffset(4, osTypeOffset, 0)
            builder.addOffset(5, extraInfoOffset, 0)
            // Because the default is 0L, a non-mock value is left out of the table and readers get
            // the default of 0.
            builder.addLong(6, if (KMLocationManager.isMock) 1L else 0L, 0L)
            builder.addOffset(7, sdkVersionOffset, 0)
            metaOffsets.add(builder.endTable())

            // root table holding the vector of meta tables
            val offsets = metaOffsets.toIntArray()
            // Each element is a 4-byte offset with 4-byte alignment. Elements are added last to
            // first because the builder writes the buffer from the back.
            builder.startVector(4, offsets.size, 4)
            for (index in offsets.size - 1 downTo 0) {
                builder.addOffset(offsets[index])
            }
            val vectorOffset = builder.endVector()
            // The root table has a single field in slot 0 holding the vector of meta tables;
            // finish marks it as the buffer's root before the bytes are taken.
            builder.startTable(1)
            builder.addOffset(0, vectorOffset, 0)
            builder.finish(builder.endTable())

            // sizedByteArray copies out only the finished bytes, not the unused front of the
            // builder's buffer.
            val flatBuffer = builder.sizedByteArray()
            LocationSDK.sendLog(flatBuffer)
        }
    }

    /**
     * Returns null when the policy is disabled, leaving the flag as it was. Otherwise it lowers
     * the flag without writing the partly filled sensor batches, which startLogging later clears.
     */
    fun stopLogging(): IdInfo? {
        val sharedState = SharedRepository
        val policy = sharedState.config.functionEnable.logUploadPolicy
        if (!policy.enable) return null
        logging.set(false)
        return IdInfo(reqId, sharedState.transId, true)
    }

    /**
     * The private tags are exposed again as public FILE_TAG values, so outside code sees the same
     * strings without the private names.
     */
    companion object {
        private const val CONSOLE_LOG_TAG = "CONSOLE_LOG"
        private const val META_TAG = "META"
        private const val ALGORITHM_TAG = "ALGORITHM"
        private const val POSITION_TAG = "POSITION"
        private const val GPS_TAG = "GPS"
        private const val FLP_TAG = "FLP"
        private const val GNSS_TAG = "GNSS"
        private const val LTE_TAG = "LTE"
        private const val INDOOR_RAW_TAG = "INDOOR_RAW"
        private const val ACC_TAG = "ACC"
        private const val GYRO_TAG = "GYRO"
        private const val PRESSURE_TAG = "PRESSURE"

        // FILE NAME
        val LOG_FILE_TAG = CONSOLE_LOG_TAG
        val META_FILE_TAG = META_TAG
        val ALGORITHM_FILE_TAG = ALGORITHM_TAG
        val POSITION_FILE_TAG = POSITION_TAG
        val GPS_FILE_TAG = GPS_TAG
        val FLP_FILE_TAG = FLP_TAG
        val GNSS_FILE_TAG = GNSS_TAG
        val LTE_FILE_TAG = LTE_TAG
        val INDOOR_RAW_FILE_TAG = INDOOR_RAW_TAG
        val ACC_FILE_TAG = ACC_TAG
        val GYRO_FILE_TAG = GYRO_TAG
        val PRESSURE_FILE_TAG = PRESSURE_TAG
    }
}
