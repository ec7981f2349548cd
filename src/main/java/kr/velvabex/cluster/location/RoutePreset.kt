package kr.velvabex.cluster.location

/**
 * "출근길"·"출장 코스" 같이 자주 쓰는 여러 정류장의 묶음.
 */
data class RoutePreset(
    val id: String,
    val title: String,
    val subtitle: String,
    val waypoints: List<RouteLatLng>,
    val defaultSpeedKmh: Int = 50,
)
