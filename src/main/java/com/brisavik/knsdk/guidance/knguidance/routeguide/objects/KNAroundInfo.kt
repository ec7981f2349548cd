/*
 * Wraps one around-route item from route data together with a guidance location, copying its id
 * and position once at construction and turning the raw type code into an enum.
 */
package com.brisavik.knsdk.guidance.knguidance.routeguide.objects

import com.brisavik.knsdk.common.util.IntPoint
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.route.AroundInfoData

class KNAroundInfo(val location: KNLocation, aAroundInfo: AroundInfoData) {

    val infoType: KNAroundInfoType
    val infoId: String
    val pos: IntPoint

    init {
        infoId = aAroundInfo.infoId()
        // Type code 0 becomes OilStation and 1 becomes CCTV; any other value, for example 5, falls
        // to Unknown.
        infoType = aAroundInfo.typeCode().let {
            when (it.toInt()) {
                0 -> KNAroundInfoType.KNAroundInfoType_OilStation
                1 -> KNAroundInfoType.KNAroundInfoType_CCTV
                else -> KNAroundInfoType.KNAroundInfoType_Unknown
            }
        }
        pos = aAroundInfo.pos()
    }

    override fun toString(): String {
        return "KNAroundInfo infoType(${infoType}), infoId(${infoId}), location(${location})"
    }
}
