/*
 * Estimates a parking floor from the pressure change since entry: deltaMeters turns two hPa
 * readings into a height change, and estimateFloorFromDeltaM turns that change into a basement or
 * above-ground label, or null.
 */
package kr.velvabex.cluster.parking

import kotlin.math.roundToInt

/**
 * 입차 시점 대비 현재 기압 변화로 층수를 추정.
 * 기압이 오르면(고도 하강) 지하 층으로 본다. 한 층 높이는 3.4m로 가정.
 */
object BarometerFloorEstimator {
    /** 평균 층고 (m) */
    private const val AVG_FLOOR_HEIGHT_M = 3.4

    fun deltaMeters(entryPressureHpa: Float, currentPressureHpa: Float): Double {
        // Any reading at or below 300 hPa counts as invalid and yields 0.0, so estimateFloor then
        // returns null.
        if (entryPressureHpa <= 300f || currentPressureHpa <= 300f) return 0.0
        // 국제기압식 근사: 입차 지점 대비 고도 변화(m)
        return 44330.0 * (1.0 - Math.pow((currentPressureHpa / entryPressureHpa).toDouble(), 1.0 / 5.255))
    }

    /** 추정 층 문자열 — 고도 변화가 작으면 null */
    fun estimateFloor(entryPressureHpa: Float, currentPressureHpa: Float): String? {
        val deltaM = deltaMeters(entryPressureHpa, currentPressureHpa)
        return estimateFloorFromDeltaM(deltaM)
    }

    /** 고도 변화(m) → "B2층" / "3층", 변화가 작으면 null */
    fun estimateFloorFromDeltaM(deltaM: Double): String? {
        return when {
            deltaM <= -2.0 -> {
                // Higher pressure now gives a negative delta, e.g. -7.0 m → 7.0/3.4 ≈ 2.06 → 2 →
                // "B2층"; the result is clamped to B1–B9.
                val cM = (-deltaM / AVG_FLOOR_HEIGHT_M).roundToInt().coerceIn(1, 9)
                "B${cM}층"
            }
            // The up threshold (2.5 m) is larger than the down one (2.0 m); a +1 is added because
            // the entry level counts as 1층, e.g. 3.4 m → 1 → "2층".
            deltaM >= 2.5 -> {
                // 입차 지점보다 높음 — 지상 층 (1층 기준)
                val f = (deltaM / AVG_FLOOR_HEIGHT_M).roundToInt().coerceIn(1, 9) + 1
                "${f}층"
            }
            else -> null
        }
    }
}
