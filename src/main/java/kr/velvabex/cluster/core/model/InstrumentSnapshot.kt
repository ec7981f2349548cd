/*
 * Formats minutes as a Korean hours-and-minutes label: 125 gives 2시간 5분, 120 gives 2시간, and 0
 * gives 0분.
 */
package kr.velvabex.cluster.core.model

import kr.velvabex.cluster.engine.RouteTrafficSegment

/**
 * Duration for display in hours and minutes, leaving out a zero part; negative input counts as zero.
 */
fun formatEtaMinutesKo(totalMinutes: Int): String {
    val m = totalMinutes.coerceAtLeast(0)
    val h = m / 60
    val rm = m % 60
    return when {
        h > 0 && rm > 0 -> "${h}시간 ${rm}분"
        h > 0 -> "${h}시간"
        else -> "${rm}분"
    }
}

/*
 * Holds, in one immutable value, everything the cluster UI binds to: speed, gear, limits, alerts,
 * battery and charging, route and turn-by-turn data, weather, tyres, closures, media and position.
 * Every field has a default, so callers set only what they know; nullable fields use null for
 * "unknown" or "nothing to show". isOverSpeed is true only when a positive limit exists and speed
 * is strictly above it: limit 50 with speed 51 gives true, speed 50 gives false, and a null or 0
 * limit gives false. sameDisplayAs lets a consumer skip updates when only the excluded,
 * fast-changing fields differ.
 */
/**
 * UI 가 바인딩하는 상태 스냅샷.
 */
data class InstrumentSnapshot(
    val speedKmh: Int = 0,
    val gear: Gear = Gear.P,
    /** 현재 적용 중인 제한속도. */
    val speedLimitKmh: Int? = null,
    val alertState: AlertState = AlertState.NORMAL,
    /** 남은 거리 (m). */
    val remainingDistanceM: Int? = null,
    val message: String = "",
    val facilityName: String? = null,
    /** Battery percent; null if not known. */
    val batteryPercent: Int? = null,
    /** Estimated remaining range in km. */
    val estimatedRangeKm: Int? = null,
    /** Power in kW. */
    val powerKw: Int? = null,
    val teslaConnected: Boolean = false,
    val gpsValid: Boolean = false,
    val bleState: BleLinkState = BleLinkState.DISABLED,
    val serviceMode: ServiceMode = ServiceMode.STANDALONE,
    val simulated: Boolean = false,
    val weatherTempC: Double? = null,
    val weatherLabel: String? = null,
    /** 목적지 날씨 라벨. */
    val destWeatherLabel: String? = null,
    val destWeatherTempC: Double? = null,
    val weatherIcyRisk: Boolean = false,
    // 경로 요약 — 목적지/총거리/도착시간/도착배터리/진행방향.
    val routeDestination: String? = null,
    val routeDistanceKm: Double? = null,
    val routeMinutesToArrival: Int? = null,
    val routeArrivalBatteryPct: Int? = null,
    val routeDirectionLabel: String? = null,
    // 턴바이턴 — 다음 회전, 거리, 도로명, 다다음 회전, 차선, 재탐색 시퀀스.
    val tbtManeuver: String? = null,
    val tbtDistanceM: Int? = null,
    val tbtRoadName: String? = null,
    val nextTbtManeuver: String? = null,
    val nextTbtDistanceM: Int? = null,
    val tbtLanes: String? = null,
    val tbtRerouteSeq: Int = 0,
    val trafficBar: String? = null,
    val weatherWarn: String? = null,
    val contextAlertType: String? = null,
    val contextAlertMsg: String? = null,
    // 신호 상태와 잔여 초.
    val signalState: String? = null,
    val signalRemainSec: Int? = null,
    val weatherFx: String? = null,
    val testVoiceCue: String? = null,
    // TPEG 예고 — 종류, 거리, 메시지. null = 예고 없음.
    val tpegAlertType: String? = null,
    val tpegAlertDistM: Int? = null,
    val tpegAlertMsg: String? = null,
    // 구간단속 평균속도.
    val sectionSpeedActive: Boolean = false,
    val sectionAvgSpeedKmh: Int? = null,
    val sectionRemainM: Int? = null,
    val sectionRemainSec: Int? = null,
    val sectionLimitKmh: Int? = null,
    val sectionProgress: Float = 0f,  // 구간 진행률
    val odometerKm: Int? = null,
    val chargeLimitPct: Int? = null,
    // 충전 정보.
    val chargerPowerKw: Int? = null,
    val chargeEnergyAddedKwh: Double? = null,
    val chargeMinutesRemaining: Int? = null,
    val insideTempC: Double? = null,
    val outsideTempC: Double? = null,
    val dogModeActive: Boolean = false,
    val tpmsFlBar: Float? = null,
    val tpmsFrBar: Float? = null,
    val tpmsRlBar: Float? = null,
    val tpmsRrBar: Float? = null,
    val tpmsWarning: Boolean = false,
    /** Vehicle access & security. */
    val openClosuresLabel: String? = null,
    val anyDoorOrTrunkOpen: Boolean = false,
    val anyWindowOpen: Boolean = false,
    val vehicleLocked: Boolean? = null,
    /** Now-playing media. */
    val mediaTitle: String? = null,
    val mediaArtist: String? = null,
    val accidentZoneVoiceId: String? = null,
    // 현재 위치와 방위.
    val currentLat: Double? = null,
    val currentLon: Double? = null,
    val currentBearingDeg: Float = 0f,
    val routeTrafficSegments: List<RouteTrafficSegment> = emptyList(),
    val routeAiReason: String? = null,
    // 예상 통행료 (원). null = 없음.
    val routeTollFareWon: Int? = null,
    val mapHazardPins: List<MapHazardPin> = emptyList(),
    val timestampMs: Long = 0L,
) {
    /** True when current speed exceeds the speed limit. */
    val isOverSpeed: Boolean
        get() = speedLimitKmh != null && speedLimitKmh > 0 && speedKmh > speedLimitKmh

    // Idle is one shared instance built entirely from the defaults: speed 0, gear P, alert NORMAL,
    // BLE DISABLED, STANDALONE mode, null optionals and empty lists.
    companion object {
        val Idle: InstrumentSnapshot = InstrumentSnapshot()
    }

    /**
     * 표시가 같은지 비교 — [bleState]/[timestampMs]/[currentLat]/[currentLon]/[currentBearingDeg]/
     * [routeTrafficSegments]/[mapHazardPins] 는 비교에서 뺀다.
     */
    fun sameDisplayAs(other: InstrumentSnapshot?): Boolean {
        // A null other always counts as different, so the first snapshot compared against nothing
        // is treated as a change.
        if (other == null) return false
        // Resets the excluded fields to the same values the constructor uses by default. The
        // generated data-class equality then compares only the remaining fields.
        val a = this.copy(bleState = BleLinkState.DISABLED, timestampMs = 0L, currentLat = null, currentLon = null, currentBearingDeg = 0f, routeTrafficSegments = emptyList(), mapHazardPins = emptyList())
        // Must reset exactly the same fields as the line above. A field reset on one side only
        // would make otherwise identical snapshots compare unequal.
        val b = other.copy(bleState = BleLinkState.DISABLED, timestampMs = 0L, currentLat = null, currentLon = null, currentBearingDeg = 0f, routeTrafficSegments = emptyList(), mapHazardPins = emptyList())
        // Two snapshots that differ only in currentLat and timestampMs give true. A speedKmh of 60
        // versus 61, or any difference in a message or turn-by-turn field, gives false.
        return a == b
    }
}
