/*
 * Combines an optional background style and an optional text style set into lookups by layer id,
 * returning null whenever the owning part or the id is missing. Background colors are chosen by
 * the day/night flag, and the "first" poly style follows the insertion order of the map that
 * BackgroundStyle was built with.
 */
package com.brisavik.knsdk.style

import com.brisavik.knsdk.styleinfo.BoundsInfo

/**
 * 지도 스타일 클래스
 *
 * 배경 스타일([BackgroundStyle])과 텍스트 스타일 셋([TextStyleSet])을 가진다.
 *
 * @property backgroundStyle 배경 스타일
 * @property textStyleSet 텍스트 스타일 셋
 */
class MapStyle(
    val backgroundStyle: BackgroundStyle?,
    val textStyleSet: TextStyleSet?
) {
    /**
     * text스타일을 가져오는 함수
     */
    fun getTextStyle(id: Int): BoundsInfo? {
        // Null when there is no text style set or the id has no entry.
        return textStyleSet?.textStyleMap?.get(id)
    }

    /**
     * polyStyle(백그라운드 스타일)을 가져오는 함수
     */
    fun getPolyStyle(id: Int): BoundsInfo? {
        return backgroundStyle?.polyStyleMap?.get(id)
    }

    /**
     * 첫번째 polyStyle을 가져오는 함수
     */
    fun getFirstPolyStyle(): BoundsInfo? {
        // Null when there is no background style or its poly map is empty.
        return backgroundStyle?.polyStyleMap?.values?.firstOrNull()
    }

    /**
     * color를 가져오는 함수
     */
    fun getBackgroundColor(isNight: Boolean): FloatArray? {
        return if (isNight) {
            backgroundStyle?.backgroundColorNight
        } else {
            backgroundStyle?.backgroundColorDay
        }
    }

    /**
     * 배경(색), 폴리 스타일, 텍스트 스타일의 데이터를 스트링으로 표현한다
     */
    override fun toString(): String {
        val backgroundColorDay = backgroundStyle?.backgroundColorDay
        val backgroundColorNight = backgroundStyle?.backgroundColorNight
        val polyStyle = backgroundStyle?.polyStyleMap
        val textStyle = textStyleSet?.textStyleMap
        return ("backgroundColorDay: [$backgroundColorDay], "
                + "backgroundColorNight: [" + backgroundColorNight + "], "
                + "layerId2PolyStyleMap: [" + polyStyle + "] "
                + "layerId2TextStyleMap: [" + textStyle + "]")
    }
}
