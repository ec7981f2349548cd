package kr.velvabex.cluster.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlin.text.Charsets
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kr.velvabex.cluster.ai.PersonaVoicePackManager
import kr.velvabex.cluster.alert.AlertNotifier
import kr.velvabex.cluster.alert.AlertSoundPlayer
import kr.velvabex.cluster.core.model.AlertState
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.ops.SectionDiag
import kr.velvabex.cluster.core.settings.AiPersona
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.core.settings.SettingsRepository
import kr.velvabex.cluster.core.settings.TeslaCarColor
import kr.velvabex.cluster.core.settings.TeslaCarModel
import kr.velvabex.cluster.core.settings.TirePressureUnit
import kr.velvabex.cluster.ota.AppVersionInfo
import kr.velvabex.cluster.vehicle.TeslaLiveTelemetry
import kr.velvabex.cluster.vehicle.TeslaMateSnapshot

@SuppressLint("MissingPermission")
class DualPhoneClusterLink(
    private val context: Context,
    private val scope: CoroutineScope,
    private val settingsRepo: SettingsRepository,
    private val snapshotProvider: () -> InstrumentSnapshot,
    private val teslaMateProvider: () -> TeslaMateSnapshot?,
    private val teslaLiveProvider: () -> TeslaLiveTelemetry?,
    private val mockActiveProvider: () -> Boolean,
    private val remoteTestIgnitionProvider: () -> Boolean,
    private val remoteTestUpdatedAtProvider: () -> Long,
    private val latestOtaInfoProvider: () -> AppVersionInfo?,
    private val soundPlayer: AlertSoundPlayer,
    private val alertNotifier: AlertNotifier? = null,
    private val personaVoicePackManager: PersonaVoicePackManager? = null
) {
    @Volatile private var advRefreshRequested: Boolean = false
    private var gattServer: BluetoothGattServer? = null
    @Volatile private var isBleScanning: Boolean = false
    @Volatile private var lastClientConnectMs: Long = 0L
    @Volatile private var lastWrapReadServerMs: Long = 0L
    @Volatile private var mainApprovedPeerId: String? = null
    @Volatile private var mainRejectedPeerId: String? = null
    @Volatile var onParkingPillarReceivedFromCluster: ((String) -> Unit)? = null
    @Volatile private var pendingMainPeerDevice: BluetoothDevice? = null
    @Volatile private var voiceServerCacheIsWav: Boolean = false

    private val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

    private val _linkStatusText = MutableStateFlow("대기 중")
    val linkStatusText: StateFlow<String> = _linkStatusText.asStateFlow()
    private val _isPeerConnected = MutableStateFlow(false)
    val isPeerConnected: StateFlow<Boolean> = _isPeerConnected.asStateFlow()
    private val _remoteSnapshot = MutableStateFlow<InstrumentSnapshot?>(null)
    val remoteSnapshot: StateFlow<InstrumentSnapshot?> = _remoteSnapshot.asStateFlow()
    private val _remoteTeslaMate = MutableStateFlow<TeslaMateSnapshot?>(null)
    val remoteTeslaMate: StateFlow<TeslaMateSnapshot?> = _remoteTeslaMate.asStateFlow()
    private val _remoteCarModel = MutableStateFlow<TeslaCarModel?>(null)
    val remoteCarModel: StateFlow<TeslaCarModel?> = _remoteCarModel.asStateFlow()
    private val _remoteCarColor = MutableStateFlow<TeslaCarColor?>(null)
    val remoteCarColor: StateFlow<TeslaCarColor?> = _remoteCarColor.asStateFlow()
    private val _remoteTpmsUnit = MutableStateFlow<TirePressureUnit?>(null)
    val remoteTpmsUnit: StateFlow<TirePressureUnit?> = _remoteTpmsUnit.asStateFlow()
    private val _remoteCustomWrapFileName = MutableStateFlow<String?>(null)
    val remoteCustomWrapFileName: StateFlow<String?> = _remoteCustomWrapFileName.asStateFlow()
    private val _remoteWrapSynced = MutableStateFlow(false)
    val remoteWrapSynced: StateFlow<Boolean> = _remoteWrapSynced.asStateFlow()
    private val _remoteOtaNotice = MutableStateFlow<RemoteOtaNotice?>(null)
    val remoteOtaNotice: StateFlow<RemoteOtaNotice?> = _remoteOtaNotice.asStateFlow()

    // ── 클러스터 디스플레이 화면 켜짐 여부 (기본 true) ─────────────────────
    private val _isClusterScreenAwake = MutableStateFlow(true)
    val isClusterScreenAwake: StateFlow<Boolean> = _isClusterScreenAwake.asStateFlow()

    // ── 독모드 래치 상태 ─────────────────────────────────────────────────────
    private val _dogModeLatched = MutableStateFlow(false)
    val dogModeLatched: StateFlow<Boolean> = _dogModeLatched.asStateFlow()

    // ── 충전 래치 상태 ───────────────────────────────────────────────────────
    //   chargingLatched  = 충전 래치 여부
    //   lastChargingRxMs = 충전 메시지를 마지막으로 받은 시각
    private val _chargingLatched = MutableStateFlow(false)
    val chargingLatched: StateFlow<Boolean> = _chargingLatched.asStateFlow()
    private val _lastChargingRxMs = MutableStateFlow(0L)
    val lastChargingRxMs: StateFlow<Long> = _lastChargingRxMs.asStateFlow()

    @Volatile private var temporarilySkipPeerId: String = ""
    private val _pendingPairingRequest = MutableStateFlow<PendingPeerPairing?>(null)
    val pendingPairingRequest: StateFlow<PendingPeerPairing?> = _pendingPairingRequest.asStateFlow()
    private val connectedClients = Collections.synchronizedSet(mutableSetOf<BluetoothDevice>())
    private val deviceAddrToPeerId = ConcurrentHashMap<String, String>()
    private val deviceAddrToPeerName = ConcurrentHashMap<String, String>()
    private val roleLock = Any()
    private val bleResLock = Any()

    private val pendingSettingSyncs = ConcurrentHashMap<String, Any>()
    @Volatile private var latestPayloadBytes: ByteArray = ByteArray(0)
    @Volatile private var serverClientMtu: Int = 512
    private val clientMtuByAddr = ConcurrentHashMap<String, Int>()
    private val clientTelemetryReadBuf = ConcurrentHashMap<String, ByteArray>()
    private val notifyInFlightByAddr = ConcurrentHashMap<String, Long>()
    @Volatile private var cachedWrapId: String = ""
    @Volatile private var cachedWrapBytes: ByteArray = ByteArray(0)
    private val clientWrapChunkIdx = ConcurrentHashMap<String, Int>()
    private val clientWrapActiveChunk = ConcurrentHashMap<String, ByteArray>()
    private val voiceServerReqByAddr = ConcurrentHashMap<String, VoiceServerReq>()
    private val voiceServerActiveChunk = ConcurrentHashMap<String, ByteArray>()
    @Volatile private var voiceServerCacheKey: String = ""
    @Volatile private var voiceServerCacheBytes: ByteArray = ByteArray(0)
    @Volatile private var voiceRxClipIdx: Int = -1
    @Volatile private var clientNegotiatedMtu: Int = 512
    @Volatile private var lastRxEventSeq: Int = -1
    private var lastTxGear: Gear = Gear.P
    @Volatile private var lastAlertState: AlertState = AlertState.NORMAL
    @Volatile private var activeRole: PhoneRole = PhoneRole.STANDALONE
    @Volatile private var activePairCode: String = ""

    init {
        scope.launch {
            settingsRepo.settings.collect { cfg ->
                mainApprovedPeerId = cfg.allTrustedPeerIds().firstOrNull()?.trim()?.uppercase()
                if (!cfg.allTrustedPeerIds().any { it.equals(mainRejectedPeerId, ignoreCase = true) }) {
                    mainRejectedPeerId = null
                }
            }
        }
    }

    private val gattServerCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                val addr = device.address
                // 끊긴 기기의 MTU / 텔레메트리 read 버퍼 / notify in-flight 상태 정리.
                clientMtuByAddr.remove(addr)
                clientTelemetryReadBuf.remove(addr)
                notifyInFlightByAddr.remove(addr)
                if (connectedClients.remove(device)) {
                    val connHeldSec = (System.currentTimeMillis() - lastClientConnectMs) / 1000
                    SectionDiag.log("BLE 계기판폰 끊김 status=$status 유지 ${connHeldSec}초")
                    _isPeerConnected.value = connectedClients.isNotEmpty()
                    val codeSuffix = activePairCode.takeIf { it.length == 5 }?.let { " · 코드 $it" } ?: ""
                    // 마지막 클라이언트가 끊기면 광고 갱신을 요청한다.
                    _linkStatusText.value = if (connectedClients.isEmpty()) {
                        advRefreshRequested = true
                        "계기판폰 연결 대기 중$codeSuffix"
                    } else
                        "계기판폰 ${connectedClients.size}대 실시간 전송 중"
                }
            }
        }

        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            if (mtu in 23..517 && mtu >= 185) {
                clientMtuByAddr[device.address] = mtu
            }
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) {
            // notifyCharacteristicChanged 완료 보고 — 다음 프레임 송출 가능.
            notifyInFlightByAddr.remove(device.address)
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic
        ) {
            val server = gattServer ?: return
            when (characteristic.uuid) {
                CHAR_TELEMETRY_UUID -> {
                    markPeerVerified(device)
                    val addr = device.address
                    // offset=0 첫 read = 이 기기용 스냅샷을 고정 — 이어지는 offset read 는 같은 바이트를 나눠 받는다.
                    val full = if (offset == 0) {
                        val fresh = if (latestPayloadBytes.isEmpty()) {
                            runCatching { encodeTelemetryJson(512) }.getOrElse { ByteArray(0) }
                                .also { latestPayloadBytes = it }
                        } else {
                            latestPayloadBytes
                        }
                        clientTelemetryReadBuf[addr] = fresh
                        fresh
                    } else {
                        clientTelemetryReadBuf[addr] ?: latestPayloadBytes
                    }
                    val chunk = if (offset >= full.size) byteArrayOf()
                                else full.copyOfRange(offset, full.size)
                    server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, chunk)
                }
                CHAR_WRAP_DATA_UUID -> {
                    lastWrapReadServerMs = System.currentTimeMillis()
                    markPeerVerified(device)
                    val addr = device.address
                    // 첫 read (offset=0): 다음 wrap 청크를 [idx(2), totalChunks(2)] 헤더와 함께 만든다.
                    val full = if (offset == 0) {
                        val fresh = cachedWrapBytes
                        val totalChunks = if (fresh.isEmpty()) 0 else (fresh.size + 400 - 1) / 400
                        val idx = (clientWrapChunkIdx[addr] ?: 0).coerceAtLeast(0)
                        val chunk = if (totalChunks == 0 || idx >= totalChunks) {
                            // idle 신호: 헤더 4바이트 모두 0
                            byteArrayOf(0, 0, 0, 0)
                        } else {
                            val s = idx * 400
                            val e = (s + 400).coerceAtMost(fresh.size)
                            ByteArray(4 + (e - s)).also { out ->
                                out[0] = ((idx ushr 8) and 0xFF).toByte()
                                out[1] = (idx and 0xFF).toByte()
                                out[2] = ((totalChunks ushr 8) and 0xFF).toByte()
                                out[3] = (totalChunks and 0xFF).toByte()
                                System.arraycopy(fresh, s, out, 4, e - s)
                                clientWrapChunkIdx[addr] = idx + 1
                            }
                        }
                        clientWrapActiveChunk[addr] = chunk
                        chunk
                    } else {
                        clientWrapActiveChunk[addr] ?: byteArrayOf()
                    }
                    val slice = if (offset >= full.size) byteArrayOf() else full.copyOfRange(offset, full.size)
                    server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, slice)
                }
                CHAR_VOICE_SYNC_UUID -> {
                    // 첫 read (offset=0): voiceServerReqByAddr 의 (persona, clipIdx) 클립을 로드해 다음 청크를 만든다.
                    //   cacheKey 가 같으면 캐시 재사용, 로드 실패 시 빈 바이트 (idle).
                    //   청크 헤더 6바이트 = [clipIdx, fmt(1=WAV), chunkIdx(2), totalChunks(2)].
                    markPeerVerified(device)
                    val addr = device.address
                    val full = if (offset == 0) {
                        val req = voiceServerReqByAddr[addr]
                        val personaForReq = req?.personaOrd?.let { AiPersona.entries.getOrNull(it) }
                        val clipIdxForReq = req?.clipIdx ?: -1
                        @Suppress("KotlinConstantConditions")
                        val cacheKeyForReq = if (personaForReq == null || clipIdxForReq < 0) "" else "${personaForReq.name}:$clipIdxForReq"
                        if (cacheKeyForReq.isNotBlank() && cacheKeyForReq != voiceServerCacheKey) {
                            val loaded = personaForReq?.let { personaVoicePackManager?.readOfflineClipForBle(it, clipIdxForReq) }
                            if (loaded != null) {
                                voiceServerCacheKey = cacheKeyForReq
                                voiceServerCacheIsWav = loaded.first
                                voiceServerCacheBytes = loaded.second
                            } else {
                                voiceServerCacheKey = cacheKeyForReq
                                voiceServerCacheIsWav = false
                                voiceServerCacheBytes = byteArrayOf()
                            }
                        }
                        val cachedBytes = if (cacheKeyForReq == voiceServerCacheKey) voiceServerCacheBytes else byteArrayOf()
                        val totalChunks = if (cachedBytes.isEmpty()) 0
                                          else (cachedBytes.size + 400 - 1) / 400
                        val idx = (req?.chunkIdx ?: 0).coerceAtLeast(0)
                        val clip = clipIdxForReq
                        val chunk = if (totalChunks == 0 || idx >= totalChunks || clip < 0) {
                            // idle 헤더: 6바이트 모두 0
                            byteArrayOf(0, 0, 0, 0, 0, 0)
                        } else {
                            val s = idx * 400
                            val e = (s + 400).coerceAtMost(cachedBytes.size)
                            ByteArray(6 + (e - s)).also { out ->
                                out[0] = (clip and 0xFF).toByte()
                                out[1] = (if (voiceServerCacheIsWav) 1 else 0).toByte()
                                out[2] = ((idx ushr 8) and 0xFF).toByte()
                                out[3] = (idx and 0xFF).toByte()
                                out[4] = ((totalChunks ushr 8) and 0xFF).toByte()
                                out[5] = (totalChunks and 0xFF).toByte()
                                System.arraycopy(cachedBytes, s, out, 6, e - s)
                                req?.chunkIdx = idx + 1
                            }
                        }
                        voiceServerActiveChunk[addr] = chunk
                        chunk
                    } else {
                        voiceServerActiveChunk[addr] ?: byteArrayOf()
                    }
                    val slice = if (offset >= full.size) byteArrayOf() else full.copyOfRange(offset, full.size)
                    server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, slice)
                }
                CHAR_PAIR_HANDSHAKE_UUID -> {
                    // handshake read = 신뢰 상태(ok/no/wait) + 내 기기 ID/모델명 응답.
                    val peerIdSnap = deviceAddrToPeerId[device.address]
                    val trustedPeerIds = settingsRepo.settings.value.allTrustedPeerIds()
                    val typeSnap = if (peerIdSnap != null) {
                        val normalized = peerIdSnap.trim().uppercase()
                        if (normalized in trustedPeerIds || peerIdSnap.equals(mainApprovedPeerId, ignoreCase = true)) "ok"
                        else if (mainRejectedPeerId != null && peerIdSnap.equals(mainRejectedPeerId, ignoreCase = true)) "no"
                        else "wait"
                    } else if (mainRejectedPeerId != null && peerIdSnap.equals(mainRejectedPeerId, ignoreCase = true)) "no"
                    else "wait"
                    val payload = DualPhoneBleCodec.encodeHandshakeResponse(typeSnap, myLocalDeviceId(), myDeviceModelName())
                    val sliceResp = if (offset >= payload.size) byteArrayOf()
                                    else payload.copyOfRange(offset, payload.size)
                    server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, sliceResp)
                }
                else -> {
                    server.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null)
                }
            }
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            val isSettingsChar = (characteristic.uuid == CHAR_PAIR_HANDSHAKE_UUID)
            if (isSettingsChar && value != null) {
                val s = if (preparedWrite || offset != 0) "" else runCatching { String(value, Charsets.UTF_8) }.getOrDefault("")
                if (s.startsWith("PK:")) {
                    val known = connectedClients.any { it.address == device.address } || deviceAddrToPeerId.containsKey(device.address)
                    val text = s.removePrefix("PK:").trim().take(28)
                    if (known && text.isNotBlank()) {
                        onParkingPillarReceivedFromCluster?.invoke(text)
                    }
                    if (responseNeeded) gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
                    return
                }
                // handshake char write = 요청. parse 성공 시에만 peerId/peerName/MTU 기록 + 승인 상태 갱신.
                val parsed = DualPhoneBleCodec.decodeHandshakeRequest(value)
                if (parsed != null) {
                    deviceAddrToPeerId[device.address] = parsed.peerId
                    deviceAddrToPeerName[device.address] = parsed.peerName
                    val advMtu = parsed.mtu
                    if (advMtu in 23..517) {
                        val existing = clientMtuByAddr[device.address]
                        clientMtuByAddr[device.address] = if (existing != null) minOf(existing, advMtu) else advMtu
                    }
                    val trustedPeerIds = settingsRepo.settings.value.allTrustedPeerIds()
                    val peerNormalizedId = parsed.peerId.trim().uppercase()
                    val isExactMatch = peerNormalizedId in trustedPeerIds ||
                        parsed.peerId.equals(mainApprovedPeerId, ignoreCase = true)
                    if (parsed.type == "no") {
                        if (_pendingPairingRequest.value?.peerId == parsed.peerId) _pendingPairingRequest.value = null
                        if (mainApprovedPeerId == parsed.peerId) mainApprovedPeerId = null
                    } else if (isExactMatch) {
                        mainApprovedPeerId = parsed.peerId
                        mainRejectedPeerId = null
                        if (_pendingPairingRequest.value?.peerId == parsed.peerId) _pendingPairingRequest.value = null
                    } else {
                        // 신뢰 목록에 없는 기기는 양측 승인 대기 상태로 둔다.
                        pendingMainPeerDevice = device
                        if (connectedClients.isEmpty()) {
                            val peerLabel = if (parsed.peerName.isNotBlank()) parsed.peerName else parsed.peerId
                            _linkStatusText.value = "계기판폰($peerLabel) 발견 · 연결 승인 대기 중"
                        }
                        val cur = _pendingPairingRequest.value
                        val localOk = cur?.peerId == parsed.peerId && cur.localApproved
                        val remoteOk = parsed.type == "ok" || parsed.type == "hi" ||
                            (cur?.peerId == parsed.peerId && cur.remoteApproved)
                        _pendingPairingRequest.value = PendingPeerPairing(
                            parsed.peerId,
                            parsed.peerName,
                            true,
                            localOk,
                            remoteOk
                        )
                    }
                }
                if (responseNeeded) gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
                return
            }
            // 클러스터가 wrap_data char에 다음 청크 인덱스(2바이트 big-endian)를 쓴다.
            if (characteristic.uuid == CHAR_WRAP_DATA_UUID && value != null && value.size >= 2) {
                lastWrapReadServerMs = System.currentTimeMillis()
                markPeerVerified(device)
                val chunkIdx = ((value[0].toInt() and 0xFF) shl 8) or (value[1].toInt() and 0xFF)
                clientWrapChunkIdx[device.address] = chunkIdx
                clientWrapActiveChunk.remove(device.address)
                if (responseNeeded) gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
                return
            }
            // 클러스터가 voice_sync char에 4바이트 [personaOrd, clipIdx, chunkIdxHigh, chunkIdxLow]를 쓴다.
            if (characteristic.uuid == CHAR_VOICE_SYNC_UUID && value != null && value.size >= 4) {
                markPeerVerified(device)
                val ord = value[0].toInt() and 0xFF
                val cIdx = ((value[2].toInt() and 0xFF) shl 8) or (value[3].toInt() and 0xFF)
                voiceServerReqByAddr[device.address] = VoiceServerReq(ord, value[1].toInt() and 0xFF, cIdx)
                voiceServerActiveChunk.remove(device.address)
                if (responseNeeded) gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
                return
            }
            // 알 수 없는 char write — 거부.
            if (responseNeeded) gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, offset, null)
        }

        override fun onDescriptorWriteRequest(
            device: BluetoothDevice,
            requestId: Int,
            descriptor: BluetoothGattDescriptor,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            // 텔레메트리 char 디스크립터 쓰기(NOTIFY 구독) 시 peer 검증 마킹.
            val charUuid = descriptor.characteristic?.uuid
            if (charUuid == CHAR_TELEMETRY_UUID) markPeerVerified(device)
            if (responseNeeded) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value)
            }
        }
    }

    // ── BLE 스캔 콜백 ───────────────────────────────────────────────────────
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handleScannedMainPhone(result)
        }

        override fun onBatchScanResults(results: MutableList<ScanResult>) {
            results.forEach { handleScannedMainPhone(it) }
        }

        override fun onScanFailed(errorCode: Int) {
            isBleScanning = false
            _linkStatusText.value = "블루투스 연결 오류(code=$errorCode) · 재시도 중"
        }
    }

    private val clientGattCallback = ClientGattCallback(this)

}
