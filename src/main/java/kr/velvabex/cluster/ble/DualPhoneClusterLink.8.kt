/*
 * Runs the cluster-display side of a two-phone BLE link, where this phone acts as a GATT client of
 * the main phone. Many volatile timestamps and flags are shared between the monitor loop in
 * startClusterClient and the GATT callbacks elsewhere in the class. Every 350 ms the loop expires
 * stale in-flight request markers and judges liveness from the newest receive time. It then sends
 * at most one GATT request per tick: a handshake poll, a wrap download, a voice clip or a
 * telemetry read. It also tears down stalled connections, restarts scanning, and decides whether
 * the screen should wake or sleep.
 */
package kr.velvabex.cluster.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kr.velvabex.cluster.ai.PersonaVoicePackManager
import kr.velvabex.cluster.core.settings.AiPersona
import kr.velvabex.cluster.core.settings.ClusterWakeTrigger
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.core.settings.SettingsRepository
import kr.velvabex.cluster.service.DriveBackgroundService

/**
 * remoteTestIgnitionProvider counts only an exact true, so both null and false leave it inactive.
 * If personaVoicePackManager is null, any pending voice sync is dropped on the next eligible tick.
 */
@SuppressLint("MissingPermission")
class DualPhoneClusterLink(
    internal val context: Context,
    internal val scope: CoroutineScope,
    internal val settingsRepo: SettingsRepository,
    private val remoteTestIgnitionProvider: () -> Boolean?,
    private val personaVoicePackManager: PersonaVoicePackManager?,
) {

    // ═══════════════════════════════════════════════════════════════
    // 🟢 State Flows
    // ═══════════════════════════════════════════════════════════════
    internal val _linkStatusText = kotlinx.coroutines.flow.MutableStateFlow("알 수 없는 상태")

    /**
     * Recomputed every tick, and true only while some receive marker is younger than 10 seconds.
     */
    internal val _isPeerConnected = kotlinx.coroutines.flow.MutableStateFlow(false)

    /**
     * Only a false-to-true change calls wakeUpScreenAndBringToFront, so a screen that is already
     * awake is not woken again every tick.
     */
    private val _isClusterScreenAwake = kotlinx.coroutines.flow.MutableStateFlow(false)

    /**
     * Read by the monitor loop as a keep-awake reason. It is not written in the code shown here.
     */
    private val _dogModeLatched = kotlinx.coroutines.flow.MutableStateFlow(false)

    /**
     * Read the same way as the dog-mode latch, so charging also keeps the screen awake.
     */
    private val _chargingLatched = kotlinx.coroutines.flow.MutableStateFlow(false)

    /**
     * While this is non-null, the screen stays awake, the link counts as connecting, and a stalled
     * link is not torn down.
     */
    internal val _pendingPairingRequest = kotlinx.coroutines.flow.MutableStateFlow<PendingPeerPairing?>(null)

    // ── Client-side (BLE dual-phone) state ────────────────────────────
    @Volatile internal var activeRole: PhoneRole? = null

    /**
     * Holds the monitor loop. The loop also ends on its own as soon as activeRole is no longer
     * CLUSTER_DISPLAY.
     */
    @Volatile private var clientMonitorJob: Job? = null

    /**
     * One of three receive markers. The loop uses the newest of this, wrapRxLastActivityMs and
     * voiceRxLastActivityMs.
     */
    @Volatile internal var lastRxMs: Long = 0L

    /**
     * Gives 5.5 seconds of grace before teardown, and a 1.8 second wait before retrying service
     * discovery.
     */
    @Volatile internal var lastConnectAttemptMs: Long = 0L

    /**
     * Compared by identity with clientGatt. Any mismatch makes the loop retry service discovery.
     */
    @Volatile internal var servicesReadyGatt: BluetoothGatt? = null

    @Volatile internal var clientGatt: android.bluetooth.BluetoothGatt? = null

    /**
     * In-flight markers use 0 for idle and otherwise hold the epoch ms of the request. The loop
     * clears any marker older than 1.5 s, so a callback that never arrives cannot block requests
     * forever.
     */
    @Volatile internal var handshakeOpInFlightMs: Long = 0L

    @Volatile internal var cccdSubscribeInFlightMs: Long = 0L

    @Volatile internal var telemetryReadInFlightMs: Long = 0L

    /**
     * Telemetry reads are sent no sooner than 450 ms after the last telemetry receive.
     */
    @Volatile internal var lastTelemetryRxMs: Long = 0L

    @Volatile private var lastHandshakePollMs: Long = 0L

    /**
     * Not volatile, because only the monitor loop reads and writes it.
     */
    private var lastDiscoverKickMs: Long = 0L

    @Volatile internal var isSyncingWrap: Boolean = false

    /**
     * Set to null when the wrap sync has had no chunk for 6 seconds.
     */
    internal var wrapRxBuffer: java.io.ByteArrayOutputStream? = null

    @Volatile internal var wrapRxLastActivityMs: Long = 0L

    /**
     * False means the loop polls the handshake. True means it moves on to downloads and telemetry.
     * Teardown resets it to false.
     */
    @Volatile internal var clusterHandshakeCompleted: Boolean = false

    @Volatile internal var remoteIgnitionOn: Boolean = false

    /**
     * An explicit ignition-off makes the screen sleep at once, and it also stops BLE_CONNECTION
     * from waking the screen.
     */
    @Volatile private var remoteExplicitIgnitionOff: Boolean = false

    /**
     * A touch keeps the screen awake for 60 seconds after this time.
     */
    @Volatile private var lastUserTouchWakeMs: Long = 0L

    /** 본체 부재 시 대기 — 즉시 sleep 하지 않고 일정 시간 후 대기 (예: 30초) */
    @Volatile private var sleepCandidateSinceMs: Long = 0L

    @Volatile internal var isSyncingVoice: Boolean = false

    internal var voiceRxBuffer: java.io.ByteArrayOutputStream? = null

    @Volatile internal var voiceRxLastActivityMs: Long = 0L

    @Volatile internal var activeWrapDownloadId: String? = null

    /**
     * Cleared before the download starts, so each request gets exactly one start attempt.
     */
    @Volatile private var pendingWrapDownloadId: String? = null

    /**
     * Stays set from clip to clip, and is cleared only when no missing clip index is left.
     */
    @Volatile private var pendingVoiceSyncPersona: AiPersona? = null

    /**
     * Enforces at least a 1.2 second gap between voice clip downloads.
     */
    @Volatile internal var lastVoiceClipDoneMs: Long = 0L

    private fun startClusterClient() {
        _linkStatusText.value = "메인폰 탐색 중..."
        // Zeroing this lets the 15 second scan-restart check pass on the first tick.
        lastScanRestartMs = 0L
        isBleScanning = false

        // 포그라운드 서비스 시작 (실패는 무시)
        try {
            DriveBackgroundService.start(context, "계기판폰 자동 대기")
        } catch (_: Throwable) {}

        // 🟢 OS 레벨 BLE 웨이크 스캔 등록
        registerOsBleWakeScan()

        // Scanning begins right away instead of waiting for the first tick to find that no scan is
        // running.
        startBleScanForMainPhone(force = true)

        clientMonitorJob =
            scope.launch {
                while (isActive && activeRole == PhoneRole.CLUSTER_DISPLAY) {
                    val now = System.currentTimeMillis()
                    // For example, a request stamped at 10,000 with now at 11,600 is 1,600 ms old,
                    // so its marker is cleared.
                    if (handshakeOpInFlightMs > 0L && (now - handshakeOpInFlightMs) > 1500L) {
                        handshakeOpInFlightMs = 0L
                    }
                    if (cccdSubscribeInFlightMs > 0L && (now - cccdSubscribeInFlightMs) > 1500L) {
                        cccdSubscribeInFlightMs = 0L
                    }
                    if (telemetryReadInFlightMs > 0L && (now - telemetryReadInFlightMs) > 1500L) {
                        telemetryReadInFlightMs = 0L
                    }

                    // RX 타임아웃 판정 (통합 RX 마커 반영)
                    val effectiveRxMs = maxOf(lastRxMs, wrapRxLastActivityMs, voiceRxLastActivityMs)
                    // If nothing was ever received, the age is Long.MAX_VALUE, which makes the
                    // link disconnected. For example, a last receive at 1,000 with now at 9,000
                    // gives an age of 8,000, which is under 10,000, so the link counts as
                    // connected.
                    val rxAgeMs = if (effectiveRxMs > 0L) now - effectiveRxMs else Long.MAX_VALUE
                    val dataTimeoutMs = 10000L
                    val connected = rxAgeMs < dataTimeoutMs
                    _isPeerConnected.value = connected

                    val g = clientGatt

                    // 청크 수신이 6초 넘게 멈춘 동기화는 정리
                    if (isSyncingWrap && (now - wrapRxLastActivityMs) > 6000L) {
                        isSyncingWrap = false
                        activeWrapDownloadId = null
                        wrapRxBuffer = null
                    }
                    if (isSyncingVoice && (now - voiceRxLastActivityMs) > 6000L) {
                        isSyncingVoice = false
                        voiceRxBuffer = null
                    }

                    // Discovery is retried only once the connect attempt is 1.8 s old and the last
                    // retry is 1.5 s old.
                    if (g != null && servicesReadyGatt !== g) {
                        if (now - lastConnectAttemptMs > 1800L && now - lastDiscoverKickMs > 1500L) {
                            lastDiscoverKickMs = now
                            logStep("discover retry")
                            try {
                                g.discoverServices()
                            } catch (_: Throwable) {
                            }
                        }
                    }

                    if (g != null) {
                        if (!clusterHandshakeCompleted) {
                            // 🟢 원격 승인을 기다리는 동안 1.5초 간격으로 핸드셰이크 특성을 폴링합니다.
                            val pendingRequest = _pendingPairingRequest.value
                            // Polling goes on while no request exists, or while a cluster-side
                            // request still waits for remote approval. A main-phone-side request
                            // or an approved request stops it.
                            val waitingRemote =
                                pendingRequest == null ||
                                    (!pendingRequest.isMainPhoneSide && !pendingRequest.remoteApproved)
                            if (waitingRemote && handshakeOpInFlightMs == 0L && now - lastHandshakePollMs > 1500L) {
                                val svc = g.getService(SERVICE_UUID)
                                val hCh = svc?.getCharacteristic(CHAR_PAIR_HANDSHAKE_UUID)
                                if (hCh != null) {
                                    lastHandshakePollMs = now
                                    handshakeOpInFlightMs = now
                                    val ok =
                                        try {
                                            g.readCharacteristic(hCh)
                                        } catch (_: Throwable) {
                                            false
                                        }
                                    // If the read could not be queued, the marker is cleared so a
                                    // later tick can try again.
                                    if (!ok) handshakeOpInFlightMs = 0L
                                }
                            }
                        } else if (!isSyncingWrap && !isSyncingVoice) {
                            // 🟢 CCCD 구독 직후 500ms 동안은 다음 GATT 요청을 보내지 않습니다 (요청 직렬화).
                            val svc = g.getService(SERVICE_UUID)
                            // Requests go in priority order: wrap download, then voice clip, then
                            // telemetry. Only one is sent per tick.
                            val wantWrapId = pendingWrapDownloadId
                            val wantVoicePersona = pendingVoiceSyncPersona

                            // A zero CCCD marker makes now minus zero huge, so this gate passes
                            // whenever no subscription was ever stamped.
                            if (!wantWrapId.isNullOrBlank() && (now - cccdSubscribeInFlightMs) > 500L) {
                                pendingWrapDownloadId = null
                                startWrapBleDownload(wantWrapId)
                            } else if (wantVoicePersona != null &&
                                (now - cccdSubscribeInFlightMs) > 500L &&
                                (now - lastVoiceClipDoneMs) > 1200L &&
                                connected
                            ) {
                                val manager = personaVoicePackManager
                                // When the manager is null, the index is -1, which clears the
                                // pending persona.
                                val nextIdx = manager?.nextMissingClipIndex(wantVoicePersona) ?: -1
                                if (nextIdx >= 0) {
                                    startVoiceClipBleDownload(wantVoicePersona, nextIdx)
                                } else {
                                    pendingVoiceSyncPersona = null
                                }
                            } else if (now - cccdSubscribeInFlightMs > 500L &&
                                now - lastTelemetryRxMs > 450L && telemetryReadInFlightMs == 0L
                            ) {
                                val ch = svc?.getCharacteristic(CHAR_TELEMETRY_UUID)
                                if (ch != null) {
                                    telemetryReadInFlightMs = now
                                    val ok =
                                        try {
                                            g.readCharacteristic(ch)
                                        } catch (_: Throwable) {
                                            false
                                        }
                                    if (!ok) telemetryReadInFlightMs = 0L
                                } else if (rxAgeMs > 3500L) {
                                    try {
                                        g.discoverServices()
                                    } catch (_: Throwable) {
                                    }
                                }
                            }
                        }
                    }

                    // ── 연결 복구: 멈춘 연결 정리 및 스캔 재시작 ────────────────
                    val pairingPromptOpen =
                        _pendingPairingRequest.value != null

                    // A link counts as stuck when a GATT exists but no data has come for 5.5 s.
                    // This also requires that the last connect attempt is over 5.5 s old and that
                    // no prompt or sync is active.
                    val stuckSyncing =
                        g != null &&
                            !connected &&
                            !pairingPromptOpen &&
                            !isSyncingWrap &&
                            !isSyncingVoice &&
                            (now - lastConnectAttemptMs > 5500L) &&
                            rxAgeMs > 5500L

                    // This blocks a scan kick while a GATT exists and a prompt, a sync or a recent
                    // connect attempt is under way.
                    val connectInProgress =
                        g != null &&
                        (
                            pairingPromptOpen ||
                            isSyncingWrap ||
                            isSyncingVoice ||
                            (now - lastConnectAttemptMs < 5500L)
                        )

                    // 스캔이 멈췄거나, 데이터 없이 오래되었고 마지막 재시작 후 15초가 지났을 때 스캔을 다시 건다
                    val needScanKick =
                        !connectInProgress && !connected &&
                            (!isBleScanning ||
                                (rxAgeMs > dataTimeoutMs && (now - lastScanRestartMs > 15000L)))

                    // Teardown resets the handshake and in-flight state so the next connection
                    // starts from the handshake again.
                    if (stuckSyncing || needScanKick) {
                        if (g != null) {
                            // The GATT cache is refreshed before the disconnect and close.
                            refreshGattCache(g)
                            try {
                                g.disconnect()
                            } catch (_: Throwable) {
                            }
                            try {
                                g.close()
                            } catch (_: Throwable) {
                            }
                            // This identity check keeps a newer GATT stored by a callback from
                            // being wiped.
                            if (clientGatt === g) clientGatt = null
                        }
                        clusterHandshakeCompleted = false
                        cccdSubscribeInFlightMs = 0L
                        telemetryReadInFlightMs = 0L
                        startBleScanForMainPhone(force = true)
                    }

                    // 🟢 계기판폰 화면 wake/sleep 판정
                    // 본체와 BLE 연결이 활성화되면 woke(wake)시키고, 연결이 끊기거나 오래되면 sleep(잠)시킵니다!
                    val trigger =
                        settingsRepo.settings.value.clusterWakeTrigger
                    val recentTouch =
                        now - lastUserTouchWakeMs < 60_000L

                    val localRemoteTestOn =
                        remoteTestIgnitionProvider.invoke() == true

                    // BLE_CONNECTION wakes the screen on any live link unless ignition-off was
                    // announced. TESLA_UNLOCK_OR_SCREEN also needs the remote ignition to be on.
                    val activeByBle = when (trigger) {
                        ClusterWakeTrigger.BLE_CONNECTION -> (connected && !remoteExplicitIgnitionOff)
                        ClusterWakeTrigger.TESLA_UNLOCK_OR_SCREEN -> connected && remoteIgnitionOn
                    }

                    // 🟢 터치 직후, 동기화·페어링 창·도그 모드·충전 중에는 sleep(잠)되지 않습니다!
                    val dogModeOn = _dogModeLatched.value
                    val chargingOn = _chargingLatched.value
                    // Any one of these reasons keeps the screen awake and resets the sleep
                    // countdown.
                    val wantAwake =
                        activeByBle || localRemoteTestOn || pairingPromptOpen || recentTouch || isSyncingWrap || dogModeOn || chargingOn

                    if (wantAwake) {
                        sleepCandidateSinceMs = 0L
                        if (!_isClusterScreenAwake.value) {
                            _isClusterScreenAwake.value = true
                            wakeUpScreenAndBringToFront(context)
                        }
                    } else {
                        // 🚦 본체 부재 시 30초 대기 후 sleep
                        if (remoteExplicitIgnitionOff) {
                            // 본체가 점화 OFF를 명시적으로 알린 경우 즉시 sleep! (대기 걸 필요 없음)
                            sleepCandidateSinceMs = 0L
                            // Sleeps at once, with no grace period.
                            if (_isClusterScreenAwake.value) {
                                _isClusterScreenAwake.value = false
                            }
                        } else {
                            // BLE 끊김 또는 데이터 끊김 등 불확실 상황에서는 30초(30_000ms) 대기
                            if (sleepCandidateSinceMs == 0L) {
                                // Starts the 30 second countdown only on the first idle tick.
                                // Later idle ticks keep that same start time.
                                sleepCandidateSinceMs = now
                            }
                            val idleWaitMs = 30_000L // 30초 유예
                            // For example, a countdown that starts at 100,000 sleeps on the first
                            // tick at or after 130,000.
                            if (now - sleepCandidateSinceMs >= idleWaitMs) {
                                if (_isClusterScreenAwake.value) {
                                    _isClusterScreenAwake.value = false
                                }
                            }
                        }
                    }

                    // Every threshold above is checked only at this 350 ms pace. So a 450 ms gate,
                    // for example, really takes effect after one or two ticks.
                    delay(350L)
                }
            }
    }

    /**
     * Cleared when the client starts. The loop kicks a new scan whenever this is false and no
     * connect is in progress.
     */
    @Volatile private var isBleScanning = false

    /**
     * Zero means no restart has been recorded yet, so the 15 second check passes at once.
     */
    @Volatile private var lastScanRestartMs = 0L
}
