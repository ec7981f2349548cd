package kr.velvabex.cluster.engine

// 활성 TPEG 경보 1건 (단일).
data class ActiveTpegAlert(
    val type: String,
    val distanceM: Int,
    val msg: String,
)
