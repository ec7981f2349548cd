package kr.velvabex.cluster.location

import kr.velvabex.cluster.core.model.Poi

/** 근접 탐지 결과: 탐지된 POI와 그까지의 거리(m). */
data class ProximityHit(
    val poi: Poi,
    val distanceM: Int,
)
