/*
 * The location library's small enumerations: filters, phases, simulation sources and states, and
 * the status events it counts during a trip.
 */
package com.brisavik.location.library.api

enum class KMFilter { VEHICLE }

enum class KMFeatureAvailability { INDOOR, FIN, SENSOR }

enum class KMMotionActivity { WALKING, RUNNING, VEHICLE, BICYCLE, STOPPED, UNKNOWN }

enum class KMRapidChangedEvent { UNKNOWN, RAPID_ACCEL, RAPID_DECEL, RAPID_LANE_CHAGNE, RAPID_OVERTAKING, RAPID_TURN }

enum class KMPhase { REAL, ALPHA, SANDBOX }

/** source is the name of the recorded data set that a simulation reads. */
enum class KMSimDataSource(val source: String) {
    TRIP("trip"), CONNECTION("connection"), TENTH2("tenth2"), TENTH2_SBX("tenth2_sbx")
}

enum class KMSimStatus { READY_DATA }

enum class KMStatus {
    ABNORMAL_GPS_TIME, ABNORMAL_GPS_VALUE, AUTH_POS_DETAIL, B02_LOGGING_ERROR, DATA_DOWNLOAD,
    DATA_UPLOAD, FIN_ABNORMAL_RES, FIN_JUMP, FIN_OUT_OF_SERVICES, FIN_REQ, FIN_RES,
    FIN_RESPONSE_COUNT, FIN_ROUTE_CHANGE, GPS_BEFORE_CONFIG, GPS_RESTART_COUNT,
    INDOOR_CALLBACK_COUNT, INDOOR_DATA_INVALID_10SEC, INDOOR_DELT_OVER_1SEC,
    INDOOR_START_SERVICE_NOK, INDO_POS_MODE_CHANGE_COUNT, INTERVAL_ERROR, IN_OUT_CHANGE_CNT,
    LOGGING_ERROR, NETWORK_FAILURE, NO_BLE_PERMISSION, OK_BLE_PERMISSION, RAW_FLP_COUNT,
    RAW_GPS_COUNT, SENSOR_INVALID, UNKNOWN_INIT
}

interface KMLocationSimListener {
    fun onKMLocationSimChanged(location: KMLocation)
    fun onKMLocationSimEvent(status: KMSimStatus, message: String)
}
