/*
 * The SDK's configuration for one start: the download point of the local map, the language, and
 * the map's parking and tile switches; mapServerUrl is where the map data comes from (a setting).
 */
package com.brisavik.knsdk.config

import com.brisavik.knsdk.KNLanguageType
import com.brisavik.knsdk.KNMapMode
import com.brisavik.knsdk.mapLoadModeInternal
import java.util.Calendar

class KNConfiguration(
    var pointId: Int = -1,
    var language: KNLanguageType = KNLanguageType.KNLanguageType_KOREAN,
    var mapServerUrl: String = "",
) {
    /** Today's weekday as an index from 0 (Sunday) to 6 (Saturday), as time rules flag days. */
    /** 1: a device GPS fix stops the fused provider, 2: a fused fix stops the device tracker (and Play services are required). */
    var gpsSourceType: Int = 0
    /** 0 or 3: fixes come from the location library; other values use the platform providers. */
    var gpsModeValue: Int = 1
    var lastGpsData: com.brisavik.knsdk.common.gps.KNGPSData? = null
    /** The fix the GPS manager starts from: the last one saved, or an empty fix. */
    val gpsData: com.brisavik.knsdk.common.gps.KNGPSData
        get() = com.brisavik.knsdk.common.gps.KNGPSData(lastGpsData ?: com.brisavik.knsdk.common.gps.KNGPSData())

    /** The map manager's sources: the map server, the local map data and cache dirs and the tile server, each with its version. */
    var mapServerPort: Int = 0
    var mapDataPath: String = "map"
    var mapDataVersion: Int = 0
    var mapCachePath: String = "cache"
    var mapCacheVersion: Int = 0
    var mapTileUrl: String = ""
    var mapTileVersion: Int = 0
    var parkingEnabled: Boolean = false
    var dbLibType: KNDBLibType? = null
    /** The road link server and the reverse geocoder's server (timeouts in seconds). */
    var linkHost: String = ""
    var linkPort: Int = 0
    var linkPath: String = ""
    var linkTimeout: Int = 10
    var linkRetryCount: Int = 3
    var geocodeHost: String = ""
    var geocodePort: Int = 0
    var geocodeTimeout: Int = 10
    var analytixEnabled: Boolean = false

    fun gpsMode(): Int = gpsModeValue

    fun dayOfWeek(): Int = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1

    /** Map data version the meshes should have; the mesh outline debug view marks others red. */
    var meshVersion: Int = -1

    /** Whether the ground tile overlays are drawn with the underground ones. */
    var groundTilesEnabled: Boolean = false

    /** Whether layer selection keeps to the renderer's level range. */
    var levelFilterEnabled: Boolean = false

    fun isLevelFilterEnabled(): Boolean = levelFilterEnabled

    /** Whether the map is the downloaded local map (its extra styles are loaded too). */
    val isLocalMode: Boolean
        get() = mapLoadModeInternal == KNMapMode.KNLocal_Map

    /** Forgets what the start learned from data that is now gone: the download point and the last fix. */
    fun reset() {
        pointId = -1
        lastGpsData = null
    }
}
