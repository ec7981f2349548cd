/*
 * Pairs the caller's creator stats with a list of shared automation items.
 */
package kr.velvabex.cluster.automation

data class SharedAutomationFeed(
    val myStats: SharedCreatorStats = SharedCreatorStats(),
    val items: List<SharedAutomationItem> = emptyList(),
)
