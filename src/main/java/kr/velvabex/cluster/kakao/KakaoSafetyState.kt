/*
 * Holds one immutable snapshot of the driving safety state. Every field has a default, so the
 * no-argument instance is the idle state: not initialized, not running, with no proximity result
 * and no pins.
 */
package kr.velvabex.cluster.kakao

import kr.velvabex.cluster.core.model.MapHazardPin
import kr.velvabex.cluster.location.ProximityResult

/**
 * Nullable fields stay null until they are set, and both millisecond timestamps start at 0L.
 */
data class KakaoSafetyState(
    val initialized: Boolean = false,
    val running: Boolean = false,
    val tripModeActive: Boolean = false,
    val quotaFallbackActive: Boolean = false,
    val statusText: String = "카카오 KNSDK 대기 중",
    val errorDetail: String? = null,
    val currentRoadName: String? = null,
    val proximity: ProximityResult = ProximityResult.None,
    val activeSection: KakaoActiveSection? = null,
    val routeGuidance: KakaoRouteGuidance? = null,
    val mapHazardPins: List<MapHazardPin> = emptyList(),
    val lastUpdatedMs: Long = 0L,
    val lastLocationCallbackMs: Long = 0L,
)
