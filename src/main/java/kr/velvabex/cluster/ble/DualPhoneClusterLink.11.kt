/*
 * Receives voice clips and wrap images from the paired phone over BLE GATT using a chunk protocol
 * driven by reads, builds the telemetry payload sent back, and saves remote setting changes. Voice
 * and wrap transfers each keep their own syncing flag, receive buffer, expected chunk index and
 * activity time. Each handler returns early unless its flag is set, and a failure clears the flag
 * and drops the buffer. Every accepted chunk triggers the next request, so a transfer advances one
 * chunk per callback. Telemetry picks gear, speed and door state from the live snapshot or the
 * second source, tracks change events, and hands encoding to DualPhoneBleCodec.
 */
package kr.velvabex.cluster.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import android.os.Build
import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kr.velvabex.cluster.ai.PersonaVoicePackManager
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.AiPersona
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.SettingsRepository
import kr.velvabex.cluster.ota.AppVersionInfo
import kr.velvabex.cluster.vehicle.TeslaLiveTelemetry
import kr.velvabex.cluster.vehicle.TeslaMateSnapshot

/**
 * Suppresses the lint missing-permission warning for the GATT calls below, so Bluetooth
 * permissions must already be granted when these methods run.
 */
@SuppressLint("MissingPermission")
class DualPhoneClusterLink(
    context: Context,
    private val snapshotProvider: () -> InstrumentSnapshot,
    private val teslaMateProvider: () -> TeslaMateSnapshot,
    private val teslaLiveProvider: () -> TeslaLiveTelemetry,
    private val mockActiveProvider: () -> Boolean,
    private val remoteTestIgnitionProvider: () -> Boolean,
    private val remoteTestUpdatedAtProvider: () -> Long,
    private val latestOtaInfoProvider: () -> AppVersionInfo,
    private val personaVoicePackManager: PersonaVoicePackManager? = null,
) {
    /**
     * SupervisorJob keeps one failing save or settings job from cancelling the other jobs on this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val settingsRepo = SettingsRepository(context)

    @Volatile private var clientGatt: BluetoothGatt? = null

    /**
     * Voice receive state: the handler only reads the buffer, clip index, persona and expected
     * chunk, so whoever starts a voice sync must set them before raising this flag.
     */
    @Volatile private var isSyncingVoice = false
    private var voiceRxBuffer: ByteArrayOutputStream? = null
    @Volatile private var voiceRxClipIdx = 0
    @Volatile private var voiceRxIsWav = false
    @Volatile private var voiceRxPersona: AiPersona? = null
    @Volatile private var voiceRxExpectedChunk = 0
    /**
     * Wrap id being downloaded; it is passed to wrapDownloadComplete after the last chunk and
     * cleared on every failure path.
     */
    @Volatile private var activeWrapDownloadId: String? = null
    @Volatile private var wrapCacheReady: Boolean = false
    @Volatile private var cachedWrapId: String? = null
    @Volatile private var isSyncingWrap = false
    private var wrapRxBuffer: ByteArrayOutputStream? = null
    @Volatile private var wrapRxExpectedChunk = 0

    /**
     * Time the last voice clip finished or was abandoned; an out-of-order abort sets it 15 seconds
     * into the future.
     */
    @Volatile private var lastVoiceClipDoneMs = 0L
    @Volatile private var voiceRxLastActivityMs = 0L
    @Volatile private var wrapRxLastActivityMs = 0L

    @Volatile private var lastRxMs = 0L
    @Volatile private var lastClientConnectMs = 0L
    /**
     * Negotiated MTU, starting at the BLE default of 23.
     */
    @Volatile private var serverClientMtu = 23

    /**
     * Sequence number sent with telemetry, kept within 15 bits.
     */
    private var txEventSeq = 0
    private var lastTxGear: Gear? = null
    private var lastTxDoorOpen = false
    private var lastTxRemoteUpdatedAt = 0L

    private val _linkStatusText = MutableStateFlow<String?>(null)
    private val _isPeerConnected = MutableStateFlow(false)
    /**
     * Maps a setting key to the value currently being saved, so repeat requests for the same value
     * are dropped.
     */
    private val pendingSettingSyncs = ConcurrentHashMap<String, Any>()


    // 패킷 헤더: [clipIdx][isWav][idx hi][idx lo][total hi][total lo] + 데이터
    internal fun handleVoiceChunkReceived(
        gatt: BluetoothGatt,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
    ) {
        if (!isSyncingVoice) return
        voiceRxLastActivityMs = System.currentTimeMillis()
        // A packet shorter than the six-byte header ends the sync and counts as a finished clip.
        if (value.size < 6) {
            isSyncingVoice = false
            voiceRxBuffer = null
            lastVoiceClipDoneMs = System.currentTimeMillis()
            return
        }
        val clipIdx = value[0].toInt() and 0xFF
        val isWav = value[1].toInt() == 1
        // Big-endian 16-bit fields: header bytes 00 04 00 05 give idx 4 and total 5.
        val idx = ((value[2].toInt() and 0xFF) shl 8) or (value[3].toInt() and 0xFF)
        val total = ((value[4].toInt() and 0xFF) shl 8) or (value[5].toInt() and 0xFF)
        // Only the expected chunk of the expected clip is accepted; a total of zero falls through
        // to the abort below.
        if (total != 0 && clipIdx == voiceRxClipIdx && idx == voiceRxExpectedChunk) {
            voiceRxIsWav = isWav
            // A missing buffer returns without clearing the sync flag.
            val buf = voiceRxBuffer ?: return
            if (value.size > 6) {
                buf.write(value, 6, value.size - 6)
            }
            voiceRxExpectedChunk = idx + 1
            // With idx 4 and total 5 the expected index becomes 5, so the clip is complete.
            if (voiceRxExpectedChunk >= total) {
                val bytes = buf.toByteArray()
                val persona = voiceRxPersona
                val savedClipIdx = voiceRxClipIdx
                val savedIsWav = voiceRxIsWav
                isSyncingVoice = false
                voiceRxBuffer = null
                lastVoiceClipDoneMs = System.currentTimeMillis()
                // Clips under 500 bytes, or with no persona, are discarded.
                if (persona != null && bytes.size >= 500) {
                    scope.launch(Dispatchers.IO) {
                        personaVoicePackManager?.saveBleSyncedClip(persona, savedClipIdx, savedIsWav, bytes)
                    }
                }
            } else {
                // Asks for the next chunk by reading the characteristic again; a false result or
                // an exception ends the sync.
                val ok = runCatching { gatt.readCharacteristic(characteristic) }.getOrDefault(false)
                if (!ok) {
                    isSyncingVoice = false
                    voiceRxBuffer = null
                    lastVoiceClipDoneMs = System.currentTimeMillis()
                }
            }
            return
        }
        // 순서가 어긋나거나 다른 클립이면 중단하고 15초 뒤로 미룬다
        isSyncingVoice = false
        voiceRxBuffer = null
        lastVoiceClipDoneMs = System.currentTimeMillis() + 15000L
    }

    /**
     * Requires a client GATT with the service and wrap characteristic; if any is missing, no state
     * changes and no download starts.
     */
    private fun startWrapBleDownload(wid: String) {
        val gatt = clientGatt ?: return
        val service = gatt.getService(SERVICE_UUID) ?: return
        val wrapCh = service.getCharacteristic(CHAR_WRAP_DATA_UUID) ?: return
        activeWrapDownloadId = wid
        wrapRxExpectedChunk = 0
        wrapRxBuffer = ByteArrayOutputStream()
        isSyncingWrap = true
        val now = System.currentTimeMillis()
        wrapRxLastActivityMs = now
        // Both activity stamps are refreshed so the new download does not look idle.
        lastRxMs = now
        _linkStatusText.value = "차량 랩핑 무선 전송 시작..."
        requestWrapChunkIndex(gatt, wrapCh, 0)
    }

    private fun requestWrapChunkIndex(gatt: BluetoothGatt, wrapCh: BluetoothGattCharacteristic, idx: Int) {
        // The index goes out as two big-endian bytes, e.g. 300 becomes 01 2C.
        val cmd = ByteArray(2).apply {
            this[0] = ((idx ushr 8) and 0xFF).toByte()
            this[1] = (idx and 0xFF).toByte()
        }
        val ok = runCatching {
            // Android 12 이하 writeCharacteristic 호환
            if (Build.VERSION.SDK_INT >= 33) {
                gatt.writeCharacteristic(wrapCh, cmd, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                run { wrapCh.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT; wrapCh.value = cmd; gatt.writeCharacteristic(wrapCh) }
            }
        }.getOrDefault(false)
        // A rejected write abandons the whole download.
        if (!ok) {
            isSyncingWrap = false
            activeWrapDownloadId = null
            wrapRxBuffer = null
        }
    }

    internal fun handleWrapChunkReceived(gatt: BluetoothGatt, wrapCh: BluetoothGattCharacteristic, value: ByteArray) {
        if (!isSyncingWrap) return
        val wid = activeWrapDownloadId ?: return
        val now = System.currentTimeMillis()
        wrapRxLastActivityMs = now
        lastRxMs = now
        // Any wrap reply counts as proof that the peer is connected.
        _isPeerConnected.value = true
        // The header is idx and total, two big-endian bytes each; a shorter packet or a total of
        // zero ends the download.
        if (value.size < 4) {
            isSyncingWrap = false
            activeWrapDownloadId = null
            wrapRxBuffer = null
            return
        }
        val idx = ((value[0].toInt() and 0xFF) shl 8) or (value[1].toInt() and 0xFF)
        val total = ((value[2].toInt() and 0xFF) shl 8) or (value[3].toInt() and 0xFF)
        if (total <= 0) {
            isSyncingWrap = false
            activeWrapDownloadId = null
            wrapRxBuffer = null
            return
        }
        if (idx != wrapRxExpectedChunk) {
            // 순서가 어긋나면 현재 기대 인덱스로 다시 요청
            requestWrapChunkIndex(gatt, wrapCh, wrapRxExpectedChunk)
            return
        }

        // Recreates the buffer if it is null, so the accepted chunk always has somewhere to go.
        val buf = wrapRxBuffer ?: ByteArrayOutputStream().also { wrapRxBuffer = it }
        if (value.size > 4) {
            buf.write(value, 4, value.size - 4)
        }
        wrapRxExpectedChunk = idx + 1
        // Progress uses the count received: 3 of 7 gives 42%, and 1 of 200 rounds to 0 and is
        // shown as 1%.
        val pct = ((wrapRxExpectedChunk * 100) / total).coerceIn(1, 100)
        _linkStatusText.value = "차량 랩핑 무선 전송 중... ($pct%)"

        // On the last chunk the bytes are handed off on IO; only the flag and buffer are cleared
        // here, and activeWrapDownloadId stays set.
        if (wrapRxExpectedChunk >= total) {
            val allBytes = buf.toByteArray()
            isSyncingWrap = false
            wrapRxBuffer = null
            scope.launch(Dispatchers.IO) {
                wrapDownloadComplete(wid, this@DualPhoneClusterLink, allBytes)
            }
        } else {
            // Later chunks are fetched by reading the characteristic, not by writing an index.
            val ok = runCatching { gatt.readCharacteristic(wrapCh) }.isSuccess
            if (!ok) {
                isSyncingWrap = false
                activeWrapDownloadId = null
                wrapRxBuffer = null
                isSyncingVoice = false
                voiceRxBuffer = null
            }
        }
    }


    // ─── Raw Data Packing ───

    private fun encodeTelemetryJson(targetMtu: Int = serverClientMtu): ByteArray {
        val raw = snapshotProvider()
        val rawTm = teslaMateProvider()
        // The second source only counts while it reports connected.
        val tm = if (rawTm.connected) rawTm else null
        val s = settingsRepo.settings.value

        // When the live link or simulation is active, its gear, speed and door values take
        // priority over the second source.
        val hasLiveBleOrSim = raw.teslaConnected || raw.simulated
        val gear = (if (hasLiveBleOrSim) null else tm?.gear) ?: raw.gear
        // Order: live or simulated speed, then nonzero GPS speed if GPS is valid, then a nonzero
        // second-source speed, else the raw value; with no live link, invalid GPS and tm at 40,
        // the result is 40.
        val speed = when {
            hasLiveBleOrSim -> raw.speedKmh
            raw.gpsValid && raw.speedKmh > 0 -> raw.speedKmh
            (tm?.speedKmh ?: 0) > 0 -> tm?.speedKmh ?: raw.speedKmh
            else -> raw.speedKmh
        }
        // In park without a live link, an open door on either source counts.
        val doorO = if (!hasLiveBleOrSim && gear == Gear.P) {
            raw.anyDoorOrTrunkOpen || (tm != null && tm.anyDoorOrTrunkOpen)
        } else {
            raw.anyDoorOrTrunkOpen
        }

        // JSON 직렬화는 DualPhoneBleCodec 에 위임.
        //   includeStaticMeta: 운행 중이고 연결 후 15초가 지났으면 정적 메타는 생략.
        val isDrivingNow = gear != Gear.P || speed > 0
        // In gear D, 20 seconds after connecting, static meta is left out; in P at 0 km/h it is
        // always included.
        val includeStaticMeta = !(isDrivingNow &&
            (System.currentTimeMillis() - lastClientConnectMs >= 15000L))
        val remoteUpdAt = remoteTestUpdatedAtProvider()
        // The sequence advances on a new remote-test timestamp, a door that has just opened, or
        // any gear change; a door closing does not advance it.
        if ((remoteUpdAt > 0L && remoteUpdAt != lastTxRemoteUpdatedAt) ||
            (doorO && !lastTxDoorOpen) ||
            gear != lastTxGear) {
            // The mask wraps 32767 back to 0.
            txEventSeq = (txEventSeq + 1) and 0x7FFF
            lastTxRemoteUpdatedAt = remoteUpdAt
        }
        lastTxDoorOpen = doorO
        lastTxGear = gear
        return DualPhoneBleCodec.encodeTelemetry(
            DualPhoneBleCodec.EncodeInput(
                raw = raw,
                tm = rawTm,
                s = s,
                teslaLive = teslaLiveProvider(),
                mockActive = mockActiveProvider(),
                remoteIgn = remoteTestIgnitionProvider(),
                latestOta = latestOtaInfoProvider(),
                bleVerCode = 453,
                bleVerName = "1.6.62-debug",
                wrapReady = wrapCacheReady,
                cachedWrapId = cachedWrapId,
                includeStaticMeta = includeStaticMeta,
                txSeq = txEventSeq,
                targetMtu = targetMtu.coerceIn(23, 517),
            )
        )
    }

    /**
     * 수신한 원격 설정을 IO 에서 저장소에 반영하고, 같은 값의 중복 동기화를 1초간 막는다.
     */
    private fun syncRemoteSetting(
        key: String,
        target: Any?,
        transform: (AppSettings) -> AppSettings,
    ) {
        // Null targets use a sentinel so they can be stored in the map, which rejects nulls.
        val token = target ?: NO_VALUE_TOKEN
        // put returns the previous value; if it equals this token, a save of the same value is
        // already in flight and this call does nothing.
        if (pendingSettingSyncs.put(key, token) == token) return
        scope.launch(Dispatchers.IO) {
            try {
                settingsRepo.update(transform)
                // Holds the token for a second after saving so that echoes of the same value are
                // dropped.
                delay(1_000)
            } finally {
                // The two-argument remove clears the entry only if it still holds this token, so a
                // newer value queued in the meantime stays.
                pendingSettingSyncs.remove(key, token)
            }
        }
    }
}
