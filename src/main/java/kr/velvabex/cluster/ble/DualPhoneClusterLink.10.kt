/*
 * Runs the cluster phone's BLE client side of the link to the main phone: it writes a handshake
 * request, decodes the main phone's answer, and decides whether to finish pairing at once, wait
 * for local approval, or tear the connection down. Once pairing completes, it saves the peer as
 * trusted in settings in the background and subscribes to telemetry notifications, falling back to
 * a plain read when the subscription fails or no data arrives. It also sends voice clip download
 * requests. Callers start with startClusterHandshake and pass each handshake reply to
 * handleClusterHandshakeResponse. All of these steps share state through the volatile fields and
 * the two StateFlows.
 */
package kr.velvabex.cluster.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kr.velvabex.cluster.core.settings.AiPersona
import kr.velvabex.cluster.core.settings.SettingsRepository

class DualPhoneClusterLink(
    internal val scope: CoroutineScope,
    internal val settingsRepo: SettingsRepository
) {

    /**
     * Maps a main phone id to the time until which it counts as rejected; a "no" reply stores now
     * plus 20000 ms.
     */
    private val rejectedPeerUntilMs = ConcurrentHashMap<String, Long>()
    internal val _linkStatusText = MutableStateFlow("미연결")
    internal val _pendingPairingRequest = MutableStateFlow<PendingPeerPairing?>(null)

    /**
     * Delayed work compares this by identity so it only acts on the connection that scheduled it;
     * a rejection clears it only if it still points at the rejected gatt.
     */
    @Volatile var clientGatt: BluetoothGatt? = null
    @Volatile internal var voiceRxLastActivityMs: Long = 0L

    @Volatile private var lastHandshakePollMs: Long = 0L
    /**
     * Holds the time a handshake write or read was issued, or 0 when none is pending.
     */
    @Volatile var handshakeOpInFlightMs: Long = 0L
    @Volatile internal var clusterHandshakeCompleted: Boolean = false

    @Volatile private var allowAddFamilyPeerUntilMs: Long = 0L
    /**
     * Holds the time the notification descriptor write was issued; it is reset to 0 whenever the
     * code falls back to a read.
     */
    @Volatile var cccdSubscribeInFlightMs: Long = 0L
    @Volatile var directRetryCount: Int = 0
    @Volatile var isSyncingVoice: Boolean = false
    @Volatile var lastVoiceClipDoneMs: Long = 0L
    @Volatile private var pendingVoiceSyncPersona: AiPersona? = null
    var voiceRxBuffer: ByteArrayOutputStream? = null
    @Volatile private var voiceRxExpectedChunk: Int = 0
    @Volatile private var voiceRxIsWav: Boolean = false
    @Volatile private var voiceRxPersona: AiPersona? = null
    @Volatile private var voiceRxClipIdx: Int = 0
    @Volatile var clientNegotiatedMtu: Int = 0

    /** 연결 흐름 로그(logStep)의 기준 시각. */
    @Volatile var connectFlowStartMs: Long = 0L

    /**
     * Reports elapsed time since connectFlowStartMs, or -1 when no flow has started; with a start
     * of 1000 and a current time of 1250 it logs "+250ms".
     */
    fun logStep(step: String) {
        val elapsed = if (connectFlowStartMs > 0) System.currentTimeMillis() - connectFlowStartMs else -1L
        Log.i("DualLink", "$step +${elapsed}ms")
    }


    @SuppressLint("MissingPermission")
    private fun writeHandshakeCharacteristic(
        gatt: BluetoothGatt,
        ch: BluetoothGattCharacteristic,
        payload: ByteArray
    ): Boolean {
        // On API 33 and later the write returns a status code, which is compared with
        // GATT_SUCCESS; older APIs set the write type and value on the characteristic and use the
        // boolean write. Any throwable, such as a missing permission, becomes false.
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(ch, payload, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                    BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                @Suppress("DEPRECATION")
                ch.value = payload
                @Suppress("DEPRECATION")
                gatt.writeCharacteristic(ch)
            }
        } catch (_: Throwable) {
            false
        }
    }

    @Volatile var lastRxMs: Long = 0L

    @SuppressLint("MissingPermission")
    private fun completeClusterPairingAndSubscribe(
        gatt: BluetoothGatt,
        mainId: String,
        mainName: String,
        persistTrust: Boolean = true
    ) {
        // The flag is set first, so any further handshake replies return early in
        // handleClusterHandshakeResponse and do not repeat this work.
        clusterHandshakeCompleted = true
        directRetryCount = 0
        logStep("paired · subscribing")
        _pendingPairingRequest.value = null
        if (persistTrust && mainId.isNotBlank()) {
            allowAddFamilyPeerUntilMs = 0L
            // The settings update runs asynchronously, so the subscription below never waits for
            // it.
            scope.launch {
                // Existing ids come before the new one, and only the first three survive; with A,
                // B and C already trusted, a new D is left out of trustedPeerIds.
                settingsRepo.update { cur ->
                    val nextTrusted = (cur.allTrustedPeerIds() + mainId.trim().uppercase())
                        .filter { it.isNotBlank() }
                        .take(3)
                        .toSet()
                    // A blank name keeps the stored name, and if that is blank too, the default
                    // label is used.
                    cur.copy(
                        pairedPeerId = mainId.ifBlank { cur.pairedPeerId },
                        pairedPeerName = mainName.ifBlank { cur.pairedPeerName.ifBlank { "내편 메인폰" } },
                        trustedPeerIds = nextTrusted
                    )
                }
            }
        }
        // Without the service or characteristic, pairing stays marked complete but nothing is
        // subscribed.
        val svc = gatt.getService(SERVICE_UUID) ?: return
        val ch = svc.getCharacteristic(CHAR_TELEMETRY_UUID) ?: return
        _linkStatusText.value = "메인폰 데이터 동기화 중..."
        // This only turns on local delivery; the peer sends notifications only after the CCCD
        // write below.
        gatt.setCharacteristicNotification(ch, true)
        val cccd = ch.getDescriptor(CCCD_UUID)
        if (cccd != null) {
            cccdSubscribeInFlightMs = System.currentTimeMillis()
            val wrote = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    gatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ==
                        BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    @Suppress("DEPRECATION")
                    gatt.writeDescriptor(cccd)
                }
            } catch (_: Throwable) {
                false
            }
            // A failed descriptor write falls back to one direct read of the telemetry value.
            if (!wrote) {
                cccdSubscribeInFlightMs = 0L
                try {
                    @Suppress("DEPRECATION")
                    gatt.readCharacteristic(ch)
                } catch (_: Throwable) {
                }
            } else {
                // After 450 ms, if this gatt is still current and nothing was received in the last
                // 900 ms, it reads once. For example, lastRxMs at now minus 1000 triggers the
                // read.
                Handler(Looper.getMainLooper()).postDelayed({
                    if (clientGatt === gatt && System.currentTimeMillis() - lastRxMs > 900L) {
                        cccdSubscribeInFlightMs = 0L
                        try {
                            @Suppress("DEPRECATION")
                            gatt.readCharacteristic(ch)
                        } catch (_: Throwable) {
                        }
                    }
                }, 450L)
            }
        } else {
            // Without a CCCD, the subscription cannot be confirmed, so it reads directly.
            cccdSubscribeInFlightMs = 0L
            try {
                @Suppress("DEPRECATION")
                gatt.readCharacteristic(ch)
            } catch (_: Throwable) {
            }
        }
    }

    @SuppressLint("MissingPermission")
    internal fun startClusterHandshake(gatt: BluetoothGatt) {
        // If the peer lacks the handshake characteristic, the method shows a status message and
        // returns without touching clusterHandshakeCompleted.
        val hCh = gatt.getService(SERVICE_UUID)?.getCharacteristic(CHAR_PAIR_HANDSHAKE_UUID)
        if (hCh == null) {
            _linkStatusText.value = "메인폰 연결 확인 기능을 찾지 못했습니다 · 메인폰 앱을 업데이트해 주세요"
            return
        }
        // Clearing the flag lets the coming reply be processed.
        clusterHandshakeCompleted = false
        lastHandshakePollMs = System.currentTimeMillis()
        try {
            gatt.setCharacteristicNotification(hCh, true)
        } catch (_: Throwable) {
        }
        _linkStatusText.value = "주변 내편 메인폰 발견 · 연결 확인 중..."
        // The request carries the "hi" tag, this device's id and model, and the negotiated MTU,
        // which is 0 if none was recorded yet.
        val reqBytes = DualPhoneBleCodec.encodeHandshakeRequest(
            "hi",
            myLocalDeviceId(),
            myDeviceModelName(),
            clientNegotiatedMtu
        )
        // The operation is marked in flight before writing. If the write fails, one read is tried,
        // and the mark is cleared only when both fail.
        handshakeOpInFlightMs = System.currentTimeMillis()
        if (!writeHandshakeCharacteristic(gatt, hCh, reqBytes)) {
            val ok = try {
                @Suppress("DEPRECATION")
                gatt.readCharacteristic(hCh)
            } catch (_: Throwable) {
                false
            }
            if (!ok) handshakeOpInFlightMs = 0L
        }
    }

    internal fun handleClusterHandshakeResponse(gatt: BluetoothGatt, bytes: ByteArray) {
        // Undecodable bytes are ignored, as are replies that arrive after pairing has completed.
        val resp = DualPhoneBleCodec.decodeHandshakeResponse(bytes) ?: return
        if (clusterHandshakeCompleted) {
            return
        }
        // Trust is checked on the trimmed, upper-cased id, matching how ids are stored when
        // pairing completes.
        val alreadyTrustedLocally = resp.mainId.isNotBlank() &&
            settingsRepo.settings.value.allTrustedPeerIds().contains(resp.mainId.trim().uppercase())
        val cur = _pendingPairingRequest.value
        // A pending request counts as approved only if its peerId equals the raw mainId and it
        // already has local approval.
        val localApproved = alreadyTrustedLocally ||
            (cur != null && cur.peerId == resp.mainId && cur.localApproved)
        when (resp.status) {
            "no" -> {
                // On rejection, the peer is blocked for 20 s, the pending request is dropped, and
                // the connection is disconnected, its cache refreshed, and closed, in that order.
                rejectedPeerUntilMs[resp.mainId] = System.currentTimeMillis() + 20_000L
                _pendingPairingRequest.value = null
                _linkStatusText.value = "메인폰에서 연결이 거절되었습니다"
                try { gatt.disconnect() } catch (_: Throwable) {}
                refreshGattCache(gatt)
                try { gatt.close() } catch (_: Throwable) {}
                if (clientGatt === gatt) clientGatt = null
            }
            "ok" -> {
                logStep("handshake ok")
                // A peer that is already trusted completes without being saved again. A locally
                // approved peer completes and is saved. Otherwise a pending request waiting on the
                // remote side is created.
                if (alreadyTrustedLocally) {
                    completeClusterPairingAndSubscribe(gatt, resp.mainId.trim().uppercase(), "", persistTrust = false)
                } else if (localApproved) {
                    completeClusterPairingAndSubscribe(gatt, resp.mainId, resp.mainName)
                } else {
                    _linkStatusText.value = "메인폰 승인 완료 · 이 기기에서 연결을 승인해 주세요"
                    _pendingPairingRequest.value = PendingPeerPairing(
                        peerId = resp.mainId,
                        peerName = resp.mainName,
                        remoteApproved = false,
                        localApproved = false,
                        awaitingRemote = true
                    )
                }
            }
            else -> {
                // Any other status keeps the local approval state and records a pending request
                // that is not waiting on the remote side.
                _linkStatusText.value = if (localApproved) {
                    "메인폰(${resp.mainName})의 연결 승인 대기 중..."
                } else {
                    "주변 메인폰(${resp.mainName}) 발견 · 연결 확인 대기"
                }
                _pendingPairingRequest.value = PendingPeerPairing(
                    peerId = resp.mainId,
                    peerName = resp.mainName,
                    remoteApproved = false,
                    localApproved = localApproved,
                    awaitingRemote = false
                )
            }
        }
    }

    /** 음성 클립을 BLE로 직접 다운로드 요청. */
    @SuppressLint("MissingPermission")
    private fun startVoiceClipBleDownload(persona: AiPersona, clipIdx: Int) {
        // With no current connection, the method returns without changing any receive state.
        val gatt = clientGatt ?: return
        val voiceCh = gatt.getService(SERVICE_UUID)?.getCharacteristic(CHAR_VOICE_SYNC_UUID) ?: run {
            pendingVoiceSyncPersona = null
            return
        }
        // Receive state is reset before the request so that incoming chunks go into a fresh buffer
        // for this persona and clip.
        voiceRxPersona = persona
        voiceRxClipIdx = clipIdx
        voiceRxIsWav = false
        voiceRxExpectedChunk = 0
        voiceRxBuffer = ByteArrayOutputStream()
        isSyncingVoice = true
        voiceRxLastActivityMs = System.currentTimeMillis()
        // The four-byte request is the persona's enum ordinal, the clip index and two zero bytes.
        // toByte keeps only the low 8 bits, so clip 300 is sent as 44, and reordering AiPersona
        // changes what is sent.
        val reqBytes = byteArrayOf(persona.ordinal.toByte(), clipIdx.toByte(), 0, 0)
        val ok = try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                gatt.writeCharacteristic(voiceCh, reqBytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                    BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                voiceCh.value = reqBytes
                @Suppress("DEPRECATION")
                gatt.writeCharacteristic(voiceCh)
            }
        } catch (_: Throwable) { false }
        // On a failed write the sync ends at once: the buffer is dropped and the finish time is
        // stamped.
        if (!ok) {
            isSyncingVoice = false
            voiceRxBuffer = null
            lastVoiceClipDoneMs = System.currentTimeMillis()
        }
    }

}
