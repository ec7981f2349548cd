/*
 * Checks that a preset route theme fills its GL colour table and maps a line colour back to its
 * type. It must compare equal to a fresh copy of the same preset and unequal to another preset. It
 * must also tell its observer about colour and width changes, which the observer records as
 * strings so the test can assert on their order and count.
 */
package com.brisavik.knsdk.map.uicustomsupport

import android.graphics.Color
import com.brisavik.knsdk.map.knmapview.idl.KNRouteThemeStateObserver
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme
import com.brisavik.knsdk.map.uicustomsupport.renewal.theme.base.KNMapRouteTheme.GLToColor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KNMapRouteThemeTest {
    @Test
    fun presetThemesBuildGlColorsAndAColourChangeReachesTheThemeAndTheScreen() {
        val theme = KNMapRouteTheme.trafficNight()
        // "e25b25" heavy night line
        assertArrayEquals(floatArrayOf(0xe2 / 255f, 0x5b / 255f, 0x25 / 255f), theme.glColorInfo.findColorArray(2, false), 0.0001f)
        // findGlColorToType goes the other way, from a stored colour back to its GLToColor type.
        assertEquals(GLToColor.HEAVY, GLToColor.findGlColorToType(theme.glColorInfo.trafficJamHeavyLine, theme.glColorInfo))
        assertEquals(KNMapRouteTheme.trafficNight(), theme)
        assertNotEquals(KNMapRouteTheme.driveDay(), theme)

        val updates = ArrayList<String>()
        theme.onKNRouteThemeStateObserver = object : KNRouteThemeStateObserver {
            override fun colorGroupUpdate(themeId: Int, type: Int) { updates.add("group $type") }
            override fun colorUpdate(themeId: Int, type: Int, color: Int) { updates.add("color $themeId $type") }
            override fun routeSizeUpdate(themeId: Int, isMain: Boolean) { updates.add("size") }
            override fun isRgArrowVisibleChange(themeId: Int, isRgArrowChange: Boolean) {}
            override fun isRouteVisibleChange(themeId: Int, isRouteVisibleChange: Boolean) {}
        }
        // Setting the blocked stroke to red updates the GL table and notifies the observer. The
        // expected list holds exactly one colour call and one size call, so neither change may
        // also raise a group update.
        theme.strokeColors.blocked = Color.RED
        assertArrayEquals(floatArrayOf(1f, 0f, 0f), theme.glColorInfo.findColorArray(5, true), 0f)
        theme.lineWidth = 12f
        assertEquals(listOf("color ${theme.id} ${GLToColor.BLOCKED_STROKE}", "size"), updates)
    }
}
