/*
 * NONE marks no failure, and each other value names one failure cause.
 */
package kr.velvabex.cluster.ui.common

/**
 * 링크 실패 원인을 코드로 구분한다.
 */
enum class LinkIssue {
    NONE,
    BLUETOOTH_OFF,
    PERMISSION,
    LOCATION_OFF,
    REJECTED,
    ERROR
}
