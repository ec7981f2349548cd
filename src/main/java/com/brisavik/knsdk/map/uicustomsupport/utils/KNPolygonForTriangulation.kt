/*
 * One ring handed to KNPolyTriangulation: a polygon's outline, or a hole in it.
 */
package com.brisavik.knsdk.map.uicustomsupport.utils

import com.brisavik.knsdk.common.util.FloatPoint

class KNPolygonForTriangulation(val points: List<FloatPoint>, val isHole: Boolean = false)
