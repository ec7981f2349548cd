/*
 * Implements BleClusterLink as an in-memory board that starts connected. send appends each payload
 * to frames and sendOta appends each payload to otaWrites, so a test can read back, in order,
 * exactly what was written. The firmware fields report version code 11 and OTA support, which the
 * OTA tests compare with a backend's newer version.
 */
package kr.velvabex.cluster.ble

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kr.velvabex.cluster.core.model.BleLinkState

/** ESP32 보조 계기판 자리 (장치 stand-in): 연결된 링크로 쓰인 패킷을 모은다. */
class Esp32Board : BleClusterLink {
    /**
     * Copy-on-write lists because writes arrive from coroutine threads while the test thread polls
     * and reads them.
     */
    val frames = CopyOnWriteArrayList<ByteArray>()
    val otaWrites = CopyOnWriteArrayList<ByteArray>()
    override val state = MutableStateFlow(BleLinkState.CONNECTED)
    override val connectedDeviceName = MutableStateFlow<String?>("VelvaBex-ESP32")
    override val events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    override val firmwareVersionName = MutableStateFlow<String?>("1.1.0")
    override val firmwareVersionCode = MutableStateFlow<Int?>(11)
    override val maxPayload = 244
    override var isOtaInProgress = false
    override val supportsOta = MutableStateFlow<Boolean?>(true)
    override fun start() {}
    override fun stop() {}
    override fun hasPermissions() = true
    override fun send(payload: ByteArray) = frames.add(payload)
    override fun requestHighPriority(high: Boolean) = true
    override fun sendOta(payload: ByteArray, withResponse: Boolean) = otaWrites.add(payload)
}
