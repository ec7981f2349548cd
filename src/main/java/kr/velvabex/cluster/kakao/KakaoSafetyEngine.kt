/*
 * Turns lane descriptors into a comma-separated string with one two-character token per lane,
 * picking each lane's letter from its highlight type, then the fallback maneuver, then its turn
 * bits.
 */
package kr.velvabex.cluster.kakao

import android.app.Application
import android.content.Context
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.KNSDKInitState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kr.velvabex.cluster.location.ProximityResult

/**
 * 차선 정보를 "방향문자 + 강조여부(1/0)" 토큰의 쉼표 목록으로 인코딩한다(최대 8차선).
 * 차선이 2개 미만이면 null.
 */
fun encodeKnLaneDescriptors(lanes: List<KnLaneDescriptor>, fallbackManeuver: String): String? {
   if (lanes.size < 2) return null
   return lanes.take(8).map { lane ->
      val turn = lane.turnType and 0xff
      val highlight = lane.highlightType and 0xff
      // A lane counts as highlighted if its highlight type is nonzero or it is suggested.
      val highlighted = highlight != 0 || lane.suggested
      // Branches are tried in order, so turn 10 (bits 8 and 2) gives 'S', and highlight 0,
      // suggested, maneuver "LEFT" gives "L1".
      val code = when {
         highlight == 1 -> 'U'
         highlight == 2 || highlight == 3 -> 'L'
         highlight == 4 -> 'S'
         highlight == 5 || highlight == 6 -> 'R'
         highlighted && fallbackManeuver == "UTURN" -> 'U'
         highlighted && (fallbackManeuver == "LEFT" || fallbackManeuver == "SHARP_LEFT" ||
            fallbackManeuver == "SLIGHT_LEFT" || fallbackManeuver == "EXIT_LEFT" ||
            fallbackManeuver == "HWY_IN_LEFT") -> 'L'
         highlighted && (fallbackManeuver == "RIGHT" || fallbackManeuver == "SHARP_RIGHT" ||
            fallbackManeuver == "SLIGHT_RIGHT" || fallbackManeuver == "EXIT_RIGHT" ||
            fallbackManeuver == "HWY_IN_RIGHT") -> 'R'
         (turn and 8) != 0 -> 'S'
         (turn and 0x30) != 0 -> 'R'
         (turn and 6) != 0 -> 'L'
         (turn and 1) != 0 -> 'U'
         else -> 'S'
      }
      // Each token is a letter plus a highlight flag, such as "R0".
      code.toString() + if (highlighted) '1' else '0'
   }.takeIf { it.size >= 2 }?.joinToString(",")
}

/**
 * 카카오 KNSDK 안전운전 엔진: 앱 시작에서 SDK 를 설치·초기화하고, 안내가 알려 주는 경로 안내·구간단속·차선·
 * 위험 지점을 [KakaoSafetyState] 로 바꿔 내놓는다. SDK 인증이 거절되면 상태에 그 사유를 담고 멈춘다.
 */
class KakaoSafetyEngine(
    private val context: Context,
    /** SDK 게이트웨이 주소 (설정의 서버 주소). */
    private val gwUrlProvider: () -> String = { "" },
) {
    private val _state = MutableStateFlow(KakaoSafetyState())
    val state: StateFlow<KakaoSafetyState> = _state.asStateFlow()

    /** SDK 를 시작한다. 인증 결과는 콜백으로 돌아와 상태에 실린다. 앱 키는 이 앱에 없으므로 빈 값으로 묻는다. */
    fun installAndInitialize() {
        if (_state.value.initialized || KNSDK.initState == KNSDKInitState.KNSDKInitState_Initializing) return
        _state.value = _state.value.copy(statusText = "카카오 KNSDK 초기화 중", errorDetail = null, lastUpdatedMs = System.currentTimeMillis())
        KNSDK.initialize(context.applicationContext as Application, "", gwUrlProvider()) { error ->
            val now = System.currentTimeMillis()
            _state.value = if (error == null) {
                _state.value.copy(initialized = true, running = true, statusText = "카카오 KNSDK 안내 대기", errorDetail = null, lastUpdatedMs = now)
            } else {
                _state.value.copy(initialized = false, running = false, statusText = "카카오 KNSDK 인증 실패",
                    errorDetail = "${error.code} ${error.msg}".trim(), lastUpdatedMs = now)
            }
        }
    }

    fun ensureStopped() {
        if (!_state.value.running) return
        _state.value = _state.value.copy(running = false, routeGuidance = null, activeSection = null, mapHazardPins = emptyList(),
            proximity = ProximityResult.None, statusText = "카카오 KNSDK 중지됨", lastUpdatedMs = System.currentTimeMillis())
    }
}
