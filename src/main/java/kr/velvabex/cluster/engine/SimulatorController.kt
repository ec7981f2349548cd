/*
 * Keeps one simulated dashboard state in a MutableStateFlow and exposes it read-only through
 * state. Every setter clamps its input to a fixed range and replaces the whole snapshot atomically
 * through update. applyScenario overwrites several fields at once but leaves battery alone.
 * toProximity reads the latest snapshot, so its result always matches whichever setter or scenario
 * ran last, and no call order is required.
 */
package kr.velvabex.cluster.engine

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.model.Poi
import kr.velvabex.cluster.core.model.PoiType
import kr.velvabex.cluster.location.ProximityHit
import kr.velvabex.cluster.location.ProximityResult

/**
 * 공용 시뮬레이터 컨트롤러.
 *  - 속도/기어/제한/배터리/거리 같은 정량 값을 범위 안으로 맞춰 [state] 에 반영한다.
 *  - 시나리오는 해당 상황에 맞게 상태를 한꺼번에 덮어쓴다.
 *  - [toProximity] 가 현재 상태로부터 어드밴스 [ProximityResult] 를 만들어 준다.
 */
class SimulatorController {

    /**
     * Only this class writes the flow; collectors get the read-only view on the next line, and
     * each update emits a new copied snapshot.
     */
    private val _state = MutableStateFlow(SimulatorState())
    val state: StateFlow<SimulatorState> = _state.asStateFlow()

    /**
     * Out-of-range values are clamped rather than rejected, so 250 becomes 220 and -5 becomes 0.
     */
    fun setSpeed(kmh: Int) = _state.update { it.copy(speedKmh = kmh.coerceIn(0, 220)) }

    fun setGear(gear: Gear) = _state.update {
        // 주차로 놓으면 정차.
        it.copy(gear = gear, speedKmh = if (gear == Gear.P) 0 else it.speedKmh)
    }

    /**
     * The limit is not clamped; null means no limit, and toProximity then substitutes 80 for
     * camera hits.
     */
    fun setSpeedLimit(limit: Int?) = _state.update { it.copy(speedLimitKmh = limit) }

    fun setBattery(percent: Int) = _state.update { it.copy(batteryPercent = percent.coerceIn(0, 100)) }

    /**
     * Distance is held between 20 and 2,500 m, so 10 becomes 20 and 3,000 becomes 2,500.
     */
    fun setDistance(meters: Int) = _state.update { it.copy(remainingDistanceM = meters.coerceIn(20, 2_500)) }

    /**
     * 일회성 시나리오. 해당 상황을 띄우도록 속도/기어/제한/거리/시설명을 함께 설정한다.
     * 배터리는 그대로 둔다.
     */
    fun applyScenario(scenario: SimScenario) = _state.update {
        when (scenario) {
            // NONE keeps the previous remainingDistanceM and clears the facility name, so
            // toProximity reports nothing.
            SimScenario.NONE -> it.copy(
                scenario = scenario,
                speedKmh = 72,
                gear = Gear.D,
                speedLimitKmh = 80,
                facilityName = "",
            )
            SimScenario.CAMERA_NEAR -> it.copy(
                scenario = scenario,
                speedKmh = 76,
                gear = Gear.D,
                speedLimitKmh = 80,
                remainingDistanceM = 420,
                facilityName = "올림픽대로 고정식 단속",
            )
            // Speed 104 against a limit of 80 puts the vehicle 24 km/h over the limit near the
            // camera.
            SimScenario.SPEED_OVER -> it.copy(
                scenario = scenario,
                speedKmh = 104,
                gear = Gear.D,
                speedLimitKmh = 80,
                remainingDistanceM = 280,
                facilityName = "경부선 구간단속 카메라",
            )
            SimScenario.REST_AREA_NEAR -> it.copy(
                scenario = scenario,
                speedKmh = 95,
                gear = Gear.D,
                speedLimitKmh = 100,
                remainingDistanceM = 1_200,
                facilityName = "기흥휴게소(부산방향)",
            )
        }
    }

    /**
     * 현재 시나리오가 보여 줄 어드밴스 결과를 계산한다. NONE 은 없음, 나머지는 어드밴스 힌트.
     * 라벨은 시나리오 시설명을 쓰되, 비었을 때에만 카테고리 기본 라벨로 대체한다.
     */
    fun toProximity(): ProximityResult {
        // A single snapshot is read so that scenario, name, limit and distance all come from the
        // same state.
        val s = _state.value
        return when (s.scenario) {
            SimScenario.NONE -> ProximityResult.None
            // Both camera scenarios produce the same camera hit, carrying the current limit and
            // remaining distance.
            SimScenario.CAMERA_NEAR, SimScenario.SPEED_OVER -> ProximityResult(
                camera = ProximityHit(
                    Poi(
                        "sim-cam",
                        PoiType.SPEED_CAMERA,
                        s.facilityName.ifBlank { "단속카메라" },
                        0.0,
                        0.0,
                        s.speedLimitKmh ?: 80,
                    ),
                    s.remainingDistanceM,
                ),
            )
            // The rest-area Poi is built without a speed limit argument.
            SimScenario.REST_AREA_NEAR -> ProximityResult(
                restStop = ProximityHit(
                    Poi(
                        "sim-rest",
                        PoiType.REST_AREA,
                        s.facilityName.ifBlank { "졸음쉼터" },
                        0.0,
                        0.0,
                    ),
                    s.remainingDistanceM,
                ),
            )
        }
    }
}
