package kr.velvabex.cluster.engine

import kr.velvabex.cluster.core.model.Gear

/**
 * 공용 시뮬레이터 상태.
 */
data class SimulatorState(
    val speedKmh: Int = 78,
    val gear: Gear = Gear.D,
    val speedLimitKmh: Int? = 80,
    val batteryPercent: Int = 82,
    val scenario: SimScenario = SimScenario.NONE,
    val remainingDistanceM: Int = 450,
    val facilityName: String = "",
)
