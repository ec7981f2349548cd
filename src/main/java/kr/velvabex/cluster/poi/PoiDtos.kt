/*
 * Converts a decoded PoiDto into the domain Poi, returning null for unknown types or coordinates
 * outside the valid latitude and longitude ranges.
 */
package kr.velvabex.cluster.poi

import kr.velvabex.cluster.core.model.Poi
import kr.velvabex.cluster.core.model.PoiType

fun PoiDto.toDomain(): Poi? {
    val mappedType = PoiType.fromWire(type) ?: return null
    if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null // 좌표 이상치는 폐기
    // Blank names fall back to the type label, and speed limits of zero or below become null.
    return Poi(
        id = id,
        type = mappedType,
        name = name.ifBlank { mappedType.label },
        lat = lat,
        lon = lon,
        speedLimitKmh = speedLimit?.takeIf { it > 0 },
        directionDeg = direction,
        roadAxisDeg = roadAxis,
        roadName = road,
        evAvailableCount = evAvailableCount,
        evTotalCount = evTotalCount,
        evMaxOutputKw = evMaxOutputKw,
    )
}
