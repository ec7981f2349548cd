/*
 * Describes one lane by integer turn and highlight codes, and whether it is suggested, which
 * defaults to false.
 */
package kr.velvabex.cluster.kakao

data class KnLaneDescriptor(
    val turnType: Int,
    val highlightType: Int,
    val suggested: Boolean = false,
)
