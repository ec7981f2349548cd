package kr.velvabex.cluster.ble

/**
 * HUD로 보내는 자차 위치/경로 상태.
 */
data class BleNavMapInfo(
    val lat: Double,
    val lon: Double,
    val headingDeg: Float,
    val gpsValid: Boolean,
    val routeActive: Boolean,
    val points: List<BleNavMapPoint> = emptyList(),
)
