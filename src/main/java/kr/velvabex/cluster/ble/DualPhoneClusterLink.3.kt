/*
 * Runs the phone-to-phone Bluetooth LE link, holding this phone's GATT client connection to the
 * main phone and publishing link status, peer state, latches and data received from the peer as
 * read-only StateFlows. The active role decides what may be sent: only the cluster-display role
 * writes parking pillar labels, prefixed "PK:", to the handshake characteristic. An add-family
 * scan drops the current connection, resets the link state and skips one peer ID for 60 seconds
 * while scanning for another main phone. Driver-phone detection checks fresh live telemetry first,
 * then connected bonded devices.
 */
package kr.velvabex.cluster.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import java.util.UUID
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kr.velvabex.cluster.ai.PersonaVoicePackManager
import kr.velvabex.cluster.alert.AlertNotifier
import kr.velvabex.cluster.alert.AlertSoundPlayer
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.core.settings.SettingsRepository
import kr.velvabex.cluster.core.settings.TeslaCarColor
import kr.velvabex.cluster.core.settings.TeslaCarModel
import kr.velvabex.cluster.core.settings.TirePressureUnit
import kr.velvabex.cluster.ota.AppVersionInfo
import kr.velvabex.cluster.vehicle.TeslaLiveTelemetry
import kr.velvabex.cluster.vehicle.TeslaMateSnapshot

/**
 * The Bluetooth permission lint check is turned off for the whole class, so every Bluetooth call
 * here assumes the permissions are already granted.
 */
