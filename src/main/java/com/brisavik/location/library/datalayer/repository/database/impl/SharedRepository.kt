/*
 * Keeps the running diagnostics of one location trip and the latest locations that other parts of
 * the SDK share. Status events and location updates change fields of one in-memory
 * TripReportRequest, and most changes are also written, one column at a time, to the trans row
 * keyed by the companion transId. startTrip resets the counters and inserts that row, the update
 * methods then change it, and stopTrip clears transId and returns the in-memory report. While
 * transId is empty, the trip methods return without doing anything. getAbnormalEndTrip reads every
 * stored trans row back into report objects. The latest output location is also encrypted and
 * saved to a file at a throttled rate.
 */
package com.brisavik.location.library.datalayer.repository.database.impl

import android.content.ContentValues
import android.location.LocationManager
import com.brisavik.location.library.LocationSDK
import com.brisavik.location.library.api.KMLocation
import com.brisavik.location.library.api.KMStatus
import com.brisavik.location.library.api.impl.KMLocationManager
import com.brisavik.location.library.datalayer.datasource.DataSourceType
import com.brisavik.location.library.datalayer.datasource.remote.impl.GatewayDataSource
import com.brisavik.location.library.datalayer.repository.database.DataBaseRepository
import com.brisavik.location.library.datalayer.repository.remote.model.AbnormalCode
import com.brisavik.location.library.datalayer.repository.remote.model.Config
import com.brisavik.location.library.datalayer.repository.remote.model.TripReportRequest
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Extends DataBaseRepository, which supplies updateTrans, writeTransToDB, readTransFromDB and
 * abnormalCodeSubject, all used here.
 */
class SharedRepository(private val gatewayDataSource: GatewayDataSource) : DataBaseRepository() {
    /**
     * Wall-clock time of the last output location handled during a trip. Zero means none has been
     * seen yet, and the gap check in updateWithOutLoc is skipped for that first location.
     */
    private var lastForegroundUpdateTime: Long = 0
    /**
     * Set by onAppBackground. onAppForeground reads it and resets it to 0, and stopTrip also
     * resets it. Zero means no background interval is waiting to be counted.
     */
    private var backgroundStartTime: Long = 0
    /**
     * Time of the last successful saveLastLoc write. It starts at 0, so the first call always
     * passes either time threshold.
     */
    private var lastLocSaveTime: Long = 0


    /**
     * Process-wide state read and written by every instance and by other SDK classes through
     * internal access.
     */
    companion object {
        const val ABNORMAL_TRANS_RETENTION_DAY = 3
        internal var config:Config = Config()
        // ValidChecker reads the shared state through this name.
        internal val sharedState get() = this
        /**
         * Only when this flag is true does a FIN_OUT_OF_SERVICES status increase finOutOfService.
         */
        internal var isFinRegion = AtomicBoolean(false)
        internal var isIndoorRegion = AtomicBoolean(false)
        /**
         * The stored value is kept as given, and every read removes each "user_" occurrence. For
         * example, "user_42" reads as "42".
         */
        internal var userId:String = ""
            get() = field.replace("user_","")
        internal var driveId:String = ""
        /**
         * An empty string means no trip is active. startTrip sets it, stopTrip clears it, and the
         * update methods check it before touching tripStatus or the database.
         */
        internal var transId:String = ""
        internal var routeId:String = ""


        /**
         * Each reference holds a whole KMLocation that is replaced with set, so readers get the
         * latest object. Each starts as a placeholder built with "unknown".
         */
        internal var sharedOutLoc = AtomicReference(KMLocation("unknown"))
        internal var sharedRawGpsLoc = AtomicReference(KMLocation("unknown"))
        internal var sharedRawFlpLoc = AtomicReference(KMLocation("unknown"))
        internal var sharedLastGps = AtomicReference(KMLocation("unknown"))
        internal var sharedLastFlp = AtomicReference(KMLocation("unknown"))
        internal var sharedLastKmLoc = AtomicReference(KMLocation("unknown"))

        /**
         * Seeds the last-location holder in place with the current time, an invalid flag and a
         * fixed default coordinate, so readers have a position before any real fix arrives.
         */
        init {
            sharedLastKmLoc.get().time = System.currentTimeMillis()
            sharedLastKmLoc.get().isValid = false
            sharedLastKmLoc.get().latitude = 37.574187
            sharedLastKmLoc.get().longitude = 126.976882
        }
    }


