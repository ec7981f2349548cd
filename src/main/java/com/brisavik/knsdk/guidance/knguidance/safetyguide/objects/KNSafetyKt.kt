/*
 * Turns three kinds of raw safety records (network-link status, route entries and standalone
 * safety data) into camera, caution or section KNSafety items. Each factory picks the kind from
 * numeric code ranges, looks up the enum by value with TrafficAccidentPos as the fallback, and
 * returns null for codes outside every range. They differ in the location they build, in the extra
 * integer given to the constructor, and in whether they set the passed flag.
 */
@file:JvmName("KNSafetyKt")

package com.brisavik.knsdk.guidance.knguidance.safetyguide.objects

import com.brisavik.knsdk.common.util.DoublePoint
import com.brisavik.knsdk.guidance.knguidance.common.KNLocation
import com.brisavik.knsdk.route.SafetyStatusResolver
import com.brisavik.knsdk.route.RouteInfo
import com.brisavik.knsdk.route.SectionHalfRouteSafety
import com.brisavik.knsdk.sectioncamera.DistanceGuidance2
import com.brisavik.knsdk.sectioncamera.IntersectionGuidance
import com.brisavik.knsdk.sectioncamera.SafetyData
import com.brisavik.knsdk.trip.kntrip.knroute.KNRoute

/**
 * Builds the location from the record's position, section distance and road type; the fourth
 * constructor argument is the record's sequence.
 */
internal fun safetyWithNetworkLinkSafety(aNetworkLinkSafety: SafetyStatusResolver): KNSafety? {

    var safety: KNSafety? = null

    val location = KNLocation(aNetworkLinkSafety.safetyData.location.pos, aNetworkLinkSafety.section.distance, aNetworkLinkSafety.roadType)
    val code = aNetworkLinkSafety.safetyData.code

    // Unlike the route factory, this one leaves 692, 693, 705, 706 and 96 out of every range, so
    // it returns null for them.
    val isCameraCode = (code in 81..95) || (code in 98..106)
    val isCautionCode = code in 0..7   // KNSafetyCode_TrafficAccidentPos --> KNSafetyCode_Hump
            || code in 10..15            // KNSafetyCode_RailroadCrossing --> KNSafetyCode_RestArea
            || code in 20..24            // KNSafetyCode_OneTollingGate --> KNSafetyCode_FrozenRoad
            || code == 80                // KNSafetyCode_ViolationCamera
            || code == 26                // KNSafetyCode_IntentTrafficAccident
            || code == 40                // KNSafetyCode_UnderPassFlood
            || code == 28                // KNSafetyCode_HeightLimitPos
            || code == 29                // KNSafetyCode_WeightLimitPos
            || code == 31                // KNSafetyCode_FogAreaLive
            || code == 32                // KNSafetyCode_FrozenRoadLive

    // 정의되지 않은 코드는 KNSafetyCode_TrafficAccidentPos 로 맵핑
    if (isCameraCode) {
        // The inner val shadows the Int code, but its own initializer cannot see the new name, so
        // the lambda still compares against the raw Int.
        val safetyCode = KNSafetyCode.values().firstOrNull{ it.value == code} ?: KNSafetyCode.KNSafetyCode_TrafficAccidentPos
        safety = KNSafety_Camera(location, safetyCode, aNetworkLinkSafety.safetyData.safetyId, aNetworkLinkSafety.sequence)

    } else if (isCautionCode) {
        val safetyCode = KNSafetyCode.values().firstOrNull{ it.value == code} ?: KNSafetyCode.KNSafetyCode_TrafficAccidentPos
        safety = KNSafety_Caution(location, safetyCode, aNetworkLinkSafety.safetyData.safetyId, aNetworkLinkSafety.sequence)
    }

    // section 거리가 음수이면 이미 지나간 Safety
    if (aNetworkLinkSafety.section.distance < 0) {
        safety?.passed = true
    } else {
        safety?.passed = false
    }

    return safety
}

/**
 * Builds the location from position, route, section distance and link and vertex indices, and does
 * not set passed; aInDistFromS is used only for code 96.
 */
