/*
 * Waits out a connection attempt and, if that same attempt is still CONNECTING under the link
 * lock, tears it down and returns the link to IDLE. It then queues a backed-off retry.
 */
package kr.velvabex.cluster.vehicle

import android.bluetooth.BluetoothGatt
import kotlinx.coroutines.delay

/** timeoutMs 안에 CONNECTING 상태를 벗어나지 못한 연결을 폐기하고 백오프 후 재시도. 2연속이면 마지막 연결 주소를 지워 재스캔. */
private suspend fun connectDeviceTimeout(
    timeoutMs: Long,
    link: TeslaVehicleLiveLink,
    attempt: BluetoothGatt,
) {
    delay(timeoutMs)
    synchronized(link.linkLock) {
        // The identity check on attempt means a newer connection started during the wait is left
        // alone.
        if (link.running && link.gatt === attempt &&
            link._telemetry.value.status == TeslaLiveStatus.CONNECTING
        ) {
            link.consecutiveConnectFails += 1
            // From the second straight timeout onward, the remembered address is cleared so the
            // next try rescans.
            if (link.consecutiveConnectFails >= 2) link.lastConnectedAddress = null
            link.closeGatt()
            link.session = null
            link._telemetry.value = link._telemetry.value.copy(
                status = TeslaLiveStatus.IDLE, detail = "연결 응답 없음 · 재탐색"
            )
            link.scheduleReconnect(link.failBackoffMs(1_500))
        }
    }
}
