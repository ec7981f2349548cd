/*
 * The SDK's configuration for one start: the download point of the local map, the language, and
 * the map's parking and tile switches; mapServerUrl is where the map data comes from (a setting).
 */
package com.brisavik.knsdk.config

import com.brisavik.knsdk.KNLanguageType

class KNConfiguration(
    var pointId: Int = -1,
    var language: KNLanguageType = KNLanguageType.KNLanguageType_KOREAN,
    var mapServerUrl: String = "",
)