    /**
     * The same TripReportRequest object is kept for the life of this instance. startTrip resets
     * its fields instead of replacing it, and stopTrip hands out this same object.
     */
    private val tripStatus: AtomicReference<TripReportRequest> = AtomicReference(TripReportRequest())

    /**
     * Device and SDK fields are filled once per instance. startTrip never resets them, so every
     * trip report carries them.
     */
    init {
        tripStatus.get().sdkVersion = LocationSDK.sdkVersion
        tripStatus.get().osType = LocationSDK.osType
        tripStatus.get().osVersion = LocationSDK.osVersion
        tripStatus.get().appId = LocationSDK.deviceInfo.appId
        tripStatus.get().deviceModel = LocationSDK.model
        tripStatus.get().telecomCode = LocationSDK.deviceInfo.telecomCode
    }

    // Saves the encrypted last output location, every minute (or when forced) in background, every 5 minutes otherwise
    private fun saveLastLoc(isForce : Boolean){
        val currentTime = System.currentTimeMillis()
        // isForce is checked only in this background branch, so a forced call made in the
        // foreground still waits out the five-minute interval.
        if(KMLocationManager.isBackground){
            // Example: if the last save was 30 000 ms ago in the background, 30 000 is not over 60
            // 000, so nothing is written unless the call is forced.
            if (currentTime - lastLocSaveTime > 60000 || isForce) {
                // The location's toString text is UTF-8 encoded and encrypted with the key and iv
                // strings from KMLocationManager.
                val lastLoc = sharedOutLoc.get().toString().toByteArray(charset("UTF-8"))
                val key = KMLocationManager.key.toByteArray(charset("UTF-8"))
                val iv = KMLocationManager.iv.toByteArray(charset("UTF-8"))
                val encryptedLastLoc = LocationSDK.encrypt(lastLoc, key, iv)
                // lastLocSaveTime moves forward only when encryption returns data, so a null
                // result is tried again on the very next call.
                if(encryptedLastLoc != null) {
                    LocationSDK.saveKmLastLocToFile(encryptedLastLoc)
                    lastLocSaveTime = currentTime
                }
            }
        } else {
            // 5 * 60 * 1000 = 300 000 ms, the foreground save interval.
            if (currentTime - lastLocSaveTime > 5 * 60 * 1000) {
                val lastLoc = sharedOutLoc.get().toString().toByteArray(charset("UTF-8"))
                val key = KMLocationManager.key.toByteArray(charset("UTF-8"))
                val iv = KMLocationManager.iv.toByteArray(charset("UTF-8"))
                val encryptedLastLoc = LocationSDK.encrypt(lastLoc, key, iv)
                if(encryptedLastLoc != null) {
                    LocationSDK.saveKmLastLocToFile(encryptedLastLoc)
                    lastLocSaveTime = currentTime
                }
            }
        }
    }


