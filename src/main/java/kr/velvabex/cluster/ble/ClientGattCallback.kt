/*
 * Runs the GATT client side of the cluster-display phone's link to the main phone, keeping all
 * shared link state on the owning DualPhoneClusterLink. Control flows from connect to an MTU
 * request with a 1 s fallback, then service discovery, then the start of the cluster handshake.
 * After that, writes on the handshake, wrap and voice characteristics are followed by reads of the
 * same characteristic to pull the reply or the next chunk. Each callback ignores or closes any
 * gatt that is not owner.clientGatt. On disconnect it resets every in-flight marker and buffer,
 * closes the handle, and then either retries a direct connect or rescans.
 */
package kr.velvabex.cluster.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.os.Build
import android.os.Handler
import android.os.Looper
import kr.velvabex.cluster.ble.DualPhoneClusterLink.Companion.CHAR_PAIR_HANDSHAKE_UUID
import kr.velvabex.cluster.ble.DualPhoneClusterLink.Companion.CHAR_TELEMETRY_UUID
import kr.velvabex.cluster.ble.DualPhoneClusterLink.Companion.CHAR_VOICE_SYNC_UUID
import kr.velvabex.cluster.ble.DualPhoneClusterLink.Companion.CHAR_WRAP_DATA_UUID
import kr.velvabex.cluster.ble.DualPhoneClusterLink.Companion.SERVICE_UUID
import kr.velvabex.cluster.core.settings.PhoneRole

/**
 * One instance serves every gatt the owner opens. Its only state of its own is the MTU-handled
 * marker; everything else is read and written on owner.
 */
