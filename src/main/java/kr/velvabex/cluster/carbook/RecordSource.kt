/*
 * Record origins with display labels; serialized by constant name, so renaming changes values.
 */
package kr.velvabex.cluster.carbook

import kotlinx.serialization.Serializable

@Serializable
enum class RecordSource(val label: String) {
    MANUAL("직접 입력"),
    BLE_AUTO("BLE 자동"),
    HIPASS_CSV("하이패스"),
    NOTI_AUTO("알림 자동"),
    MONTHLY_AUTO("정기 자동")
}
