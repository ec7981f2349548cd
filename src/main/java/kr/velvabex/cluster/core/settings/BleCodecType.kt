/*
 * Chooses whether BLE packets are encoded as binary or as JSON.
 */
package kr.velvabex.cluster.core.settings

/** BLE 패킷 인코딩 방식 */
enum class BleCodecType(val label: String) {
    BINARY("바이너리"),
    JSON("JSON"),
}
