/*
 * Lists link stages, from disabled or blocked through scanning to connected or disconnected.
 */
package kr.velvabex.cluster.core.model

/**
 * Human-facing BLE adapter pipeline states.
 */
enum class BleLinkState {
    DISABLED,
    PERMISSION_REQUIRED,
    BLUETOOTH_OFF,
    SCANNING,
    CONNECTING,
    CONNECTED,
    DISCONNECTED
}
