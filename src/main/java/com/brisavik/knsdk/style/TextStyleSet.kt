/*
 * Wraps layer-keyed text styles, exposing the insertion-ordered map as a read-only Map type (empty
 * without one).
 */
package com.brisavik.knsdk.style

import com.brisavik.knsdk.styleinfo.BoundsInfo

/**
 * 텍스트 스타일 셋
 */
class TextStyleSet(
    textStyleMap: LinkedHashMap<Int, BoundsInfo>?
) {
    val textStyleMap: Map<Int, BoundsInfo> = textStyleMap ?: emptyMap()
}
