/*
 * One area of a parking-lot floor: its centre on the map and its type.
 */
package com.brisavik.knsdk.map

import com.brisavik.knsdk.common.util.FloatPoint

data class KNMapParkingLotArea(val point: FloatPoint, val type: Int)