@SuppressLint("MissingPermission")
class DualPhoneClusterLink(
    private val context: Context,
    private val scope: CoroutineScope,
    private val settingsRepo: SettingsRepository,
    private val teslaLiveProvider: () -> TeslaLiveTelemetry,
    private val remoteSnapshotProvider: () -> StateFlow<InstrumentSnapshot>,
    private val remoteTeslaMateProvider: () -> StateFlow<TeslaMateSnapshot>,
    private val remoteCarModelProvider: () -> StateFlow<kr.velvabex.cluster.core.settings.TeslaCarModel>,
    private val dogModeProvider: () -> Boolean? = { null },
    private val lastChargingRxProvider: () -> Long = { 0L },
    private val appVersionProvider: () -> AppVersionInfo? = { null },
    private val alertSoundPlayer: AlertSoundPlayer,
    private val alertNotifier: AlertNotifier? = null,
    private val personaVoicePackManager: PersonaVoicePackManager? = null,
) {
    // Label writes look up the handshake characteristic under this service; if either is absent on
    // the connected GATT, the write is skipped.
    companion object {
        private val SERVICE_UUID: UUID = UUID.fromString("0000abcd-0000-1000-8000-00805f9b34fb")
        private val CHAR_PAIR_HANDSHAKE_UUID: UUID = UUID.fromString("0000abc0-0000-1000-8000-00805f9b34fb")
    }

    // Null when the device has no Bluetooth service; the adapter is read again on each access
    // instead of being cached.
    private val btManager: BluetoothManager? = context.getSystemService(BluetoothManager::class.java)
    private val btAdapter: BluetoothAdapter? get() = btManager?.adapter

    private val _linkStatusText = MutableStateFlow("")
    val linkStatusText: StateFlow<String> = _linkStatusText.asStateFlow()

    private val _isPeerConnected = MutableStateFlow(false)
    val isPeerConnected: StateFlow<Boolean> = _isPeerConnected.asStateFlow()

    val remoteSnapshot: StateFlow<InstrumentSnapshot> = _remoteSnapshot.asStateFlow()
    val remoteTeslaMate: StateFlow<TeslaMateSnapshot> = _remoteTeslaMate.asStateFlow()
    val remoteCarModel: StateFlow<TeslaCarModel> = _remoteCarModel.asStateFlow()
    val remoteCarColor: StateFlow<TeslaCarColor> = _remoteCarColor.asStateFlow()
    val remoteTpmsUnit: StateFlow<TirePressureUnit> = _remoteTpmsUnit.asStateFlow()
    val remoteCustomWrapFileName: StateFlow<String> = _remoteCustomWrapFileName.asStateFlow()
    val remoteWrapSynced: StateFlow<Boolean> = _remoteWrapSynced.asStateFlow()
    val remoteOtaNotice: StateFlow<RemoteOtaNotice?> = _remoteOtaNotice.asStateFlow()
    val isClusterScreenAwake: StateFlow<Boolean> = _isClusterScreenAwake.asStateFlow()

    // Latch flags stay true until dismissAmbientLatches clears them.
    private val _dogModeLatched = MutableStateFlow(false)
    val dogModeLatched: StateFlow<Boolean> = _dogModeLatched.asStateFlow()

    private val _chargingLatched = MutableStateFlow(false)
    val chargingLatched: StateFlow<Boolean> = _chargingLatched.asStateFlow()

    val lastChargingRxMs: StateFlow<Long> = _lastChargingRxMs.asStateFlow()

    val pendingPairingRequest: StateFlow<PendingPeerPairing?> = _pendingPairingRequest.asStateFlow()

    /** 클러스터 폰에서 주차 기둥 라벨을 받았을 때 호출된다. */
    @Volatile var onParkingPillarReceivedFromCluster: ((String) -> Unit)? = null

    // Holds a trimmed, uppercased peer ID that the add-family scan skips until
    // allowAddFamilyPeerUntilMs, a wall-clock time in milliseconds.
    @Volatile private var temporarilySkipPeerId: String? = null
    @Volatile private var allowAddFamilyPeerUntilMs: Long = 0L

    /** 우리폰 → 메인폰 GATT 클라이언트 연결. */
    @Volatile private var clientGatt: BluetoothGatt? = null

    @Volatile private var clusterHandshakeCompleted: Boolean = false
    // Zero means nothing has been received since the last reset.
    @Volatile private var lastRxMs: Long = 0L
    // Set to true just before a label write and cleared here only when that write fails at once.
    @Volatile private var parkingPillarWriteInFlight: Boolean = false

    /** 현재 활성 역할 (setRole 호출 전까지 null). */
    @Volatile private var activeRole: PhoneRole? = null

    // Empty when no advertised peer is being connected; the add-family scan then uses the paired
    // peer ID.
    @Volatile private var connectingAdvPeerId: String = ""

    // Lazy, so the "dual_link" preferences file is opened only on first use.
    private val linkPrefs: SharedPreferences by lazy {
        context.getSharedPreferences("dual_link", Context.MODE_PRIVATE)
    }

    /** 현재 폰의 로컬 device ID (비어 있으면 기본 ID). */
    private fun myLocalDeviceId(): String =
        settingsRepo.settings.value.bleLocalDeviceId.trim().uppercase().ifBlank { "TR000001" }

    /**
     * 내 기기 이름 — Build.MODEL + 제조사 프리픽스 (최대 24자).
     */
    private fun myDeviceModelName(): String {
        val model = android.os.Build.MODEL?.trim().orEmpty()
        val brand = android.os.Build.MANUFACTURER?.trim().orEmpty()
        // Adds the manufacturer only when the model does not already start with it: "Xiaomi" with
        // "13" gives "Xiaomi 13", and "Xiaomi" with "Xiaomi 13" stays "Xiaomi 13".
        return when {
            model.isBlank() -> "내편 기기"
            brand.isNotBlank() && !model.startsWith(brand, ignoreCase = true) ->
                "$brand $model".take(24)
            else -> model.take(24)
        }
    }

    /** 클러스터 역할일 때 주차 기둥 라벨을 메인폰에 보낸다. 즉시 실패하면 400ms 뒤 한 번 더 시도한다. */
    fun sendParkingPillarToMain(label: String): Boolean {
        if (activeRole != PhoneRole.CLUSTER_DISPLAY) return false
        // Trims, then cuts to 24 characters, so " B2-17 " becomes the payload "PK:B2-17".
        val trimmed = label.trim().take(24)
        if (trimmed.isBlank()) return false
        val payload = "PK:$trimmed".toByteArray(Charsets.UTF_8)

        // Reads clientGatt again on each call, so the delayed retry uses whatever connection
        // exists at that moment.
        fun tryWrite(payload: ByteArray): Boolean {
            val gatt = clientGatt ?: return false
            val ch = gatt.getService(SERVICE_UUID)?.getCharacteristic(CHAR_PAIR_HANDSHAKE_UUID) ?: return false
            parkingPillarWriteInFlight = true
            val ok = writeHandshakeCharacteristic(gatt, ch, payload)
            if (!ok) parkingPillarWriteInFlight = false
            return ok
        }

        // The result reflects only the first attempt. The retry's result is discarded, so false
        // does not mean the label was never sent.
        if (tryWrite(payload)) return true
        scope.launch {
            delay(400)
            tryWrite(payload)
        }
        return false
    }

    fun dismissAmbientLatches() {
        _dogModeLatched.value = false
        _chargingLatched.value = false
    }

    /** 현재 피어를 60초 동안 건너뛰고 다른 가족 메인폰을 찾는다. */
    fun startAddFamilyPeerScan() {
        val now = System.currentTimeMillis()
        // Skips the peer being connected, or else the paired peer, uppercased so it matches the
        // normalized IDs.
        temporarilySkipPeerId = connectingAdvPeerId
            .ifBlank { settingsRepo.settings.value.pairedPeerId }
            .trim()
            .uppercase()
        allowAddFamilyPeerUntilMs = now + 60_000L
        // Each step is wrapped in runCatching so that a failing disconnect or close cannot stop
        // the state reset below.
        clientGatt?.let { g ->
            runCatching { g.disconnect() }
            runCatching { g.close() }
            clientGatt = null
        }
        // Resets the connection flags, so the next link must repeat the handshake and the receive
        // timestamp starts again from zero.
        _isPeerConnected.value = false
        clusterHandshakeCompleted = false
        lastRxMs = 0L
        _linkStatusText.value = "가족 메인폰 탐색 중... (60초)"
        // force = true starts the scan even when one would otherwise be skipped.
        startBleScanForMainPhone(force = true)
    }

    /** 테슬라 실시간 데이터가 신선하거나, 이름이 테슬라인 페어링 기기가 연결돼 있으면 true. */
    private fun isThisPhoneTeslaDriverActive(): Boolean {
        // Fresh live telemetry is enough, and the bonded-device check is skipped.
        if (teslaLiveProvider().isLiveFresh) return true
        return runCatching {
            // With no adapter, the check returns false; any exception while reading bonded devices
            // also gives false, through the outer runCatching.
            val bonded = btAdapter?.bondedDevices ?: return@runCatching false
            bonded.any { device ->
                val name = device.name.orEmpty()
                val teslaNamed = name.contains("Tesla", ignoreCase = true) ||
                    name.contains("Model ", ignoreCase = true)
                // 공개 API 가 없어 숨은 isConnected() 를 리플렉션으로 호출
                teslaNamed && runCatching {
                    // A missing method or a failed invoke counts as not connected.
                    device.javaClass.getMethod("isConnected").invoke(device) as? Boolean == true
                }.getOrDefault(false)
            }
        }.getOrDefault(false)
    }

}
