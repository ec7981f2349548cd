/*
 * Style of a label (POI) layer: the label kind (0-5 POIs, 100 and 101 the two special kinds), the
 * font (size in sp, size factor, bold), the optional box behind the text and its anchor, and the
 * icon. text and fontScale hold what the label texture was last made from; refresh marks them as
 * laid out (isFixed), so a later pass at the same scale does not lay the style out again.
 */
package com.brisavik.knsdk.styleattr

class TextStyle2(
    val type: Short,
    val fontSize: Float,
    val iconName: String = "",
    val sizeFactor: Float = 1f,
    val bold: Boolean = false,
    val useBox: Boolean = false,
    val boxWidth: Float = 0f,
    val boxHeight: Float = 0f,
    val anchorX: Float = 0.5f,
    val anchorY: Float = 0f,
    var text: String = "",
) {
    var fontScale: Float = 0f

    var isFixed: Boolean = false
        private set

    fun refresh() {
        isFixed = true
    }
}
