/*
 * Immutable record of one candidate route's distance, time, incidents, cameras, battery forecast
 * and score.
 */
package kr.velvabex.cluster.ai

/**
 * No check ties needsCharge to recommendedCharger, which may be null.
 */
data class AiRouteCandidate(
    val index: Int,
    val label: String,
    val distanceKm: Double,
    val durationMin: Int,
    val incidentCount: Int,
    val incidents: List<String>,
    val cameraCount: Int,
    val sectionCount: Int,
    val estArrivalBatteryPct: Int,
    val needsCharge: Boolean,
    val recommendedCharger: RecommendedCharger?,
    val score: Int
)
