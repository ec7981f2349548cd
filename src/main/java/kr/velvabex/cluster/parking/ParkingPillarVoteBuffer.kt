/*
 * Collects OCR hits over a sliding time window and votes on the most likely floor and pillar.
 * record adds non-empty hits and trims the buffer by age and count; finalizeBestLabel scores each
 * candidate with recency weights, optionally boosts the barometer floor, and joins the winners.
 * All public methods are synchronized on the instance, which guards the shared deque.
 */
package kr.velvabex.cluster.parking

import kotlin.collections.ArrayDeque

/**
 * OCR 프레임이 여러 번 들어올 때,
 * 최근 인식 결과에 가중치를 두고 층수·기둥번호를 투표로 확정.
 */
class ParkingPillarVoteBuffer(
    private val windowMs: Long = 35_000L,
) {
    private data class Sample(val atMs: Long, val hit: PillarFloorHit)

    private val samples = ArrayDeque<Sample>()

    @Synchronized
    fun record(hit: PillarFloorHit, nowMs: Long) {
        /**
         * Empty hits never take up buffer slots.
         */
        if (hit.isEmpty) return
        prune(nowMs)
        samples.addLast(Sample(nowMs, hit))
        /**
         * At most 30 samples are kept; once the cap is reached the oldest ones are dropped first,
         * even when they are still inside the window.
         */
        while (samples.size > 30) samples.removeFirst()
    }

    @Synchronized
    fun finalizeBestLabel(nowMs: Long, baroEstimatedFloor: String? = null): String? {
        prune(nowMs)
        val floorScores = mutableMapOf<String, Double>()
        val pillarScores = mutableMapOf<String, Double>()

        for (s in samples) {
            val ageMs = (nowMs - s.atMs).coerceAtLeast(0L)
            // 최근일수록 가중 (1.0 → 2.0)
            val w = 1.0 + (1.0 - (ageMs.toDouble() / windowMs.coerceAtLeast(1L).toDouble()).coerceIn(0.0, 1.0))
            s.hit.floor?.let { f -> floorScores[f] = (floorScores[f] ?: 0.0) + w }
            s.hit.pillar?.let { p -> pillarScores[p] = (pillarScores[p] ?: 0.0) + w }
        }

        // 기압으로 추정한 층이 OCR 후보에 있으면 보너스
        val baro = baroEstimatedFloor?.takeIf { it.isNotBlank() }
        if (baro != null && floorScores.containsKey(baro)) {
            // The barometer floor only adds weight to a floor that OCR already saw and never adds
            // a new candidate.
            floorScores[baro] = (floorScores[baro] ?: 0.0) + 1.5
        }

        val bestFloor = floorScores.maxByOrNull { it.value }?.key
            ?: baro?.let { "${it}(기압)" }
        val bestPillar = pillarScores.maxByOrNull { it.value }?.key

        return when {
            bestFloor != null && bestPillar != null -> "$bestFloor · $bestPillar"
            bestFloor != null -> bestFloor
            bestPillar != null -> bestPillar
            else -> null
        }
    }

    @Synchronized
    fun clear() {
        samples.clear()
    }

    private fun prune(nowMs: Long) {
        // A sample exactly windowMs old is kept; only strictly older samples are removed.
        while (samples.isNotEmpty() && nowMs - samples.first().atMs > windowMs) {
            samples.removeFirst()
        }
    }
}
