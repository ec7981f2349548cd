package kr.velvabex.cluster.automation

/** 자동화 배너 */
data class AutomationBanner(
    val id: String,
    val title: String,
    val body: String,
    val suggestSentry: Boolean = false,
    val createdAtMs: Long = System.currentTimeMillis(),
)
