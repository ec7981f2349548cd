/*
 * Holds the floor and pillar labels from one frame; either may be null.
 */
package kr.velvabex.cluster.parking

/** OCR 한 프레임에서 추출한 주차 위치 후보 */
data class PillarFloorHit(
    val floor: String? = null,
    val pillar: String? = null,
) {
    val isEmpty: Boolean get() = floor == null && pillar == null
}
