/*
 * A map style entry's bounds: the zoom levels it is drawn between (both inclusive) and the display
 * it belongs to.
 */
package com.brisavik.knsdk.styleinfo

import com.brisavik.knsdk.map.knmapstyler.style.styleattr.KNDisplayLayerType

open class BoundsInfo(
    val minLevel: Int,
    val maxLevel: Int,
    val displayType: KNDisplayLayerType,
) {
    /**
     * The entry's style attributes (PolygonStyle, LineStyle, PointStyle, TextStyle2, ParkingStyle
     * or ParkingStyle2): the one drawn while the camera rests and the one drawn while it moves.
     */
    var primaryAttr: Any? = null
    var secondaryAttr: Any? = null
}
