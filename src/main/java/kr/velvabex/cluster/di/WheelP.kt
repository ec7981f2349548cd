package kr.velvabex.cluster.di

/** TPMS 바퀴 하나의 이름(전체/약칭)과 공기압(bar, psi). */
data class WheelP(
    val full: String,
    val short: String,
    val bar: Float,
    val psi: Int,
)
