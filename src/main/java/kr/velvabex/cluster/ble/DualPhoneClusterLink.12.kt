/*
 * Mirrors a main phone's driving state onto this cluster phone from received Bluetooth telemetry
 * packets. handleIncomingTelemetryBytes is the single entry for received bytes. Once the handshake
 * flag is set, it decodes either a route packet or a full telemetry packet and publishes the
 * result through the MutableStateFlow fields. It also copies remote settings such as wrap,
 * persona, car model and color, audio target and display options into SettingsRepository through
 * syncRemoteSetting. The same pass derives ignition and screen-wake state and the P-gear
 * fullscreen latches, and drives alert audio. The @Volatile fields carry memory between packets:
 * receive times, the last event sequence, pending downloads and throttle timestamps.
 */
package kr.velvabex.cluster.ble

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kr.velvabex.cluster.MainActivity
import kr.velvabex.cluster.ai.PersonaVoicePackManager
import kr.velvabex.cluster.alert.AlertNotifier
import kr.velvabex.cluster.alert.AlertSound
import kr.velvabex.cluster.alert.AlertSoundPlayer
import kr.velvabex.cluster.core.model.AlertState
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.AiPersona
import kr.velvabex.cluster.core.settings.AlertAudioMode
import kr.velvabex.cluster.core.settings.AmbientFullscreenTarget
import kr.velvabex.cluster.core.settings.ClusterWakeTrigger
import kr.velvabex.cluster.core.settings.DualAudioTarget
import kr.velvabex.cluster.core.settings.SettingsRepository
import kr.velvabex.cluster.core.settings.TeslaCarColor
import kr.velvabex.cluster.core.settings.TeslaCarModel
import kr.velvabex.cluster.core.settings.TirePressureUnit
import kr.velvabex.cluster.core.settings.effectivePersonaId
import kr.velvabex.cluster.core.settings.isDefaultPersona
import kr.velvabex.cluster.vehicle.TeslaMateSnapshot

/**
 * Both optional collaborators change behaviour when null. Without alertNotifier, alerts fall back
 * to one-shot sounds from soundPlayer on state changes. Without personaVoicePackManager, no
 * voice-pack checks or downloads happen.
 */
