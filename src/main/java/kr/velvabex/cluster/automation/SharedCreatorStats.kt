package kr.velvabex.cluster.automation

/** 총 좋아요 + 내가 공유한 시나리오 정보 */
data class SharedCreatorStats(
    val sharedCount: Int = 0,
    val totalLikesReceived: Int = 0,
    val totalAppliesReceived: Int = 0
)
