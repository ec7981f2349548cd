package com.brisavik.knsdk.route

import com.brisavik.knsdk.actor.GeoPoint
import com.brisavik.knsdk.common.util.IntPoint
import java.util.Calendar

/** A half-section record (code 696): a route safety record that carries its half's time and value. */
class SectionHalfRouteSafety(
    safetyId: Int, code: Short, pos: IntPoint, section: GeoPoint, sectionEnd: GeoPoint, safetyParam: Short,
    linkIdx: Int, vertexIdx: Int, calendar: Calendar, halfValue: Int,
) : RouteInfo(safetyId, code, pos, section, sectionEnd, safetyParam, linkIdx, vertexIdx, calendar, halfValue)