class DualPhoneClusterLink(
    private val context: Context,
    private val scope: CoroutineScope,
    private val settingsRepo: SettingsRepository,
    private val soundPlayer: AlertSoundPlayer,
    private val alertNotifier: AlertNotifier? = null,
    private val personaVoicePackManager: PersonaVoicePackManager? = null,
) {
    /**
     * Status text replaced on every accepted telemetry packet by one of two fixed strings, chosen
     * by the derived ignition state.
     */
    private val _linkStatusText = MutableStateFlow("블루투스 페어링 대기 중…")

    private val _isPeerConnected = MutableStateFlow(false)

    /**
     * Stays null until the first route or telemetry packet; a route packet arriving first merges
     * into a default InstrumentSnapshot.
     */
    private val _remoteSnapshot = MutableStateFlow<InstrumentSnapshot?>(null)

    private val _remoteTeslaMate = MutableStateFlow(TeslaMateSnapshot())

    private val _remoteCarModel = MutableStateFlow<TeslaCarModel?>(null)

    private val _remoteCarColor = MutableStateFlow<TeslaCarColor?>(null)

    /** TPMS 단위 — telemetry 패킷으로 받은 원격 값 */
    private val _remoteTpmsUnit = MutableStateFlow(TirePressureUnit.PSI)

    // 커스텀 랩 동기화
    private val _remoteCustomWrapFileName = MutableStateFlow<String?>(null)
    /**
     * Set true once the announced wrap is resolved, either cleared (blank id) or found on disk; a
     * missing file does not reset it to false.
     */
    private val _remoteWrapSynced = MutableStateFlow(false)

    /** 원격 기기가 알린 OTA 업데이트 정보. */
    private val _remoteOtaNotice = MutableStateFlow<RemoteOtaNotice?>(null)

    // 계기판 화면 ON/OFF 상태.
    private val _isClusterScreenAwake = MutableStateFlow(false)

    /** P 기어에서 도그모드 전체화면 조건을 만족하면 true, P가 아니면 false. */
    private val _dogModeLatched = MutableStateFlow(false)

    /** P 기어에서 충전 전체화면 조건을 만족하면 true, P가 아니면 false. */
    private val _chargingLatched = MutableStateFlow(false)
    /** 마지막 충전 신호 수신 ms. */
    private val _lastChargingRxMs = MutableStateFlow(0L)

    /**
     * Receive timestamps written on every accepted packet. Route packets update both lastRxMs and
     * lastTelemetryRxMs, just as full telemetry does.
     */
    @Volatile private var lastRxMs: Long = 0L
    @Volatile private var lastTelemetryRxMs: Long = 0L
    /**
     * In-flight markers zeroed whenever a full telemetry packet decodes, but not on route packets.
     */
    @Volatile private var cccdSubscribeInFlightMs: Long = 0L
    @Volatile private var telemetryReadInFlightMs: Long = 0L
    /**
     * -1 means no sequence seen yet, so the first numbered packet never counts as a change.
     */
    @Volatile private var lastRxEventSeq: Int = -1
    /**
     * Gate for all incoming bytes: until true, every packet is dropped before decoding.
     */
    @Volatile private var clusterHandshakeCompleted = false
    /**
     * Ignition value from the previous packet, kept to detect the off-to-on edge that forces a
     * screen wake.
     */
    @Volatile private var remoteIgnitionOn = false
    @Volatile private var remoteExplicitIgnitionOff = false
    /**
     * Used only on the fallback path without alertNotifier, to play a sound once per alert-state
     * change.
     */
    @Volatile private var lastAlertState: AlertState? = null

    /** 가장 최근 telemetry 패킷에 동봉된 소리 출력 대상. null=수신 전 */
    @Volatile private var cachedRemoteAudioTarget: DualAudioTarget? = null
    /**
     * Wrap id queued for download when its file is absent. It is cleared once the file is found or
     * the wrap is blanked.
     */
    @Volatile private var pendingWrapDownloadId: String? = null
    /**
     * Read together with isSyncingWrap so a wrap already being fetched is not queued again.
     */
    @Volatile private var activeWrapDownloadId: String? = null
    @Volatile private var isSyncingWrap = false
    /**
     * Shared throttle for both persona download paths, with at most one attempt per 60 seconds
     * across them.
     */
    @Volatile private var lastWifiVoiceSyncAttemptMs = 0L
    /**
     * Persona remembered when its voice pack is incomplete and no validated network is available.
     */
    @Volatile private var pendingVoiceSyncPersona: AiPersona? = null

    /**
     * Fallback peer id saved when the stored paired id is blank.
     */
    @Volatile private var connectingAdvPeerId: String = ""
    @Volatile private var lastUserTouchWakeMs: Long = 0L
    @Volatile private var sleepCandidateSinceMs = 0L

    /**
     * Order matters: route packets are tried first and return early, so they never touch settings,
     * ignition or alerts. Everything after the core publish at 120 to 122 runs inside runCatching.
     * An exception there therefore stops the remaining steps for this packet, while the snapshot
     * stays published.
     */
    private fun handleIncomingTelemetryBytes(bytes: ByteArray) {
        if (!clusterHandshakeCompleted) return

        // 경로 패킷이면 스냅샷의 경로 교통 구간/위험 핀만 갱신한다.
        val routePkt = DualPhoneBleCodec.decodeRoutePacket(bytes)
        // Route packets only replace routeTrafficSegments and mapHazardPins. All other snapshot
        // fields keep their previous values.
        if (routePkt != null) {
            val now = System.currentTimeMillis()
            lastRxMs = now
            lastTelemetryRxMs = now
            _isPeerConnected.value = true
            _remoteSnapshot.value = (_remoteSnapshot.value ?: InstrumentSnapshot()).copy(
                routeTrafficSegments = routePkt.routeTrafficSegments,
                mapHazardPins = routePkt.mapHazardPins,
            )
            return
        }

        // The current TeslaMate and snapshot values are passed in alongside the bytes. A null
        // result drops the packet with no state change.
        val decoded = DualPhoneBleCodec.decodeTelemetry(bytes, _remoteTeslaMate.value, _remoteSnapshot.value) ?: return
        val now = System.currentTimeMillis()
        lastRxMs = now
        lastTelemetryRxMs = now
        cccdSubscribeInFlightMs = 0L
        telemetryReadInFlightMs = 0L
        _isPeerConnected.value = true
        _remoteSnapshot.value = decoded.snapshot
        _remoteTeslaMate.value = decoded.teslaMate

        runCatching {
            // 페어 정보가 비어 있으면 연결 중인 광고 ID 로 채워 저장한다.
            val paired = settingsRepo.settings.value
            // Fills pairing when the name is blank, or when the id is blank and an advertised id
            // is known. The stored id wins over connectingAdvPeerId, and an existing name is kept.
            if (paired.pairedPeerName.isBlank() ||
                (paired.pairedPeerId.isBlank() && !connectingAdvPeerId.isBlank())
            ) {
                val saveId = paired.pairedPeerId.ifBlank { connectingAdvPeerId }
                scope.launch(Dispatchers.IO) {
                    settingsRepo.update {
                        it.copy(
                            pairedPeerId = saveId,
                            pairedPeerName = it.pairedPeerName.ifBlank { "내편 메인폰" },
                        )
                    }
                }
            }

            val rawIgnitionOn = decoded.rawIgnitionOn
            val explicitIgnitionOff = decoded.explicitIgnitionOff
            remoteExplicitIgnitionOff = explicitIgnitionOff

            val eventSeq = decoded.eventSeq
            // A change needs two valid sequences that differ. For example, stored -1 and incoming
            // 5 give false and store 5; a later 6 gives true. An incoming -1 leaves the stored
            // value untouched.
            val eventSeqChanged = eventSeq >= 0 && lastRxEventSeq >= 0 && eventSeq != lastRxEventSeq
            if (eventSeq >= 0) {
                lastRxEventSeq = eventSeq
            }

            // 453 보다 높은 버전 코드면 OTA 알림을 갱신하고, 그 외 유효 코드가 오면 알림을 지운다.
            val otaVersionCode = decoded.otaVersionCode
            // Only reassigns when the code or force flag differs. A repeat of 460 with the same
            // flag does not emit again, 400 clears an existing notice, and 0 or below leaves it as
            // is.
            if (otaVersionCode > 453) {
                val currentNotice = _remoteOtaNotice.value
                if (currentNotice == null || currentNotice.versionCode != otaVersionCode ||
                    currentNotice.forceUpdate != decoded.otaForceUpdate
                ) {
                    _remoteOtaNotice.value =
                        RemoteOtaNotice(otaVersionCode, decoded.otaVersionName, decoded.otaForceUpdate)
                }
            } else if (otaVersionCode > 0 && _remoteOtaNotice.value != null) {
                _remoteOtaNotice.value = null
            }

            // Packets without a wrap field leave wrap state unchanged, and a blank id means the
            // remote removed its wrap.
            if (decoded.hasWrapId) {
                val wrapId = decoded.wrapId
                if (wrapId.isBlank()) {
                    _remoteWrapSynced.value = true
                    pendingWrapDownloadId = null
                    if (_remoteCustomWrapFileName.value != null) {
                        _remoteCustomWrapFileName.value = null
                    }
                    if (settingsRepo.settings.value.customWrapFileName != null) {
                        syncRemoteSetting("wrap", "") { it.copy(customWrapFileName = null) }
                    }
                } else {
                    // For wrapId "abc" the file is filesDir/custom_wraps/ble_sync_abc.webp. It
                    // counts as present only if longer than 100 bytes.
                    val wrapFileName = "ble_sync_$wrapId.webp"
                    val wrapFile = File(File(context.filesDir, "custom_wraps"), wrapFileName)
                    if (wrapFile.exists() && wrapFile.length() > 100L) {
                        _remoteWrapSynced.value = true
                        pendingWrapDownloadId = null
                        if (_remoteCustomWrapFileName.value != wrapFileName) {
                            _remoteCustomWrapFileName.value = wrapFileName
                        }
                        if (settingsRepo.settings.value.customWrapFileName != wrapFileName) {
                            syncRemoteSetting("wrap", wrapFileName) { it.copy(customWrapFileName = wrapFileName) }
                        }
                    } else if (!isSyncingWrap && activeWrapDownloadId != wrapId) {
                        // 아직 받은 파일이 없으면 다운로드 대기 목록에 올린다.
                        pendingWrapDownloadId = wrapId
                    }
                }
            }

            // Normalised before comparing, so "  Foo " and "foo" match. A non-blank custom id
            // takes precedence, and decoded.aiPersona is ignored.
            val remoteCustomPersonaId = decoded.customPersonaId?.trim()?.lowercase(Locale.ROOT)
            if (!remoteCustomPersonaId.isNullOrBlank()) {
                val current = settingsRepo.settings.value
                // Syncs when the id differs or the built-in persona is not DEFAULT, because a
                // custom persona is stored as DEFAULT plus the id.
                if (current.customPersonaId != remoteCustomPersonaId || current.aiPersona != AiPersona.DEFAULT) {
                    syncRemoteSetting("persona", remoteCustomPersonaId) {
                        it.copy(aiPersona = AiPersona.DEFAULT, customPersonaId = remoteCustomPersonaId)
                    }
                }
                pendingVoiceSyncPersona = null
                // nextMissingClipIndexById >= 0 means at least one clip is missing. A download
                // starts only with an internet-capable, validated active network and after the
                // 60-second throttle.
                if (personaVoicePackManager != null &&
                    personaVoicePackManager.nextMissingClipIndexById(remoteCustomPersonaId) >= 0
                ) {
                    val hasValidatedNetwork = runCatching {
                        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                        val capabilities = manager?.getNetworkCapabilities(manager.activeNetwork)
                        capabilities != null &&
                            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    }.getOrDefault(false)
                    // 음성 팩 다운로드는 네트워크가 있을 때 최소 60초 간격으로만 시도한다.
                    if (hasValidatedNetwork && now - lastWifiVoiceSyncAttemptMs > 60_000L) {
                        lastWifiVoiceSyncAttemptMs = now
                        scope.launch(Dispatchers.IO) {
                            personaVoicePackManager.downloadMissingFromNasSilentById(remoteCustomPersonaId)
                        }
                    }
                }
            } else {
                // Selecting a built-in persona clears all custom persona fields so the two modes
                // never coexist in settings.
                decoded.aiPersona?.let { remotePersona ->
                    val current = settingsRepo.settings.value
                    if (current.aiPersona != remotePersona || current.customPersonaId.isNotBlank()) {
                        syncRemoteSetting("persona", remotePersona) {
                            it.copy(
                                aiPersona = remotePersona,
                                customPersonaId = "",
                                customPersonaName = "",
                                customPersonaPrompt = "",
                            )
                        }
                    }
                    // For the built-in path only, an incomplete pack without network is remembered
                    // in pendingVoiceSyncPersona. DEFAULT or a complete pack clears it.
                    if (remotePersona == AiPersona.DEFAULT) {
                        pendingVoiceSyncPersona = null
                    } else if (personaVoicePackManager != null &&
                        personaVoicePackManager.nextMissingClipIndex(remotePersona) >= 0
                    ) {
                        val hasValidatedNetwork = runCatching {
                            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                            val capabilities = manager?.getNetworkCapabilities(manager.activeNetwork)
                            capabilities != null &&
                                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                        }.getOrDefault(false)
                        if (hasValidatedNetwork) {
                            if (now - lastWifiVoiceSyncAttemptMs > 60_000L) {
                                lastWifiVoiceSyncAttemptMs = now
                                scope.launch(Dispatchers.IO) {
                                    personaVoicePackManager.downloadMissingFromNasSilent(remotePersona)
                                }
                            }
                        } else {
                            // 네트워크가 없으면 나중에 동기화하도록 보관한다.
                            pendingVoiceSyncPersona = remotePersona
                        }
                    } else {
                        pendingVoiceSyncPersona = null
                    }
                }
            }

            // BLE_CONNECTION treats the car as on unless an explicit off flag arrives.
            // TESLA_UNLOCK_OR_SCREEN follows the raw flag. The trigger is read before any
            // clusterMisc sync from this same packet.
            val ignitionOn = when (settingsRepo.settings.value.clusterWakeTrigger) {
                ClusterWakeTrigger.BLE_CONNECTION -> !explicitIgnitionOff
                ClusterWakeTrigger.TESLA_UNLOCK_OR_SCREEN -> rawIgnitionOn
            }
            val wasIgnitionOn = remoteIgnitionOn
            remoteIgnitionOn = ignitionOn
            _linkStatusText.value = if (ignitionOn) {
                "메인폰 실시간 수신 중 (화면 켜짐)"
            } else {
                "차량 대기 중 · OLED 초절전"
            }
            if (ignitionOn) {
                sleepCandidateSinceMs = 0L
                // Wakes on the off-to-on edge, when the screen flag is off, or when the activity
                // is in the background and the event sequence moved.
                if (!wasIgnitionOn || !_isClusterScreenAwake.value ||
                    (!MainActivity.isForeground() && eventSeqChanged)
                ) {
                    _isClusterScreenAwake.value = true
                    wakeUpScreenAndBringToFront(context)
                }
            } else if (explicitIgnitionOff) {
                lastUserTouchWakeMs = 0L
                sleepCandidateSinceMs = 0L
                _isClusterScreenAwake.value = false
            }

            // Remote model, colour, TPMS unit and audio target are each applied only when present.
            // Settings are written only when they differ from the local value.
            decoded.carModel?.let { carModel ->
                _remoteCarModel.value = carModel
                if (settingsRepo.settings.value.teslaCarModel != carModel) {
                    syncRemoteSetting("carModel", carModel) { it.copy(teslaCarModel = carModel) }
                }
            }

            decoded.carColor?.let { carColor ->
                _remoteCarColor.value = carColor
                if (settingsRepo.settings.value.teslaCarColor != carColor) {
                    syncRemoteSetting("carColor", carColor) { it.copy(teslaCarColor = carColor) }
                }
            }

            decoded.tpmsUnit?.let { tpmsUnit ->
                _remoteTpmsUnit.value = tpmsUnit
            }

            decoded.audioTarget?.let { audioTarget ->
                cachedRemoteAudioTarget = audioTarget
                if (settingsRepo.settings.value.dualAudioTarget != audioTarget) {
                    syncRemoteSetting("audioTarget", audioTarget) { it.copy(dualAudioTarget = audioTarget) }
                }
            }

            // This single read feeds both the change checks and the fullscreen latches below. The
            // latches therefore use settings from before this packet's clusterMisc sync.
            val settings = settingsRepo.settings.value
            val themeChanged = decoded.themeMode != null && settings.clusterThemeMode != decoded.themeMode
            val wakeTriggerChanged = decoded.wakeTrigger != null && settings.clusterWakeTrigger != decoded.wakeTrigger
            val soundChanged = decoded.soundEnabled != null && settings.soundEnabled != decoded.soundEnabled
            val overspeedChanged = decoded.overspeedFlashMode != null &&
                settings.overspeedFlashMode != decoded.overspeedFlashMode
            val fullscreenChanged =
                (decoded.ambientFullscreenTarget != null &&
                    settings.ambientFullscreenTarget != decoded.ambientFullscreenTarget) ||
                    (decoded.dogModeFullscreenEnabled != null &&
                        settings.dogModeFullscreenEnabled != decoded.dogModeFullscreenEnabled) ||
                    (decoded.chargingFullscreenEnabled != null &&
                        settings.chargingFullscreenEnabled != decoded.chargingFullscreenEnabled)
            // All seven optional fields are synced together in one call. Null fields keep the
            // local value, so a packet carrying only themeMode changes only the theme.
            if (themeChanged || wakeTriggerChanged || soundChanged || overspeedChanged || fullscreenChanged) {
                val miscTarget = listOf(
                    decoded.themeMode,
                    decoded.wakeTrigger,
                    decoded.soundEnabled,
                    decoded.overspeedFlashMode,
                    decoded.ambientFullscreenTarget,
                    decoded.dogModeFullscreenEnabled,
                    decoded.chargingFullscreenEnabled,
                )
                syncRemoteSetting("clusterMisc", miscTarget) {
                    it.copy(
                        clusterThemeMode = decoded.themeMode ?: it.clusterThemeMode,
                        clusterWakeTrigger = decoded.wakeTrigger ?: it.clusterWakeTrigger,
                        soundEnabled = decoded.soundEnabled ?: it.soundEnabled,
                        overspeedFlashMode = decoded.overspeedFlashMode ?: it.overspeedFlashMode,
                        ambientFullscreenTarget = decoded.ambientFullscreenTarget ?: it.ambientFullscreenTarget,
                        dogModeFullscreenEnabled = decoded.dogModeFullscreenEnabled ?: it.dogModeFullscreenEnabled,
                        chargingFullscreenEnabled = decoded.chargingFullscreenEnabled ?: it.chargingFullscreenEnabled,
                    )
                }
            }

            val snapshot = decoded.snapshot
            val ambientOnCluster = settings.ambientFullscreenTarget == AmbientFullscreenTarget.CLUSTER_ONLY ||
                settings.ambientFullscreenTarget == AmbientFullscreenTarget.BOTH
            // Latches reset whenever the gear is not P. In P each latch needs the ambient target
            // set to CLUSTER_ONLY or BOTH plus its own enable flag.
            if (snapshot.gear != Gear.P) {
                _dogModeLatched.value = false
                _chargingLatched.value = false
            } else {
                _dogModeLatched.value = ambientOnCluster && settings.dogModeFullscreenEnabled && snapshot.dogModeActive
                // A null chargerPowerKw counts as 0, so not charging; 7 kW counts as charging and
                // refreshes _lastChargingRxMs.
                val charging = (snapshot.chargerPowerKw ?: 0) > 0
                _chargingLatched.value = ambientOnCluster && settings.chargingFullscreenEnabled && charging
                if (charging) {
                    _lastChargingRxMs.value = now
                }
            }
            // Republished after the settings and latch work, in the same values as at 121.
            _remoteSnapshot.value = decoded.snapshot
            _remoteTeslaMate.value = decoded.teslaMate

            val latest = settingsRepo.settings.value
            // Priority is this packet's target, then the cached remote target, then the local
            // setting. Sound plays on the cluster only for CLUSTER_PHONE or BOTH with soundEnabled
            // on.
            val audioTarget = decoded.audioTarget ?: cachedRemoteAudioTarget ?: latest.dualAudioTarget
            val playOnCluster = latest.soundEnabled &&
                (audioTarget == DualAudioTarget.CLUSTER_PHONE || audioTarget == DualAudioTarget.BOTH)
            val alertSnapshot = decoded.snapshot
            val alertState = alertSnapshot.alertState
            if (alertNotifier != null) {
                // Every snapshot goes to the notifier, whether or not the alert state changed; the
                // persona id is empty for the default persona.
                val personaId = if (latest.isDefaultPersona()) "" else latest.effectivePersonaId()
                alertNotifier.onSnapshot(
                    alertSnapshot,
                    playOnCluster,
                    latest.alertAudioMode == AlertAudioMode.VOICE_AND_BEEP,
                    latest.voiceGender.prefix,
                    personaId,
                )
            } else if (playOnCluster && alertState != lastAlertState) {
                // 알림기가 없으면 경고 상태가 바뀔 때만 로컬 효과음을 재생한다.
                lastAlertState = alertState
                // Only SPEED_OVER and CAMERA_NEAR have sounds here. lastAlertState advances only
                // while playOnCluster is true, so a change seen while muted can still sound later.
                if (alertState == AlertState.SPEED_OVER) {
                    soundPlayer.play(AlertSound.SPEED_OVER)
                } else if (alertState == AlertState.CAMERA_NEAR) {
                    soundPlayer.play(AlertSound.CAMERA_NEAR)
                }
            }
        }
    }
}
