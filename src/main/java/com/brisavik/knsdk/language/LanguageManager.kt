/*
 * The language the map's texts are loaded in; a map control manager changes it and reloads the map
 * data when the app picks another language.
 */
package com.brisavik.knsdk.language

import com.brisavik.knsdk.KNLanguageType

object LanguageManager {
    @Volatile
    var languageType: KNLanguageType = KNLanguageType.KNLanguageType_KOREAN
}
