/*
 * The road class of a link.
 */
package com.brisavik.knsdk

enum class KNRoadType(val value: Int) {
    KNRoadType_Unknown(0),
    KNRoadType_Highway(1),
    KNRoadType_Indoor(2),
    KNRoadType_Ferry(3),
    KNRoadType_GeneralRoad(4),
    KNRoadType_NarrowRoad(5);
}
