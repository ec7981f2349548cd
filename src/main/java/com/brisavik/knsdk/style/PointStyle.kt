/*
 * Style of a point (ground symbol) layer: the icon's image name and its size in dip. The size is
 * the icon bitmap's own size, taken once when the icon is first loaded.
 */
package com.brisavik.knsdk.style

class PointStyle(private val iconName: String) {
    private var iconWidth = 0f
    private var iconHeight = 0f
    private var sizeMeasured = false

    fun iconName(): String = iconName

    fun iconWidth(): Float = iconWidth

    fun iconHeight(): Float = iconHeight

    fun isSizeMeasured(): Boolean = sizeMeasured

    fun markSizeMeasured() {
        sizeMeasured = true
    }

    fun setIconWidth(width: Int) {
        iconWidth = width.toFloat()
    }

    fun setIconHeight(height: Int) {
        iconHeight = height.toFloat()
    }
}
