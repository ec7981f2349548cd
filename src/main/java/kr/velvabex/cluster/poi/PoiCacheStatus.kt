/*
 * Cache state snapshot whose defaults mean nothing fetched yet: zero count, lastFetchMs 0, no
 * error, source "-".
 */
package kr.velvabex.cluster.poi

data class PoiCacheStatus(
    val count: Int = 0,
    val dataVersion: String? = null,
    val lastFetchMs: Long = 0L,
    val lastError: String? = null,
    val source: String = "-",
)
