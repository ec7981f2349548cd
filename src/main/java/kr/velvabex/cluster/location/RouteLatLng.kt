package kr.velvabex.cluster.location

/** 위도·경도 좌표. */
data class RouteLatLng(val lat: Double, val lon: Double)
