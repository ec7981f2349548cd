/*
 * The SDK's configuration for one start: the download point of the local map, the language, and
 * the map's parking and tile switches; mapServerUrl is where the map data comes from (a setting).
 */
package com.brisavik.knsdk.config

import com.brisavik.knsdk.KNLanguageType
import java.util.Calendar

class KNConfiguration(
    var pointId: Int = -1,
    var language: KNLanguageType = KNLanguageType.KNLanguageType_KOREAN,
    var mapServerUrl: String = "",
) {
    /** Today's weekday as an index from 0 (Sunday) to 6 (Saturday), as time rules flag days. */
    fun dayOfWeek(): Int = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
}
