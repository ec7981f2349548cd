/*
 * How a geometry object is drawn: a line of a colour ("rrggbb" hex) and width, or a filled area.
 */
package com.brisavik.knsdk.map.uicustomsupport.base

sealed interface KNGeometryStyleInfo

data class LineStyleInfo(val color: String, val width: Float = 1f) : KNGeometryStyleInfo

data class FillStyleInfo(val fillColor: String) : KNGeometryStyleInfo
