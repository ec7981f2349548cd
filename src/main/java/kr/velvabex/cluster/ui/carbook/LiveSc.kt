package kr.velvabex.cluster.ui.carbook

/**
 * Live snapshot of a charging station: position, available / total
 * charger counts and whether it is closed.
 */
internal data class LiveSc(
    val lat: Double,
    val lon: Double,
    val avail: Int,
    val total: Int,
    val closed: Boolean,
)
