/*
 * Chooses whether driving input comes from GPS or from a simulator.
 */
package kr.velvabex.cluster.core.settings

/** 주행 입력 소스 */
enum class DriveInputSource {
    GPS,
    SIMULATOR,
}