@SuppressLint("MissingPermission")
internal class ClientGattCallback(
    private val owner: DualPhoneClusterLink,
) : BluetoothGattCallback() {
    /**
     * Tied to a specific gatt: it reads true only while the gatt it was set for is still
     * owner.clientGatt, so a new connection starts out false without an explicit reset.
     */
    private var mtuHandled: Boolean
        get() = mtuHandledGatt != null && mtuHandledGatt === owner.clientGatt
        set(value) {
            mtuHandledGatt = if (value) owner.clientGatt else null
        }

    /**
     * Written from GATT callbacks and read inside a main-looper timer lambda, which may run on
     * another thread.
     */
    @Volatile
    private var mtuHandledGatt: BluetoothGatt? = null

    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        // A callback for a gatt other than the current client belongs to a leftover connection. If
        // it connects, it is disconnected and closed; if it disconnects, it is closed; other
        // states are ignored. This keeps a second link from staying open.
        if (owner.clientGatt != null && gatt !== owner.clientGatt) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED || newState == BluetoothProfile.STATE_CONNECTED) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    runCatching { gatt.disconnect() }
                }
                runCatching { gatt.close() }
            }
            return
        }
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                // Zeroing the in-flight markers means a fresh connection starts with no operation
                // counted as pending.
                mtuHandled = false
                // Assumed optimistically until onMtuChanged or a fallback sets the real value.
                owner.clientNegotiatedMtu = 512
                owner.handshakeOpInFlightMs = 0L
                owner.cccdSubscribeInFlightMs = 0L
                owner.telemetryReadInFlightMs = 0L
                owner.lastConnectAttemptMs = System.currentTimeMillis()
                owner.logStep("gatt connected")
                owner._linkStatusText.value = "주변 내편 메인폰 발견 · 연결 확인 중..."
                // When requestMtu returns false or throws, no onMtuChanged will follow, so the MTU
                // drops to 23 and discovery starts at once.
                val mtuStarted = runCatching { gatt.requestMtu(512) }.getOrDefault(false)
                if (!mtuStarted) {
                    mtuHandled = true
                    owner.clientNegotiatedMtu = 23
                    runCatching { gatt.discoverServices() }
                } else {
                    // If onMtuChanged has not arrived within 1 s and this gatt is still current,
                    // the timer assumes 23 and discovers. Checking mtuHandled makes the timer a
                    // no-op once onMtuChanged has run.
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!mtuHandled && owner.clientGatt === gatt) {
                            mtuHandled = true
                            owner.clientNegotiatedMtu = 23
                            runCatching { gatt.discoverServices() }
                        }
                    }, 1_000L)
                }
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                // Every handshake, CCCD, telemetry, wrap and voice marker or buffer is cleared so
                // nothing carries over into the next connection.
                mtuHandled = false
                owner.clusterHandshakeCompleted = false
                owner.handshakeOpInFlightMs = 0L
                owner.cccdSubscribeInFlightMs = 0L
                owner.telemetryReadInFlightMs = 0L
                owner.clientNegotiatedMtu = 512
                owner.isSyncingWrap = false
                owner.activeWrapDownloadId = null
                owner.wrapRxBuffer = null
                owner.isSyncingVoice = false
                owner.voiceRxBuffer = null
                val cur = owner._pendingPairingRequest.value
                // Only a pending pairing request that is not main-phone-side is dropped.
                if (cur != null && !cur.isMainPhoneSide) {
                    owner._pendingPairingRequest.value = null
                }
                // The cache refresh runs before close, while the handle can still be used.
                owner.refreshGattCache(gatt)
                runCatching { gatt.close() }
                // At this point clientGatt is either null or this gatt, because the guard at the
                // top returned for any other gatt.
                if (owner.clientGatt === gatt) {
                    owner.clientGatt = null
                    owner.lastRxMs = 0L
                    owner.lastTelemetryRxMs = 0L
                }
                owner._isPeerConnected.value = false
                owner.remoteIgnitionOn = false
                owner._linkStatusText.value = "메인폰 재연결 중..."
                owner.logStep("disconnected (status=$status)")
                val device = owner.lastMainDevice
                // Example: status 133 arrives 5 s after connectFlowStartMs with directRetryCount
                // 2. The count becomes 3 and a direct reconnect runs after 400 ms. The next 133
                // fails the count check, resets the count to 0, and falls through to a rescan.
                val isRecentFlow = (System.currentTimeMillis() - owner.connectFlowStartMs) < 15_000L
                if (status == 133 && device != null && isRecentFlow && owner.directRetryCount < 3) {
                    owner.directRetryCount++
                    Handler(Looper.getMainLooper()).postDelayed({
                        // The timer rechecks the role and that no client was opened in the
                        // meantime, so it never replaces a live gatt.
                        if (owner.activeRole == PhoneRole.CLUSTER_DISPLAY && owner.clientGatt == null) {
                            owner.lastConnectAttemptMs = System.currentTimeMillis()
                            owner.clusterHandshakeCompleted = false
                            owner.logStep("direct reconnect #${owner.directRetryCount}")
                            owner.clientGatt = owner.connectGattLe(owner.pickConnectTarget(device))
                        }
                    }, 400L)
                } else {
                    owner.directRetryCount = 0
                    // A clean disconnect (status 0) rescans after 300 ms; any other status waits
                    // 600 ms.
                    val delay = if (status == 0) 300L else 600L
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (owner.activeRole == PhoneRole.CLUSTER_DISPLAY && owner.clientGatt == null) {
                            owner.startBleScanForMainPhone(true)
                        }
                    }, delay)
                }
            }
        }
    }

    /**
     * Example: success with mtu 247 stores 247. A failure, or a reported value such as 600 that
     * lies outside 23..517, stores 23.
     */
    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        if (gatt !== owner.clientGatt) return
        owner.clientNegotiatedMtu = if (status == BluetoothGatt.GATT_SUCCESS && mtu in 23..517) {
            mtu
        } else {
            23
        }
        mtuHandled = true
        // Skips discovery when it has already completed for this gatt, for instance after the
        // fallback timer's discovery finished first.
        if (owner.servicesReadyGatt !== gatt) {
            runCatching { gatt.discoverServices() }
        }
    }

    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
        if (gatt !== owner.clientGatt) return
        val service = gatt.getService(SERVICE_UUID)
        val telemetry = service?.getCharacteristic(CHAR_TELEMETRY_UUID)
        // A missing service or telemetry characteristic triggers another discovery after 600 ms.
        // This repeats for as long as this gatt stays current.
        if (service == null || telemetry == null) {
                owner._linkStatusText.value = "메인폰 서비스 재탐색 중..."
                Handler(Looper.getMainLooper()).postDelayed({
                    if (owner.clientGatt === gatt) {
                        runCatching { gatt.discoverServices() }
                    }
                }, 600L)
            return
        }
        // A repeated discovery result, for example from both MTU paths, starts the handshake only
        // once per gatt.
        if (owner.servicesReadyGatt === gatt) return
        owner.servicesReadyGatt = gatt
        owner.linkPrefs.edit().putString("last_linked_main_addr", gatt.device.address).apply()
        owner.logStep("services discovered")
        owner.startClusterHandshake(gatt)
    }

    override fun onDescriptorWrite(
        gatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        status: Int,
    ) {
        // Any descriptor write result, success or failure, clears the CCCD marker. It then
        // triggers one telemetry read so a value arrives without waiting for a notification.
        owner.cccdSubscribeInFlightMs = 0L
        val ch = gatt.getService(SERVICE_UUID)?.getCharacteristic(CHAR_TELEMETRY_UUID) ?: return
        runCatching { gatt.readCharacteristic(ch) }
    }

    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        // The API 33+ overload receives the notified bytes directly.
        when (characteristic.uuid) {
            CHAR_TELEMETRY_UUID -> owner.handleIncomingTelemetryBytes(value)
            CHAR_PAIR_HANDSHAKE_UUID -> owner.handleClusterHandshakeResponse(gatt, value)
        }
    }

    @Deprecated("Deprecated in API 33")
    override fun onCharacteristicChanged(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
    ) {
        // Returns at once on API 33 and later, where notifications are handled by the
        // value-carrying overload above. Without this, they could be processed twice.
        if (Build.VERSION.SDK_INT >= 33) return
        val value = characteristic.value ?: return
        when (characteristic.uuid) {
            CHAR_TELEMETRY_UUID -> owner.handleIncomingTelemetryBytes(value)
            CHAR_PAIR_HANDSHAKE_UUID -> owner.handleClusterHandshakeResponse(gatt, value)
        }
    }

    override fun onCharacteristicWrite(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) {
        when (characteristic.uuid) {
            CHAR_PAIR_HANDSHAKE_UUID -> {
                // A handshake write flagged as a parking-pillar write only clears the flag and
                // gets no follow-up read.
                if (owner.parkingPillarWriteInFlight) {
                    owner.parkingPillarWriteInFlight = false
                    return
                }
                // After a successful handshake write, the same characteristic is read to fetch the
                // reply. The marker holds the start time while that read is pending and is cleared
                // if the read cannot start or the write failed.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    owner.handshakeOpInFlightMs = System.currentTimeMillis()
                    val ok = runCatching { gatt.readCharacteristic(characteristic) }.getOrDefault(false)
                    if (!ok) owner.handshakeOpInFlightMs = 0L
                } else {
                    owner.handshakeOpInFlightMs = 0L
                }
            }
            CHAR_WRAP_DATA_UUID -> {
                // During a wrap transfer, each successful write is followed by a read of the next
                // chunk, and the activity time is refreshed. A failed write, or a write when no
                // sync is active, clears the transfer state.
                if (status == BluetoothGatt.GATT_SUCCESS && owner.isSyncingWrap) {
                    owner.wrapRxLastActivityMs = System.currentTimeMillis()
                    runCatching { gatt.readCharacteristic(characteristic) }
                } else {
                    owner.isSyncingWrap = false
                    owner.activeWrapDownloadId = null
                    owner.wrapRxBuffer = null
                }
            }
            CHAR_VOICE_SYNC_UUID -> {
                // Same write-then-read pattern as wrap. On failure it also stamps
                // lastVoiceClipDoneMs.
                if (status == BluetoothGatt.GATT_SUCCESS && owner.isSyncingVoice) {
                    owner.voiceRxLastActivityMs = System.currentTimeMillis()
                    runCatching { gatt.readCharacteristic(characteristic) }
                } else {
                    owner.isSyncingVoice = false
                    owner.voiceRxBuffer = null
                    owner.lastVoiceClipDoneMs = System.currentTimeMillis()
                }
            }
        }
    }

    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        status: Int,
    ) {
        // Markers are cleared before the status is checked, so a failed read does not leave an
        // operation counted as pending.
        when (characteristic.uuid) {
            CHAR_TELEMETRY_UUID -> owner.telemetryReadInFlightMs = 0L
            CHAR_PAIR_HANDSHAKE_UUID -> owner.handshakeOpInFlightMs = 0L
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            when (characteristic.uuid) {
                CHAR_TELEMETRY_UUID -> owner.handleIncomingTelemetryBytes(value)
                CHAR_WRAP_DATA_UUID -> owner.handleWrapChunkReceived(gatt, characteristic, value)
                CHAR_VOICE_SYNC_UUID -> owner.handleVoiceChunkReceived(gatt, characteristic, value)
                CHAR_PAIR_HANDSHAKE_UUID -> owner.handleClusterHandshakeResponse(gatt, value)
            }
        } else if (characteristic.uuid == CHAR_WRAP_DATA_UUID) {
            owner.isSyncingWrap = false
            owner.activeWrapDownloadId = null
            owner.wrapRxBuffer = null
        } else if (characteristic.uuid == CHAR_VOICE_SYNC_UUID) {
            owner.isSyncingVoice = false
            owner.voiceRxBuffer = null
            owner.lastVoiceClipDoneMs = System.currentTimeMillis()
        }
    }

    @Deprecated("Deprecated in API 33")
    override fun onCharacteristicRead(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        status: Int,
    ) {
        // Same API 33 guard as the legacy notification overload. When the characteristic value is
        // null, the callback returns after the markers have already been cleared.
        if (Build.VERSION.SDK_INT >= 33) return
        when (characteristic.uuid) {
            CHAR_TELEMETRY_UUID -> owner.telemetryReadInFlightMs = 0L
            CHAR_PAIR_HANDSHAKE_UUID -> owner.handshakeOpInFlightMs = 0L
        }
        if (status == BluetoothGatt.GATT_SUCCESS) {
            val value = characteristic.value ?: return
            when (characteristic.uuid) {
                CHAR_TELEMETRY_UUID -> owner.handleIncomingTelemetryBytes(value)
                CHAR_WRAP_DATA_UUID -> owner.handleWrapChunkReceived(gatt, characteristic, value)
                CHAR_VOICE_SYNC_UUID -> owner.handleVoiceChunkReceived(gatt, characteristic, value)
                CHAR_PAIR_HANDSHAKE_UUID -> owner.handleClusterHandshakeResponse(gatt, value)
            }
        } else if (characteristic.uuid == CHAR_WRAP_DATA_UUID) {
            owner.isSyncingWrap = false
            owner.activeWrapDownloadId = null
            owner.wrapRxBuffer = null
        } else if (characteristic.uuid == CHAR_VOICE_SYNC_UUID) {
            owner.isSyncingVoice = false
            owner.voiceRxBuffer = null
            owner.lastVoiceClipDoneMs = System.currentTimeMillis()
        }
    }
}
