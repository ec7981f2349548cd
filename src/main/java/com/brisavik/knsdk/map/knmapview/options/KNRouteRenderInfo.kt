/*
 * Holds how a route line is drawn: its colour, and the width and border thickness for the current
 * section and for the passed section. A value of -1 means the renderer default is used.
 * getRouteWidthInfo resolves those -1 values against a default list that the caller passes in.
 */
package com.brisavik.knsdk.map.knmapview.options

/**
 * @brief KNMapView에 그려지는 경로에 대한 표현 정보 클래스.
 * @param knRouteColor 경로의 색상
 * @param width 경로의 넓이, 기본값 : -1(기본값을 사용)
 * @param border 경로의 경계선 두께, 기본값 : -1(기본값을 사용)
 * @param alterWidth 경로의 지난 구간의 넓이, 기본값 : width
 * @param alterBorder 경로의 지난 구간의 경계선 두께, 기본값 : border
 */
data class KNRouteRenderInfo(
    var knRouteColor: KNRouteColor? = null,
    var width: Float = -1F,
    var border: Float = -1F,
    var alterWidth: Float = width,
    var alterBorder: Float = border
) {

    /**
     * Returns an empty list when all four values are -1, meaning nothing is overridden. If any of
     * the four values is -1, defaultValue must be non-empty, because first() is read to fill the
     * missing value.
     */
    internal fun getRouteWidthInfo(defaultValue: List<Pair<Float, Float>>): List<Pair<Float, Float>> {
        if (width == -1F && border == -1F && alterWidth == -1F && alterBorder == -1F) {
            return listOf()
        }

        // Each -1 is replaced by the matching part of the first default pair. For example, width
        // -1 and border 3 with default (10, 2) give the pair (10, 3).
        val currentWidthPair = if (width == -1F && border != -1F) {
            Pair(defaultValue.first().first, border)
        } else if (width != -1F && border == -1F) {
            Pair(width, defaultValue.first().second)
        } else if (width == -1F && border == -1F) {
            Pair(defaultValue.first().first, defaultValue.first().second)
        } else {
            Pair(width, border)
        }

        val alterWidthPair = if (alterWidth == -1F && alterBorder != -1F) {
            Pair(defaultValue.first().first, alterBorder)
        } else if (alterWidth != -1F && alterBorder == -1F) {
            Pair(alterWidth, defaultValue.first().second)
        } else if (alterWidth == -1F && alterBorder == -1F) {
            Pair(defaultValue.first().first, defaultValue.first().second)
        } else {
            Pair(alterWidth, alterBorder)
        }

        // Identical current and passed pairs collapse into one entry. Callers get one pair for a
        // uniform route, or two pairs when the passed section differs.
        return if (currentWidthPair.first == alterWidthPair.first && currentWidthPair.second == alterWidthPair.second) {
            listOf(currentWidthPair)
        } else {
            listOf(currentWidthPair, alterWidthPair)
        }
    }
}
