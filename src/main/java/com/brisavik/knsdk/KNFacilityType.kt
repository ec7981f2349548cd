/*
 * The facility a link passes: road, bridge, tunnel, over- or underpass, indoor parking ways.
 */
package com.brisavik.knsdk

enum class KNFacilityType(val value: Int) {
    KNFacilityType_Unknown(0),
    KNFacilityType_IndoorToUpFloor(1),
    KNFacilityType_IndoorToDownFloor(2),
    KNFacilityType_Tunnel(3),
    KNFacilityType_Bridge(4),
    KNFacilityType_OverPath(5),
    KNFacilityType_UnderPath(6),
    KNFacilityType_Road(7),
    KNFacilityType_IndoorExit(8),
    KNFacilityType_IndoorEnterance(9),
    KNFacilityType_IndoorRoad(10);
}
