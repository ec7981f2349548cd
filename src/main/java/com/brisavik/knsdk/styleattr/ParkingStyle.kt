/*
 * Style of a parking area layer: one polygon style per area type of the lot (a type without an
 * entry is drawn unfilled and without outline).
 */
package com.brisavik.knsdk.styleattr

class ParkingStyle(val areaStyles: Map<Int, PolygonStyle>)