    /**
     * With no active trip this does nothing. Each status changes its field in tripStatus and then
     * writes only that column to the current trans row. Any exception is printed and swallowed,
     * and the in-memory change made before the failure is kept.
     */
    fun checkKmStatus(kmStatus: KMStatus) {
        if(transId=="") return
        try {
            when (kmStatus) {
                KMStatus.FIN_JUMP -> {
                    tripStatus.get().finJumpCount++
                    val data = ContentValues()
                    data.put("finJumpCount", tripStatus.get().finJumpCount)
                    updateTrans(data, transId)
                }

                KMStatus.FIN_RESPONSE_COUNT -> {
                    tripStatus.get().countFin++
                    val data = ContentValues()
                    data.put("countFin", tripStatus.get().countFin)
                    updateTrans(data, transId)
                }

                KMStatus.INDOOR_CALLBACK_COUNT -> {
                    tripStatus.get().countIndoor++
                    val data = ContentValues()
                    data.put("countIndoor", tripStatus.get().countIndoor)
                    updateTrans(data, transId)
                }

                KMStatus.RAW_GPS_COUNT -> {
                    tripStatus.get().countGps++
                    val data = ContentValues()
                    data.put("countGps", tripStatus.get().countGps)
                    updateTrans(data, transId)
                }

                KMStatus.RAW_FLP_COUNT -> {
                    tripStatus.get().countFlp++
                    val data = ContentValues()
                    data.put("countFlp", tripStatus.get().countFlp)
                    updateTrans(data, transId)
                }

                KMStatus.FIN_ROUTE_CHANGE -> {
                    tripStatus.get().finRouteChange++
                    val data = ContentValues()
                    data.put("finRouteChange", tripStatus.get().finRouteChange)
                    updateTrans(data, transId)
                }

                KMStatus.FIN_OUT_OF_SERVICES -> {
                    // The column is written with the current value even when the count did not
                    // change outside a fin region.
                    if (isFinRegion.get()) {
                        tripStatus.get().finOutOfService++
                    }
                    val data = ContentValues()
                    data.put("finOutOfService", tripStatus.get().finOutOfService)
                    updateTrans(data, transId)
                }

                KMStatus.SENSOR_INVALID -> {
                    // Flags are Booleans in memory and 1 in the row. getAbnormalEndTrip maps 1
                    // back to true and any other value to false.
                    tripStatus.get().abnoSensor = true
                    val data = ContentValues()
                    data.put("abnoSensor", 1)
                    updateTrans(data, transId)
                }

                KMStatus.ABNORMAL_GPS_TIME -> {
                    tripStatus.get().abnoGpsTime = true
                    val data = ContentValues()
                    data.put("abnoGpsTime", 1)
                    updateTrans(data, transId)
                }

                KMStatus.ABNORMAL_GPS_VALUE -> {
                    tripStatus.get().abnoGpsValue = true
                    val data = ContentValues()
                    data.put("abnoGpsValue", 1)
                    updateTrans(data, transId)
                }

                KMStatus.GPS_BEFORE_CONFIG -> {
                    tripStatus.get().countGpsBeforeConfig++
                    val data = ContentValues()
                    data.put("countGpsBeforeConfig", tripStatus.get().countGpsBeforeConfig)
                    updateTrans(data, transId)
                }

                // authBtStatus is set by three statuses: OK_BLE_PERMISSION gives 0,
                // INDOOR_START_SERVICE_NOK gives 1 and NO_BLE_PERMISSION gives 2. The last one
                // received wins.
                KMStatus.OK_BLE_PERMISSION -> {
                    tripStatus.get().authBtStatus=0
                    val data = ContentValues()
                    data.put("authBtStatus", 0)
                    updateTrans(data, transId)
                }

                KMStatus.INDOOR_START_SERVICE_NOK -> {
                    tripStatus.get().authBtStatus=1
                    val data = ContentValues()
                    data.put("authBtStatus", 1)
                    updateTrans(data, transId)
                }
                KMStatus.NO_BLE_PERMISSION -> {
                    tripStatus.get().authBtStatus= 2
                    val data = ContentValues()
                    data.put("authBtStatus", 2)
                    updateTrans(data, transId)
                }
                KMStatus.INDO_POS_MODE_CHANGE_COUNT -> {
                    tripStatus.get().indoPosModeChangeCount++
                    val data = ContentValues()
                    data.put("indoPosModeChangeCount", tripStatus.get().indoPosModeChangeCount)
                    updateTrans(data, transId)
                }

                KMStatus.INDOOR_DATA_INVALID_10SEC -> {
                    tripStatus.get().indoDataInvalid10Sec++
                    val data = ContentValues()
                    data.put("indoDataInvalid10Sec", tripStatus.get().indoDataInvalid10Sec)
                    updateTrans(data, transId)
                }

                KMStatus.INDOOR_DELT_OVER_1SEC -> {
                    tripStatus.get().indoDeltOver1Sec++
                    if (tripStatus.get().indoDeltOver1Sec == 1) {
                        DataBaseRepository.abnormalCodeSubject.onNext(AbnormalCode.DELT_OVER_1SEC)
                    }

                    val data = ContentValues()
                    data.put("indoDeltOver1Sec", tripStatus.get().indoDeltOver1Sec)
                    updateTrans(data, transId)
                }

                KMStatus.AUTH_POS_DETAIL -> {
                    // Only a 0 becomes 1. A 2, which startTrip sets when location permission was
                    // not granted, is kept as it is.
                    if(tripStatus.get().authPosDetail==0) {
                        tripStatus.get().authPosDetail=1
                    }
                    val data = ContentValues()
                    data.put("authPosDetail", tripStatus.get().authPosDetail)
                    updateTrans(data, transId)
                }

                KMStatus.NETWORK_FAILURE -> {
                    tripStatus.get().abnoNetworkFailure++
                    val data = ContentValues()
                    data.put("abnoNetworkFailure", tripStatus.get().abnoNetworkFailure)
                    updateTrans(data, transId)
                }

                KMStatus.IN_OUT_CHANGE_CNT -> {
                    tripStatus.get().indoInoutTransitionCount++
                    val data = ContentValues()
                    data.put("indoInoutTransitionCount", tripStatus.get().indoInoutTransitionCount)
                    updateTrans(data, transId)
                }

                KMStatus.GPS_RESTART_COUNT -> {
                    tripStatus.get().countGpsRestart++
                    val data = ContentValues()
                    data.put("countGpsRestart", tripStatus.get().countGpsRestart)
                    updateTrans(data, transId)
                }

                KMStatus.FIN_ABNORMAL_RES -> {
                    tripStatus.get().finAbnormalRes = true
                    val data = ContentValues()
                    data.put("finAbnormalRes", 1)
                    updateTrans(data, transId)
                }

                // FIN_REQ adds one and FIN_RES removes one, so the column holds requests still
                // waiting for a response. For example, 3 requests and 2 responses leave 1.
                KMStatus.FIN_REQ -> {
                    tripStatus.get().finNoResCount++
                    val data = ContentValues()
                    data.put("finNoResCount", tripStatus.get().finNoResCount)
                    updateTrans(data, transId)
                }

                KMStatus.FIN_RES -> {
                    tripStatus.get().finNoResCount--
                    val data = ContentValues()
                    data.put("finNoResCount", tripStatus.get().finNoResCount)
                    updateTrans(data, transId)
                }

                // Data sizes change only the in-memory report, with no row write. Each Long total
                // from gatewayDataSource is converted with toInt.
                KMStatus.DATA_UPLOAD -> {
                    tripStatus.get().tripUploadDataSize = gatewayDataSource.uploadSize.toInt()
                }
                KMStatus.DATA_DOWNLOAD -> {
                    tripStatus.get().tripDownloadDataSize = gatewayDataSource.downloadSize.toInt()
                }
                // Logging errors only push an abnormal code. tripStatus and the row are left as
                // they are.
                KMStatus.LOGGING_ERROR -> {
                    abnormalCodeSubject.onNext(AbnormalCode.LOGGING_ERROR)
                }

                KMStatus.B02_LOGGING_ERROR -> {
                    DataBaseRepository.abnormalCodeSubject.onNext(AbnormalCode.B02_LOGGING_ERROR)
                }

                KMStatus.UNKNOWN_INIT ->{
                    tripStatus.get().countInitFailure++
                    val data = ContentValues()
                    data.put("countInitFailure", tripStatus.get().countInitFailure)
                    updateTrans(data, transId)
                }
                else -> {

                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Turns every row returned by readTransFromDB into a report. A null cursor gives an empty
     * list. getColumnIndexOrThrow throws IllegalArgumentException if any named column is missing.
     */
    fun getAbnormalEndTrip(): List<TripReportRequest> {
        val cursor = readTransFromDB()
        val tripList = mutableListOf<TripReportRequest>()
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // These locals hide the companion transId, driveId and userId, and take their
                // values from the row. userId here is the stored text and does not pass through
                // the companion getter.
                val transId = cursor.getString(cursor.getColumnIndexOrThrow("transId"))
                val driveId = cursor.getString(cursor.getColumnIndexOrThrow("driveId"))
                val userId = cursor.getString(cursor.getColumnIndexOrThrow("userId"))
                val configVersion = cursor.getLong(cursor.getColumnIndexOrThrow("configVersion"))
                val startTime = cursor.getLong(cursor.getColumnIndexOrThrow("startTime"))
                val sdkVersion = cursor.getString(cursor.getColumnIndexOrThrow("sdkVersion"))
                val appId = cursor.getString(cursor.getColumnIndexOrThrow("appId"))
                val deviceModel = cursor.getString(cursor.getColumnIndexOrThrow("deviceModel"))
                val telecomCode = cursor.getInt(cursor.getColumnIndexOrThrow("telecomCode"))
                val osType = cursor.getString(cursor.getColumnIndexOrThrow("osType"))
                val osVersion = cursor.getString(cursor.getColumnIndexOrThrow("osVersion"))
                val tripStartTime = cursor.getLong(cursor.getColumnIndexOrThrow("tripStartTime"))
                val tripEndTime = cursor.getInt(cursor.getColumnIndexOrThrow("tripEndTime")).toLong()
                val tripBackgroundTime = cursor.getLong(cursor.getColumnIndexOrThrow("tripBackgroundTime"))
                val tripUploadDataSize = cursor.getInt(cursor.getColumnIndexOrThrow("tripUploadDataSize"))
                val tripDownloadDataSize = cursor.getInt(cursor.getColumnIndexOrThrow("tripDownloadDataSize"))
                // A stored 1 becomes true, and any other value becomes false.
                val authPos = cursor.getInt(cursor.getColumnIndexOrThrow("authPos")) == 1
                val authPhysical = cursor.getInt(cursor.getColumnIndexOrThrow("authPhysical")) == 1
                val authBtStatus = cursor.getInt(cursor.getColumnIndexOrThrow("authBtStatus"))
                val countLocValid = cursor.getInt(cursor.getColumnIndexOrThrow("countLocValid"))
                val countLocInvalid = cursor.getInt(cursor.getColumnIndexOrThrow("countLocInvalid"))
                val countFlp = cursor.getInt(cursor.getColumnIndexOrThrow("countFlp"))
                val countGps = cursor.getInt(cursor.getColumnIndexOrThrow("countGps"))
                val countIndoor = cursor.getInt(cursor.getColumnIndexOrThrow("countIndoor"))
                val countFin = cursor.getInt(cursor.getColumnIndexOrThrow("countFin"))
                val abnoGpsTime = cursor.getInt(cursor.getColumnIndexOrThrow("abnoGpsTime")) == 1
                val abnoGpsValue = cursor.getInt(cursor.getColumnIndexOrThrow("abnoGpsValue")) == 1
                val abnoForegroundUpdate: Boolean = cursor.getInt(cursor.getColumnIndexOrThrow("abnoForegroundUpdate")) == 1
                val abnoNetworkFailure = cursor.getInt(cursor.getColumnIndexOrThrow("abnoNetworkFailure"))
                val abnoSensor = cursor.getInt(cursor.getColumnIndexOrThrow("abnoSensor")) == 1
                val indoTimeToFirstCallback = cursor.getLong(cursor.getColumnIndexOrThrow("indoTimeToFirstCallback"))
                val indoInoutTransitionCount = cursor.getInt(cursor.getColumnIndexOrThrow("indoInoutTransitionCount"))
                val indoDeltOver1Sec = cursor.getInt(cursor.getColumnIndexOrThrow("indoDeltOver1Sec"))
                val indoPosModeChangeCount = cursor.getInt(cursor.getColumnIndexOrThrow("indoPosModeChangeCount"))
                val indoDataInvalid10Sec: Int = cursor.getInt(cursor.getColumnIndexOrThrow("indoDataInvalid10Sec"))
                val finJumpCount = cursor.getInt(cursor.getColumnIndexOrThrow("finJumpCount"))
                val finRouteChange = cursor.getInt(cursor.getColumnIndexOrThrow("finRouteChange"))
                val finOutOfService = cursor.getInt(cursor.getColumnIndexOrThrow("finOutOfService"))
                val finNoResCount = cursor.getInt(cursor.getColumnIndexOrThrow("finNoResCount"))
                val finAbnormalRes = cursor.getInt(cursor.getColumnIndexOrThrow("finAbnormalRes")) == 1
                val countOverEstimatedTime = cursor.getInt(cursor.getColumnIndexOrThrow("countOverEstimatedTime"))
                val countGpsRestart = cursor.getInt(cursor.getColumnIndexOrThrow("countGpsRestart"))
                val countGpsBeforeConfig = cursor.getInt(cursor.getColumnIndexOrThrow("countGpsBeforeConfig"))
                val gpsTimeToFirstCallback = cursor.getLong(cursor.getColumnIndexOrThrow("gpsTimeToFirstCallback"))
                val authPosDetail = cursor.getInt(cursor.getColumnIndexOrThrow("authPosDetail"))
                val authPhysicalDetail = cursor.getInt(cursor.getColumnIndexOrThrow("authPhysicalDetail"))
                val countInitFailure = cursor.getInt(cursor.getColumnIndexOrThrow("countInitFailure"))


                // Arguments are positional and must follow TripReportRequest's constructor order.
                // A fixed false is passed between tripBackgroundTime and tripUploadDataSize.
                tripList.add(TripReportRequest(transId, driveId, userId, configVersion, startTime, sdkVersion, appId, deviceModel, telecomCode, osType, osVersion, tripStartTime, tripEndTime, tripBackgroundTime, false, tripUploadDataSize, tripDownloadDataSize, authPos, authPhysical, authBtStatus, countLocValid, countLocInvalid, countFlp, countGps, countIndoor, countFin, abnoGpsTime, abnoGpsValue, abnoForegroundUpdate, abnoNetworkFailure, abnoSensor, indoTimeToFirstCallback, indoInoutTransitionCount, indoDeltOver1Sec, indoPosModeChangeCount, indoDataInvalid10Sec, finJumpCount, finRouteChange, finOutOfService, finNoResCount, finAbnormalRes, countOverEstimatedTime, countGpsRestart, countGpsBeforeConfig, gpsTimeToFirstCallback, authPosDetail, authPhysicalDetail, countInitFailure))
            }
            // The cursor is closed once every row has been read.
            cursor.close()
        }
        return tripList
    }


    /**
     * Runs whether or not a trip is active. It records when the background interval began and
     * forces a last-location save.
     */
    fun onAppBackground() {
        backgroundStartTime = System.currentTimeMillis()
        saveLastLoc(true)
    }

    /**
     * Adds the finished background interval to the trip total and writes it. backgroundStartTime
     * is reset to 0, so a second foreground call does not count the same interval twice. Example:
     * background at 1 000 and foreground at 4 000 adds 3 000.
     */
    fun onAppForeground() {
        if(transId=="") return
        try {
            if (backgroundStartTime != 0L) {
                tripStatus.get().tripBackgroundTime += System.currentTimeMillis() - backgroundStartTime
                // A negative total, for instance after the wall clock moved backwards, is stored
                // as -1.
                if (tripStatus.get().tripBackgroundTime < 0) tripStatus.get().tripBackgroundTime = -1L
                val data = ContentValues()
                data.put("tripBackgroundTime", tripStatus.get().tripBackgroundTime)
                updateTrans(data, transId)
                backgroundStartTime = 0
            }
        }catch (e : Exception){
            e.printStackTrace()
        }
    }





    /**
     * transId is assigned before the checks, so it takes the new value even when the method
     * returns early without resetting counters or inserting a row.
     */
    fun startTrip(systemTime: Long, transId: String) {
        Companion.transId = transId
        lastForegroundUpdateTime = 0
        // When the trans function is disabled in config, or either id is empty, no reset and no
        // database write take place.
        if (!config.functionEnable.trans) return
        if (driveId == "" || transId == "") return
        // Only the fields listed here are zeroed. authBtStatus, gpsTimeToFirstCallback,
        // countGpsBeforeConfig and countInitFailure keep their previous values, and the new row
        // below copies those values.
        tripStatus.get().tripStartTime = 0
        tripStatus.get().startTime = 0
        tripStatus.get().tripEndTime = 0
        tripStatus.get().tripBackgroundTime = 0
        tripStatus.get().tripUploadDataSize = 0
        tripStatus.get().tripDownloadDataSize = 0

        tripStatus.get().countLocValid = 0
        tripStatus.get().countLocInvalid = 0
        tripStatus.get().countIndoor = 0
        tripStatus.get().countFin = 0
        tripStatus.get().countGps = 0
        tripStatus.get().countFlp = 0

        tripStatus.get().abnoGpsValue = false
        tripStatus.get().abnoGpsTime = false
        tripStatus.get().abnoSensor = false
        tripStatus.get().abnoNetworkFailure = 0
        tripStatus.get().abnoForegroundUpdate = false

        tripStatus.get().indoInoutTransitionCount = 0
        tripStatus.get().indoTimeToFirstCallback = 0
        tripStatus.get().indoDeltOver1Sec = 0
        tripStatus.get().indoPosModeChangeCount = 0
        tripStatus.get().indoDataInvalid10Sec = 0

        tripStatus.get().finJumpCount = 0
        tripStatus.get().finNoResCount = 0
        tripStatus.get().finRouteChange = 0
        tripStatus.get().finOutOfService = 0
        tripStatus.get().finAbnormalRes = false

        tripStatus.get().countOverEstimatedTime = 0
        tripStatus.get().countGpsRestart = 0


        // The identifiers come from the companion, so userId is the version with "user_" removed.
        tripStatus.get().transId = transId
        tripStatus.get().driveId = driveId
        tripStatus.get().userId = userId
        tripStatus.get().configVersion = config.version
        tripStatus.get().startTime = systemTime


        tripStatus.get().tripStartTime = systemTime

        val locationManager = KMLocationManager
        // Detail 0 means granted and 2 means not granted. AUTH_POS_DETAIL in checkKmStatus can
        // later change 0 to 1.
        if (locationManager.checkAuthPos) {
            tripStatus.get().authPos = true
            tripStatus.get().authPosDetail = 0
        } else {
            tripStatus.get().authPos = false
            tripStatus.get().authPosDetail = 2
        }


        if (locationManager.checkAuthPhysical) {
            tripStatus.get().authPhysical = true
            tripStatus.get().authPhysicalDetail = 0
        } else {
            tripStatus.get().authPhysical = false
            tripStatus.get().authPhysicalDetail = 2
        }


        // The new row mirrors the in-memory report just built, with Booleans stored as 1 or 0.
        // Later updateTrans calls find this row by transId.
        val newTrans = ContentValues().apply {
            put("transId", transId)
            put("driveId", driveId)
            put("userId", userId)
            put("configVersion", config.version)
            put("sdkVersion", LocationSDK.sdkVersion)
            put("osType", LocationSDK.osType)
            put("startTime", systemTime)
            put("osVersion", LocationSDK.osVersion)
            put("appId", LocationSDK.deviceInfo.appId)
            put("deviceModel", LocationSDK.model)
            put("telecomCode", LocationSDK.deviceInfo.telecomCode)
            put("tripStartTime", systemTime)
            put("tripEndTime", 0)
            put("tripBackgroundTime", 0)

            put("tripUploadDataSize", 0)
            put("tripDownloadDataSize", 0)

            put("countLocValid", 0)
            put("countLocInvalid", 0)
            put("countGps", 0)
            put("countFlp", 0)
            put("countIndoor", 0)
            put("countFin", 0)

            put("abnoGpsValue", 0)
            put("abnoGpsTime", 0)
            put("abnoSensor", 0)
            put("abnoNetworkFailure", 0)
            put("abnoForegroundUpdate", 0)

            put("indoInoutTransitionCount", 0)
            put("indoTimeToFirstCallback", 0)
            put("indoDeltOver1Sec", 0)
            put("indoPosModeChangeCount", 0)
            put("indoDataInvalid10Sec", 0)

            put("finJumpCount", 0)
            put("finNoResCount", 0)
            put("finRouteChange", 0)
            put("finOutOfService", 0)
            put("finAbnormalRes", 0)

            put("countOverEstimatedTime", 0)
            put("countGpsRestart", 0)



            put("authPos", if (tripStatus.get().authPos) 1 else 0)
            put("authPosDetail", tripStatus.get().authPosDetail)
            put("authPhysical", if (tripStatus.get().authPhysical) 1 else 0)
            put("authPhysicalDetail", tripStatus.get().authPhysicalDetail)
            put("authBtStatus", tripStatus.get().authBtStatus)



            put("gpsTimeToFirstCallback", tripStatus.get().gpsTimeToFirstCallback)

            put("countGpsBeforeConfig", tripStatus.get().countGpsBeforeConfig)

            put("countInitFailure", tripStatus.get().countInitFailure)

        }
        writeTransToDB(newTrans)
    }

    /**
     * Clears transId first, so any later status or location call stops writing to the row. A
     * pending background interval is dropped, not added. The result is the live tripStatus object,
     * so the next startTrip resets the fields the caller holds. tripEndTime and the data sizes are
     * set only in memory here.
     */
    fun stopTrip(systemTime: Long): TripReportRequest {
        transId = ""
        backgroundStartTime = 0
        tripStatus.get().tripUploadDataSize = gatewayDataSource.uploadSize.toInt()
        tripStatus.get().tripDownloadDataSize = gatewayDataSource.downloadSize.toInt()

        tripStatus.get().tripEndTime = systemTime
        return tripStatus.get()
    }

    /**
     * Handles both GPS and INDOOR sources, each into its own field and column. Any other
     * DataSourceType does nothing.
     */
    fun updateIndoTimeToFirstCallback(callbackTime: Long, dataSourceType : DataSourceType) {
        if(transId=="") return
        try {
            if(dataSourceType == DataSourceType.GPS){
                tripStatus.get().gpsTimeToFirstCallback = callbackTime
                val data = ContentValues()
                data.put("gpsTimeToFirstCallback", tripStatus.get().gpsTimeToFirstCallback)
                updateTrans(data, transId)
            } else if(dataSourceType == DataSourceType.INDOOR){
                tripStatus.get().indoTimeToFirstCallback = callbackTime
                val data = ContentValues()
                data.put("indoTimeToFirstCallback", tripStatus.get().indoTimeToFirstCallback)
                updateTrans(data, transId)
            }

        }catch (e : Exception){
            e.printStackTrace()
        }
    }

    /**
     * The route id is stored even without an active trip. The two status calls then count a route
     * change and, inside a fin region, an out-of-service event, and both do nothing when no trip
     * is active.
     */
    fun updateRouteId(routeId: String) {
        Companion.routeId = routeId
        checkKmStatus(KMStatus.FIN_ROUTE_CHANGE)
        checkKmStatus(KMStatus.FIN_OUT_OF_SERVICES)
    }

    /**
     * The shared output location is updated and the save throttle is checked before the trip
     * check, so the saved last location stays current outside trips too.
     */
    fun updateWithOutLoc(loc : KMLocation) {
        sharedOutLoc.set(loc)
        saveLastLoc(false)
        if(transId=="") return
        try {

            // a gap of a minute or more between output locations marks the trip as abnormal
            val currentTimeInLoc = System.currentTimeMillis()
            // Example: previous update at 10 000 and now 75 000 gives a gap of 65 000, which is at
            // least 60 000, so the flag is set. The non-zero check skips the first location after
            // a trip starts.
            if(currentTimeInLoc - lastForegroundUpdateTime >= 60000 &&
                lastForegroundUpdateTime != 0L) {
                tripStatus.get().abnoForegroundUpdate = true
                val data = ContentValues()
                data.put("abnoForegroundUpdate", 1)
                updateTrans(data, transId)
            }
            // The timestamp is refreshed after the comparison, so each gap is measured from the
            // previous output location.
            lastForegroundUpdateTime = System.currentTimeMillis()


            // Every output location during a trip is counted once, either as valid or as invalid.
            if(loc.isValid){
                tripStatus.get().countLocValid++
                val data = ContentValues()
                data.put("countLocValid", tripStatus.get().countLocValid)
                updateTrans(data, transId)
            } else{
                tripStatus.get().countLocInvalid++
                val data = ContentValues()
                data.put("countLocInvalid", tripStatus.get().countLocInvalid)
                updateTrans(data, transId)
            }

            // A location whose estimatedTimeLag is over 500 is counted. A lag of exactly 500 is
            // not.
            if(loc.estimatedTimeLag>500){
                tripStatus.get().countOverEstimatedTime++
                val data = ContentValues()
                data.put("countOverEstimatedTime", tripStatus.get().countOverEstimatedTime)
                updateTrans(data, transId)
            }
        }catch (e : Exception){
            e.printStackTrace()
        }
    }

    /**
     * Sorts raw fixes by provider into the GPS or fused holder. Any other provider is ignored, and
     * there is no trip check or database write.
     */
    fun updateWithRawLoc(loc : KMLocation) {
        when(loc.provider){
            LocationManager.GPS_PROVIDER-> sharedRawGpsLoc.set(loc)
            LocationManager.FUSED_PROVIDER-> sharedRawFlpLoc.set(loc)
        }
    }


}
