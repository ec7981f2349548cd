/*
 * Holds one route-guidance turn point with its guide code, names, angle and a lane color decoded
 * from a raw short, and tells whether two such points are the same.
 */
package com.brisavik.knsdk.guidance.knguidance.routeguide.objects

import com.brisavik.knsdk.KNDirNameType
import com.brisavik.knsdk.KNRGCode
import com.brisavik.knsdk.KNRGLaneColor
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.actor.GeoUtils

class KNDirection( internal val rgIdx: Int, val location: KNLocation, val rgCode: KNRGCode, val nodeName: String?, val directionNames: List<String>?, val dirNameType: KNDirNameType, val directionAng: Int, aLaneColor: Short) {

    /**
     * Raw 0 to 3 map to Pink, LightGreen, Green and SkyBlue in that order; anything else,
     * negatives included, gives None.
     */
    val laneColor: KNRGLaneColor = when(aLaneColor.toInt()) {
        0 -> KNRGLaneColor.KNRGLaneColor_Pink
        1 -> KNRGLaneColor.KNRGLaneColor_LightGreen
        2 -> KNRGLaneColor.KNRGLaneColor_Green
        3 -> KNRGLaneColor.KNRGLaneColor_SkyBlue
        else -> KNRGLaneColor.KNRGLaneColor_None
    }

    /**
     * Two directions match only when guide code, position and distance from start all agree;
     * names, angle and lane color are ignored.
     */
    fun isSameToDirection(aDirection: KNDirection): Boolean {
        if (this.rgCode != aDirection.rgCode) return false
        if (!GeoUtils.isSamePos(this.location.pos, aDirection.location.pos)) return false
        if (this.location.distFromS != aDirection.location.distFromS) return false
        return true
    }
}