internal fun safetyWithRouteSafety(aRouteSafety: RouteInfo, aRoute: KNRoute, aInDistFromS: Int): KNSafety? {

    val location = KNLocation(aRouteSafety.pos, aRoute, aRouteSafety.section.distance, aRouteSafety.linkIdx, aRouteSafety.vertexIdx)
    val safetyCode = aRouteSafety.code.toInt()


    var safety: KNSafety? = null

    // 696 is checked first and the record is cast to SectionHalfRouteSafety, so a 696 record of
    // any other type throws ClassCastException.
    if(safetyCode == 696){
        val sectionHalfRouteSafety = aRouteSafety as SectionHalfRouteSafety
        val safetyCode = KNSafetyCode.values().firstOrNull{ it.value == safetyCode} ?: KNSafetyCode.KNSafetyCode_TrafficAccidentPos
        safety = KNSafety_SectionHalf(location, safetyCode, aRouteSafety.safetyId, aRouteSafety.safetyParam, sectionHalfRouteSafety.calendar, sectionHalfRouteSafety.halfValue)
    }
    else if (safetyCode == 96){

        val safetyCode = KNSafetyCode.values().firstOrNull{ it.value == safetyCode } ?: KNSafetyCode.KNSafetyCode_TrafficAccidentPos
        // Section items get the raw parameter value, without the toInt conversion used for cameras
        // and cautions below.
        safety = KNSafety_Section(location, safetyCode, aRouteSafety.safetyId, aRouteSafety.safetyParamValue(), aInDistFromS)
    }
    else if((safetyCode in 81..95) || (safetyCode in 98..106)
        || safetyCode == 692 || safetyCode == 693 ||safetyCode == 705 || safetyCode == 706){
        val safetyCode = KNSafetyCode.values().firstOrNull{ it.value == safetyCode } ?: KNSafetyCode.KNSafetyCode_TrafficAccidentPos
        safety = KNSafety_Camera(location, safetyCode, aRouteSafety.safetyId, aRouteSafety.safetyParamValue().toInt())

    } else if((safetyCode in 0..7)   // KNSafetyCode_TrafficAccidentPos --> KNSafetyCode_Hump
        || (safetyCode in 10..15)    // KNSafetyCode_RailroadCrossing --> KNSafetyCode_RestArea
        || (safetyCode in 20..24)    // KNSafetyCode_OneTollingGate --> KNSafetyCode_FrozenRoad
        || (safetyCode == 80)        // KNSafetyCode_ViolationCamera
        || (safetyCode == 26)        // KNSafetyCode_IntentTrafficAccident
        || (safetyCode == 40)        // KNSafetyCode_UnderPassFlood
        || (safetyCode == 28)        // KNSafetyCode_HeightLimitPos
        || (safetyCode == 29)        // KNSafetyCode_WeightLimitPos
        || (safetyCode == 31)        // KNSafetyCode_FogAreaLive
        || (safetyCode == 32)        // KNSafetyCode_FrozenRoadLive
    ) {
        val safetyCode = KNSafetyCode.values().firstOrNull{ it.value == safetyCode } ?: KNSafetyCode.KNSafetyCode_TrafficAccidentPos
        safety = KNSafety_Caution(location, safetyCode, aRouteSafety.safetyId, aRouteSafety.safetyParamValue().toInt())
    }

    // Null when the code is in no range, for example 27 or 97.
    return safety
}


/**
 * Standalone data carries no route distance, so the location gets -1, and this factory never sets
 * passed.
 */
internal fun safetyWithSafetyData(aSafetyData: SafetyData): KNSafety? {

    val location = KNLocation(DoublePoint(aSafetyData.location.pos.x.toDouble(), aSafetyData.location.pos.y.toDouble()), -1)
    val safetyCode = aSafetyData.code

    var safety: KNSafety? = null

    if ((safetyCode in 81..95) || (safetyCode in 98..106)) {
        // Only data of type 3 is cast to DistanceGuidance2 and supplies a link distance; other
        // camera data passes 0.
        val distToLink = if (aSafetyData.dataType() == 3) (aSafetyData as DistanceGuidance2).distToLink else 0
        val safetyCode = KNSafetyCode.values().firstOrNull{ it.value == safetyCode} ?: KNSafetyCode.KNSafetyCode_TrafficAccidentPos
        safety = KNSafety_Camera(location, safetyCode, aSafetyData.safetyId, distToLink)

    } else if ((safetyCode in 0..7)         // KNSafetyCode_TrafficAccidentPos --> KNSafetyCode_Hump
            || (safetyCode in 10..15)       // KNSafetyCode_RailroadCrossing --> KNSafetyCode_RestArea
            || (safetyCode in 20..24)       // KNSafetyCode_OneTollingGate --> KNSafetyCode_FrozenRoad
            || (safetyCode == 80)           // KNSafetyCode_ViolationCamera
            || (safetyCode == 26)           // KNSafetyCode_IntentTrafficAccident
            || (safetyCode == 40)           // KNSafetyCode_UnderPassFlood
            || (safetyCode == 28)           // KNSafetyCode_HeightLimitPos
            || (safetyCode == 29)           // KNSafetyCode_WeightLimitPos
            || (safetyCode == 31)           // KNSafetyCode_FogAreaLive
            || (safetyCode == 32)           // KNSafetyCode_FrozenRoadLive
            ) {
        // Likewise, only type 5 is read as IntersectionGuidance; other caution data passes 0.
        val distToLink = if (aSafetyData.dataType() == 5) (aSafetyData as IntersectionGuidance).distToLink else 0
        val safetyCode = KNSafetyCode.values().firstOrNull{ it.value == safetyCode } ?: KNSafetyCode.KNSafetyCode_TrafficAccidentPos
        safety = KNSafety_Caution(location, safetyCode, aSafetyData.safetyId, distToLink)
    }

    return safety
}
