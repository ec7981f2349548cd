/*
 * Enumerates the two modes the service can run in.
 */
package kr.velvabex.cluster.core.model

/**
 * 서비스 동작 모드.
 */
enum class ServiceMode {
    STANDALONE,
    ESP32_BLE
}
