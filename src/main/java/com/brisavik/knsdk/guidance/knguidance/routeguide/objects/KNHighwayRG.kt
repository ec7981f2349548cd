/*
 * A highway point ahead on the route (interchange, junction, service area, toll gate or rest area):
 * its name and where it lies on the route. The service area, toll gate and rest area carry what
 * the highway info panels show of them.
 */
package com.brisavik.knsdk.guidance.knguidance.routeguide.objects

import com.brisavik.knsdk.guidance.knguidance.common.KNLocation

open class KNHighwayRG(private val rgType: KNHighwayRGType, val nodeName: String, val location: KNLocation) {
    fun highwayRGType(): KNHighwayRGType = rgType
}

/** A service area: its fuel brands (codes 1-5 oil, 1-4 LPG), station ids per fuel and facilities. */
class KNHighwayRG_SA(
    nodeName: String,
    location: KNLocation,
    val gasBrand: Int,
    val lpgBrand: Int,
    val gasStIds: List<String>?,
    val lpgStIds: List<String>?,
    val elecChargerStIds: List<String>?,
    val repairExist: Boolean,
    val freightCarRestExist: Boolean,
) : KNHighwayRG(KNHighwayRGType.KNHighwayRGType_SA, nodeName, location)

/** A toll gate and the fare (won) paid there. */
class KNHighwayRG_TG(nodeName: String, location: KNLocation, val tollFare: Int) :
    KNHighwayRG(KNHighwayRGType.KNHighwayRGType_TG, nodeName, location)

/** A rest area (no fuel), and whether it has a restroom. */
class KNHighwayRG_RA(nodeName: String, location: KNLocation, val restRoomExist: Boolean) :
    KNHighwayRG(KNHighwayRGType.KNHighwayRGType_RA, nodeName, location)
