package kr.velvabex.cluster.ui.carbook

/**
 * Route-mode charger map context: start / dest coords, destination name,
 * route polyline and the optional detour distance / estimated arrival SoC.
 */
data class RouteChargerMapContext(
    val startLat: Double,
    val startLon: Double,
    val destLat: Double,
    val destLon: Double,
    val destName: String,
    val routePoints: List<Pair<Double, Double>> = emptyList(),
    val detourKm: Double? = null,
    val estArrivalSocPct: Int? = null,
)
