/*
 * Simulation scenarios, each carrying a Korean display label; NONE is normal driving.
 */
package kr.velvabex.cluster.engine

enum class SimScenario(val label: String) {
    NONE("정상 주행"),
    CAMERA_NEAR("카메라 근접"),
    SPEED_OVER("제한속도 초과"),
    REST_AREA_NEAR("휴게소 근접"),
}
