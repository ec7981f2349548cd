/*
 * Picks a route line colour for each traffic case, by day or night and fill or border.
 */
package com.brisavik.knsdk.common.util

interface OnColorPicker {
    fun onBlockedTraffic(aDayMode: Boolean, drawType: DrawLineType): FloatArray
    fun onCongestedTraffic(aDayMode: Boolean, drawType: DrawLineType): FloatArray
    fun onDriveRouteLineColor(aDayMode: Boolean, drawType: DrawLineType): FloatArray
    fun onHeavyTraffic(aDayMode: Boolean, drawType: DrawLineType): FloatArray
    fun onLightTraffic(aDayMode: Boolean, drawType: DrawLineType): FloatArray
    fun onOther(aDayMode: Boolean, drawType: DrawLineType, aIsDrawLine: Boolean): FloatArray
    fun onSmoothTraffic(aDayMode: Boolean, drawType: DrawLineType): FloatArray
}
