/*
 * Whether a guidance code between two links keeps the driver going straight on (no guidance, the
 * straight codes, over- and underpasses and tunnels straight ahead).
 */
package com.brisavik.knsdk

fun checkStraightnessWithRGCode(rgCode: Short): Boolean = when (rgCode.toInt()) {
    0, KNRGCode.KNRGCode_Straight.value, KNRGCode.KNRGCode_LeftStraight.value, KNRGCode.KNRGCode_RightStraight.value,
    KNRGCode.KNRGCode_OverPath.value, KNRGCode.KNRGCode_UnderPath.value, KNRGCode.KNRGCode_Tunnel.value -> true
    else -> false
}
