/*
 * Recorded entries that a simulation replays, as the gateway's JSON holds them (field names in
 * lower_case_with_underscores through GsonFactory): raw GPS/FLP fixes, the algorithm's own
 * outputs with their indoor details, and GNSS satellite snapshots. Speeds are in km/h.
 */
package com.brisavik.location.library.datalayer.repository.remote.model

class GPSEntity {
    var gpsTime: Long = 0
    var msTime: Long = 0
    var provider: String = ""
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var speed: Double = 0.0
    var bearing: Double = 0.0
    var accuracy: Double = 0.0
    var altitude: Double = 0.0
}

class AlgoEntity {
    var msTime: Long = 0
    var gpsTime: Long = 0
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var accuracy: Double = 0.0
    var provider: String = ""
    var speed: Double = 0.0
    var altitude: Double = 0.0
    var bearing: Double = 0.0
    var speedAccuracy: Double = 0.0
    var verticalAccuracy: Double = 0.0
    var bearingAccuracy: Double = 0.0
    var isValid: Boolean = true
    var estimatedTimeLag: Double = 0.0
    var floorDisplayName: String = ""
    var parkingLotId: String = ""
    var sourceCode: Int = 0
    var phase: Double = 0.0
    var isIndoor: Boolean = false
    var mode: Int = 0
    var velocity: Double = 0.0
    var x: Double = 0.0
    var y: Double = 0.0
    var scc: Double = 0.0
    var scr: Double = 0.0
    var absoluteHeading: Double = 0.0
}

class GNSSEntity {
    var msTime: Long = 0
    var satelliteInfos: List<SatelliteInfo>? = null

    class SatelliteInfo {
        var constellationType: Int = 0
        var svid: Int = 0
        var cn0DbHz: Double = 0.0
        var elevationDegrees: Float = 0f
        var azimuthDegrees: Float = 0f
        var usedInFix: Boolean = false
        var carrierFrequencyHz: Float = 0f
        var baseBandCn0DbHz: Double = 0.0
    }
}
