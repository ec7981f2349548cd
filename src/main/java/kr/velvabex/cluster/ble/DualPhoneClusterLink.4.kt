/*
 * Runs the two-sided pairing handshake between a main phone, which acts as a GATT server, and a
 * secondary phone, which acts as a GATT client, and the reset path that forgets a peer. A pending
 * request lives in a state flow. A yes or no on either side sets its local flag and tells the
 * other side, either by a server notification or by a client write to the handshake
 * characteristic. Once both sides approve, the main side clears the request after a short delay,
 * and the client side finishes cluster pairing on a timer, so it never waits for a write callback.
 * Unpairing wipes the volatile link state and the saved peer settings, then calls forceRestart.
 */
package kr.velvabex.cluster.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap
import kotlin.collections.emptySet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kr.velvabex.cluster.core.settings.SettingsRepository

class DualPhoneClusterLink(
    private val scope: CoroutineScope,
    private val settingsRepo: SettingsRepository,
) {
    private var gattServer: BluetoothGattServer? = null
    @Volatile private var clientGatt: BluetoothGatt? = null
    private var pairHandshakeChar: BluetoothGattCharacteristic? = null

    @Volatile private var lastRxMs: Long = 0L
    @Volatile private var lastTelemetryRxMs: Long = 0L
    @Volatile private var lastScanRestartMs: Long = 0L
    /** GATT 본딩 완료 후 클러스터 screen_mode·명령 파이프라인을 열었는지 (고스트 핸드셰이크 방지). */
    @Volatile
    private var clusterHandshakeCompleted: Boolean = false
    /** 핸드셰이크 write가 완료되지 않았을 때 멈춤 방지 타이머 기준 시각. */
    @Volatile
    private var handshakeOpInFlightMs: Long = 0L
    @Volatile private var clientNegotiatedMtu: Int = 0
    /**
     * A null value means no request is pending, and both approve and reject then return at once.
     */
    private val _pendingPairingRequest = MutableStateFlow<PendingPeerPairing?>(null)
    private val _linkStatusText = MutableStateFlow("대기")

    @Volatile
    private var mainApprovedPeerId: String? = null
    @Volatile
    private var mainRejectedPeerId: String? = null

    @Volatile private var pendingMainPeerDevice: BluetoothDevice? = null

    /**
     * Maps a peer id to the wall-clock time until which that peer counts as rejected. Only a
     * rejection writes an entry, and unpairing clears them all together.
     */
    private val rejectedPeerUntilMs = ConcurrentHashMap<String, Long>()

    @Volatile private var wrapRxLastActivityMs: Long = 0L

    fun approvePendingPairing() {
        val cur = _pendingPairingRequest.value ?: return
        // "예" 누르면 로컬 승인만 완료 (페어링 완료 아님)
        if (cur.isMainPhoneSide) {
            // Approving clears any earlier rejection, so the approved and rejected ids never name
            // the same peer.
            mainApprovedPeerId = cur.peerId
            mainRejectedPeerId = null
            // The settings save runs in its own coroutine, so the target peer may be stored only
            // after this method has returned.
            scope.launch {
                settingsRepo.update {
                    it.copy(
                        pairedPeerId = cur.peerId,
                        pairedPeerName = cur.peerName,
                    )
                }
            }
            val next = cur.copy(localApproved = true)
            _pendingPairingRequest.value = next

            // 메인폰: 대기 중인 보조폰이 있으면 로컬 ok 응답을 바로 알린다
            val dev = pendingMainPeerDevice
            val ch = pairHandshakeChar
            val srv = gattServer
            // The ok notification goes out only when a client device is waiting and the server and
            // characteristic exist. Otherwise the approval stays local, and runCatching silently
            // drops any failure to notify.
            if (dev != null && ch != null && srv != null) {
                val resp = DualPhoneBleCodec.encodeHandshakeResponse("ok", myLocalDeviceId(), myDeviceModelName())
                runCatching {
                    // API 33 and above pass the bytes directly. Older levels must first set them
                    // on the characteristic object, which the notify call then reads.
                    if (Build.VERSION.SDK_INT >= 33) {
                        srv.notifyCharacteristicChanged(dev, ch, false, resp)
                    } else {
                        @Suppress("DEPRECATION")
                        ch.value = resp
                        @Suppress("DEPRECATION")
                        srv.notifyCharacteristicChanged(dev, ch, false)
                    }
                }
            }

            // 양쪽 다 ok면 잠시 후 팝업을 닫는다
            if (next.remoteApproved) {
                // After 650 ms the request is cleared only if the flow still holds the same peer,
                // so a newer request is not dismissed by mistake.
                scope.launch {
                    delay(650)
                    val still = _pendingPairingRequest.value
                    if (still?.peerId == cur.peerId) _pendingPairingRequest.value = null
                }
            }
            return
        }
        // 보조폰: 로컬 ok 요청을 메인에 전송하고, 양쪽 ok면 페어링을 마무리한다
        val requestWithLocal = cur.copy(localApproved = true)
        _pendingPairingRequest.value = requestWithLocal
        val gatt = clientGatt
        val hCh = gatt?.getService(SERVICE_UUID)?.getCharacteristic(CHAR_PAIR_HANDSHAKE_UUID)
        if (gatt != null && hCh != null) {
            val reqBytes = DualPhoneBleCodec.encodeHandshakeRequest("ok", myLocalDeviceId(), myDeviceModelName(), clientNegotiatedMtu)
            // The timestamp is set before the write and reset to zero when the write is not
            // issued, so only a write that was actually sent counts as in flight.
            handshakeOpInFlightMs = System.currentTimeMillis()
            val writeSent = writeHandshakeCharacteristic(gatt, hCh, reqBytes)
            if (!writeSent) handshakeOpInFlightMs = 0L
            // write 콜백이 안 와도 멈추지 않도록 지연 후 페어링을 마무리한다.
            if (requestWithLocal.remoteApproved) {
                // The delay is 300 ms after a sent write and 50 ms otherwise. The check repeats at
                // run time so that pairing is not completed twice, or on a connection that has
                // since been replaced.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (!clusterHandshakeCompleted && clientGatt === gatt) {
                        completeClusterPairingAndSubscribe(gatt, cur.peerId, cur.peerName)
                    }
                }, if (writeSent) 300L else 50L)
            }
        } else if (requestWithLocal.remoteApproved && gatt != null) {
            completeClusterPairingAndSubscribe(gatt, cur.peerId, cur.peerName)
        }
    }

    fun rejectPendingPairing() {
        val cur = _pendingPairingRequest.value ?: return
        _pendingPairingRequest.value = null
        // For example, a rejection at 1,000,000 ms stores 1,020,000 for that peer.
        rejectedPeerUntilMs[cur.peerId] = System.currentTimeMillis() + 20_000L
        if (cur.isMainPhoneSide) {
            mainRejectedPeerId = cur.peerId
            mainApprovedPeerId = null
            val dev = pendingMainPeerDevice
            val ch = pairHandshakeChar
            val srv = gattServer
            if (dev != null && ch != null && srv != null) {
                val resp = DualPhoneBleCodec.encodeHandshakeResponse("no", myLocalDeviceId(), myDeviceModelName())
                runCatching {
                    if (Build.VERSION.SDK_INT >= 33) srv.notifyCharacteristicChanged(dev, ch, false, resp)
                    else {
                        @Suppress("DEPRECATION")
                        ch.value = resp
                        @Suppress("DEPRECATION")
                        srv.notifyCharacteristicChanged(dev, ch, false)
                    }
                }
            }
        } else {
            val gatt = clientGatt
            val hCh = gatt?.getService(SERVICE_UUID)?.getCharacteristic(CHAR_PAIR_HANDSHAKE_UUID)
            if (gatt != null && hCh != null) {
                // Unlike the ok request, this one passes no negotiated MTU.
                val reqBytes = DualPhoneBleCodec.encodeHandshakeRequest("no", myLocalDeviceId(), myDeviceModelName())
                writeHandshakeCharacteristic(gatt, hCh, reqBytes)
            }
            // The client side always tears the connection down after a rejection, whether or not
            // the no write was sent.
            runCatching { gatt?.disconnect() }
            runCatching { gatt?.close() }
            // The field is cleared only if it still holds this connection, so a connection opened
            // in the meantime is kept.
            if (clientGatt === gatt) clientGatt = null
            _linkStatusText.value = "연결을 취소했습니다 · 주변 기기 탐색 대기"
        }
    }

    fun unpairAndRescan() {
        mainApprovedPeerId = null
        mainRejectedPeerId = null
        pendingMainPeerDevice = null
        rejectedPeerUntilMs.clear()

        _pendingPairingRequest.value = null
        lastRxMs = 0L
        lastTelemetryRxMs = 0L
        wrapRxLastActivityMs = 0L
        lastScanRestartMs = 0L
        clusterHandshakeCompleted = false
        // 본딩 본체는 건드리지 않고 GATT 캐시만 리프레시해서 다음 연결 시 서비스 재발견이 꼬이는 걸 예방합니다.
        clientGatt?.let { refreshGattCache(it) }
        scope.launch {
            settingsRepo.update {
                it.copy(
                    pairedPeerId = "",
                    pairedPeerName = "",
                    trustedPeerIds = emptySet(),
                )
            }
            // forceRestart runs only after the settings update in this coroutine has finished, so
            // the restart sees the cleared peer ids.
            forceRestart()
        }
    }

    private fun refreshGattCache(gatt: BluetoothGatt) {
        runCatching {
            // refresh is looked up by reflection on the runtime class, and any lookup or invoke
            // failure is ignored.
            val m = gatt.javaClass.getMethod("refresh")
            m.invoke(gatt)
        }
    }
}
