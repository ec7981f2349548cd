/*
 * Watcher outcome: Trigger carries alert text and label; Clear withdraws a raised alert.
 */
package kr.velvabex.cluster.vehicle

/** 차량 문·트렁크·창문 장시간 열림 알림 이벤트 */
sealed interface ClosureAlertEvent {
    data object Clear : ClosureAlertEvent

    data class Trigger(
        val title: String,
        val body: String,
        val openLabel: String,
    ) : ClosureAlertEvent
}
