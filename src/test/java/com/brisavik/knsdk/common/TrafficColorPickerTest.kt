/*
 * Checks that ColorType.resolve, fed a traffic state, a border or fill line and two flags, and a
 * TrafficColorSet's picker lead to the matching KNRouteColor field. assertSame proves the very
 * object stored in the colors is returned.
 */
package com.brisavik.knsdk.common

import com.brisavik.knsdk.KNTrafficState
import com.brisavik.knsdk.common.util.ColorType
import com.brisavik.knsdk.common.util.DrawLineType
import com.brisavik.knsdk.map.knmapview.options.KNRouteColor
import com.brisavik.knsdk.trafficcolor.TrafficColorSet
import org.junit.Assert.assertSame
import org.junit.Test

class TrafficColorPickerTest {
    @Test
    fun picksTheTrafficCaseByNightAndBorderAndSendsAlternativesToOther() {
        val colors = KNRouteColor()
        val picker = TrafficColorSet(colors).picker
        val red = KNTrafficState.KNTrafficState_Red.value
        assertSame(colors.heavyTrafficNightBorder, picker.getColor(ColorType.resolve(red, DrawLineType.BORDER_COLOR, true, false), false))
        assertSame(colors.heavyTrafficDay, picker.getColor(ColorType.resolve(red, DrawLineType.FILL_COLOR, false, false), false))
        // With the fourth argument true, a red state no longer gives the heavy color but the
        // unknown-traffic day color.
        assertSame(colors.unknownTrafficDay, picker.getColor(ColorType.resolve(red, DrawLineType.FILL_COLOR, false, true), false))
        // State 0 with the picker's flag true falls to the plain drive route line color.
        assertSame(colors.driveRouteLineDay, picker.getColor(ColorType.resolve(0, DrawLineType.FILL_COLOR, false, false), true))
    }
}
