/*
 * The map's look: a preset of day or night for the drive or search display. A theme flagged
 * isDummy is only recorded by the map control manager, not applied.
 */
package com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base

import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.KNMapThemePreset

abstract class KNMapTheme {
    internal var isDummy: Boolean = false

    companion object {
        fun driveDay(): KNMapTheme = KNMapThemePreset(false, KNDisplayType.KNDisplayType_DRIVE)
        fun driveNight(): KNMapTheme = KNMapThemePreset(true, KNDisplayType.KNDisplayType_DRIVE)
        fun searchDay(): KNMapTheme = KNMapThemePreset(false, KNDisplayType.KNDisplayType_SEARCH)
        fun searchNight(): KNMapTheme = KNMapThemePreset(true, KNDisplayType.KNDisplayType_SEARCH)
    }
}
