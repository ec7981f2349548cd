/*
 * A map theme given by night or day and the display type (drive or search); two presets with the
 * same values are equal.
 */
package com.brisavik.knsdk.map.uicustomsupport.renewal.theme

import com.brisavik.knsdk.KNDisplayType
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapTheme

class KNMapThemePreset(val isNight: Boolean, val displayType: KNDisplayType) : KNMapTheme() {
    override fun equals(other: Any?): Boolean =
        other is KNMapThemePreset && other.isNight == isNight && other.displayType == displayType

    override fun hashCode(): Int = 31 * isNight.hashCode() + displayType.hashCode()

    companion object {
        val driveDayPreset: KNMapThemePreset
            get() = KNMapThemePreset(false, KNDisplayType.KNDisplayType_DRIVE)
    }
}
