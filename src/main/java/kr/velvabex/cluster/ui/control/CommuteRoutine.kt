package kr.velvabex.cluster.ui.control

/** 지정한 요일과 시각에 실행할 통근 루틴. */
data class CommuteRoutine(
    val id: String,
    val label: String,
    val enabled: Boolean,
    val hour: Int,
    val minute: Int,
    val days: List<Int>,
    val actions: Set<String>,
    val maxOutsideTempC: Int?,
)
