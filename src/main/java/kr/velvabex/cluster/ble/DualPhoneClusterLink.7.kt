/*
 * Tracks BLE advertising and connected cluster phones, and publishes a status text and a
 * peer-connected flag through state flows. Each advertise attempt gets its own callback object,
 * and only the one held in activeAdvertiseCallback may change state. A failure either moves the
 * pair code into the scan response once, or schedules a retry time from a backoff based on the
 * failure count.
 */
package kr.velvabex.cluster.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import kr.velvabex.cluster.core.ops.SectionDiag
import kr.velvabex.cluster.core.settings.SettingsRepository
import kotlinx.coroutines.flow.MutableStateFlow

class DualPhoneClusterLink(
    private val settingsRepo: SettingsRepository,
) {
    private val connectedClients = mutableSetOf<BluetoothDevice>()

    private val _linkStatusText = MutableStateFlow("")

    private val _isPeerConnected = MutableStateFlow(false)

    private var advertiser: BluetoothLeAdvertiser? = null

    private var activeAdvertiseCallback: AdvertiseCallback? = null

    @Volatile
    private var advFailCount = 0

    @Volatile
    private var lastAdvStopMs = 0L

    @Volatile
    private var lastClientConnectMs = 0L

    @Volatile
    private var nextAdvRetryAtMs = 0L

    // Set after a "data too large" failure so the pair code goes into the scan response instead.
    @Volatile
    private var useScanResponseForPairCode = false

    /**
     * If the device is already in the set, this only refreshes the flag and the text. The connect
     * time and the log entry happen only on the device's first add.
     */
    private fun markPeerVerified(device: BluetoothDevice) {
        val isNew = connectedClients.add(device)
        if (isNew) {
            lastClientConnectMs = System.currentTimeMillis()
            SectionDiag.log("BLE 계기판폰 연결")
        }
        _isPeerConnected.value = true
        _linkStatusText.value = "계기판폰 ${connectedClients.size}대 실시간 전송 중"
    }

    private fun createAdvertiseCallback(): AdvertiseCallback = object : AdvertiseCallback() {
        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            // Ignore results from callbacks that have since been replaced.
            if (activeAdvertiseCallback !== this) return
            advFailCount = 0
            nextAdvRetryAtMs = 0L
            val paired = settingsRepo.settings.value.pairedPeerName
            _linkStatusText.value = if (connectedClients.isEmpty()) {
                if (paired.isBlank()) "주변 계기판폰 자동 탐색 대기 중"
                else "계기판폰($paired) 자동 재연결 대기 중"
            } else "계기판폰 ${connectedClients.size}대 실시간 전송 중"
        }
        override fun onStartFailure(errorCode: Int) {
            if (activeAdvertiseCallback !== this) return
            // Clearing both references lets a later attempt start fresh, and the stop time is
            // recorded.
            advertiser = null
            activeAdvertiseCallback = null
            lastAdvStopMs = System.currentTimeMillis()
            // Only the first data-too-large failure takes this path. It neither counts as a
            // failure nor sets a retry time, and a repeat of it falls through to the backoff
            // branch.
            if (errorCode == AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE && !useScanResponseForPairCode) {
                useScanResponseForPairCode = true
                _linkStatusText.value = "BLE 패킷 최적화 재시도 중..."
            } else {
                advFailCount++
                val backoff = advertiseRetryBackoffMs(errorCode, advFailCount)
                nextAdvRetryAtMs = System.currentTimeMillis() + backoff
                // Integer division truncates, so a 1,500 ms backoff shows as 1 second.
                _linkStatusText.value = "BLE 광고 오류(code=$errorCode) · ${backoff / 1_000}초 후 재시도"
            }
        }
    }

}
