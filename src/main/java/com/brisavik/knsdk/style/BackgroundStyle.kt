/*
 * Holds day and night background colors and layer-keyed poly styles, exposing the
 * insertion-ordered map as a read-only Map type (empty without one); a colour the style has no
 * value for is null.
 */
package com.brisavik.knsdk.style

import com.brisavik.knsdk.styleinfo.BoundsInfo

/**
 * 배경 스타일
 */
class BackgroundStyle(
    val backgroundColorDay: FloatArray?,
    val backgroundColorNight: FloatArray?,
    polyStyleMap: LinkedHashMap<Int, BoundsInfo>?
) {
    val polyStyleMap: Map<Int, BoundsInfo> = polyStyleMap ?: emptyMap()
}
