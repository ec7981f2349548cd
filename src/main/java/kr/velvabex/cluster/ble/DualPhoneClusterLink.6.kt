/*
 * Runs the main-phone side of a BLE link that streams instrument telemetry to connected peer
 * phones. startMainSender starts the background service, schedules wrap-cache preparation on the
 * IO dispatcher, then launches one sender coroutine that sets up the GATT server and advertiser
 * and, about every 220 ms, encodes a payload from snapshotProvider and notifies each connected
 * client at a size fitted to that client's MTU. stopSender tears everything down under bleResLock
 * and clears all per-client maps. A generation counter ties each sender loop to one start, so a
 * loop left over from an earlier start exits once stopSender has bumped the counter.
 */
package kr.velvabex.cluster.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Build
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.core.settings.SettingsRepository
import kr.velvabex.cluster.service.DriveBackgroundService

/**
 * Holds both the BLE handles and the per-client bookkeeping for the sender, so every start has to
 * be paired with stopSender before another start.
 */
class DualPhoneClusterLink(
    internal val context: Context,
    internal val scope: CoroutineScope,
    internal val settingsRepo: SettingsRepository,
    private val snapshotProvider: () -> InstrumentSnapshot,
) {

    // ✅ 참조 고정(재할당 금지). 값 갱신만(.value=...)
    internal val _linkStatusText = MutableStateFlow("역할 선택 대기 중")
    /**
     * In the shown code this is only ever reset to false, at start and at stop.
     */
    internal val _isPeerConnected = MutableStateFlow(false)

    /**
     * A synchronized set only guards single calls, so copying and clearing are wrapped in
     * synchronized(connectedClients) blocks.
     */
    private val connectedClients: MutableSet<BluetoothDevice> =
        Collections.synchronizedSet(mutableSetOf<BluetoothDevice>())

    // BLE GATT/Advertiser 핸들 동기화
    private val bleResLock = Any()
    private var gattServer: BluetoothGattServer? = null
    private var advertiser: BluetoothLeAdvertiser? = null
    private var activeAdvertiseCallback: AdvertiseCallback? = null
    /**
     * Timestamp of the last stopAdvertising call, used to space a new advertise start at least
     * about 280 ms after it.
     */
    @Volatile private var lastAdvStopMs = 0L
    /**
     * The loop consumes this flag only while no client is connected, and clears it under
     * bleResLock once it has stopped the advertiser.
     */
    @Volatile private var advRefreshRequested = false
    @Volatile private var nextAdvRetryAtMs = 0L
    @Volatile private var advFailCount = 0

    /**
     * Captured by each sender loop; the loop keeps running only while its captured value still
     * equals this field.
     */
    @Volatile private var senderGeneration = 0L
    @Volatile private var senderJob: Job? = null

    private var telemetryChar: BluetoothGattCharacteristic? = null
    private var wrapDataChar: BluetoothGattCharacteristic? = null
    private var pairHandshakeChar: BluetoothGattCharacteristic? = null

    @Volatile private var pendingMainPeerDevice: BluetoothDevice? = null
    // 기기별 MTU 기록이 없을 때 쓰는 기본 MTU
    @Volatile private var serverClientMtu = 23
    /**
     * Negotiated MTU per device address; effectiveMtuFor falls back to serverClientMtu when an
     * address has no entry.
     */
    private val clientMtuByAddr = ConcurrentHashMap<String, Int>()
    private val clientTelemetryReadBuf = ConcurrentHashMap<String, ByteArray>()
    // 가장 최근에 만든 기본 텔레메트리 payload
    @Volatile private var latestPayloadBytes: ByteArray? = null

    /**
     * While less than 1200 ms have passed since this time, the loop sends no notifications to any
     * client.
     */
    @Volatile private var lastWrapReadServerMs: Long = 0L
    /**
     * Time of the last notify attempt per address; a client is skipped if its last attempt was
     * under 400 ms ago.
     */
    private val notifyInFlightByAddr = ConcurrentHashMap<String, Long>()
    @Volatile internal var lastPreparedWrapSource: String? = null
    @Volatile internal var wrapCacheReady = false

    private val clientWrapChunkIdx = ConcurrentHashMap<String, Int>()
    private val clientWrapActiveChunk = ConcurrentHashMap<String, ByteArray>()

    @Volatile internal var activeRole: PhoneRole? = null
    @Volatile private var activePairCode: String = ""

    private fun startMainSender() {
        runCatching { DriveBackgroundService.start(context, "메인폰 무선 송신 대기") }
        _isPeerConnected.value = false

        // 커스텀 래핑 설정 변경 감지(백그라운드 스레드 예약으로 메인 스레드 블로킹 방지)
        val wrap = settingsRepo.settings.value.customWrapFileName
            ?.takeIf { it.isNotBlank() }
        // Rebuilds the cache when the wrap file name changed or the cache is not marked ready; a
        // blank name counts as null.
        if (wrap != lastPreparedWrapSource || !wrapCacheReady) {
            lastPreparedWrapSource = wrap
            wrapCacheReady = false
            scope.launch(Dispatchers.IO) {
                prepareMainPhoneWrapCache(wrap)
            }
        }

        // Only a five-character pair code is shown in the status text.
        val code = activePairCode.takeIf { it.length == 5 }
        val codeHint = if (code != null) " · 코드 $code" else ""
        _linkStatusText.value = "BLE 송신 준비 중$codeHint..."

        // 광고 실패 횟수와 재시도 시각 초기화
        advFailCount = 0
        nextAdvRetryAtMs = 0L

        val myGen = senderGeneration

        senderJob = scope.launch {
            // 직전에 광고를 멈췄다면 같은 adapter advertise 경쟁 완화를 위해 잠시 대기
            val sinceStop = System.currentTimeMillis() - lastAdvStopMs
            // Example: advertising stopped 100 ms ago gives a 180 ms wait. Anything over 260 ms,
            // or a negative gap from a clock change, gives no wait.
            if (sinceStop in 0L..260L) delay(280L - sinceStop)
            
            // 최초 1회 GATT 및 Advertiser 초기화
            initGattServerAndAdvertiser(myGen)

            var routePushEvery = 0
            // A role change, cancellation or a newer generation ends the loop.
            while (isActive && activeRole == PhoneRole.MAIN_SENDER && myGen == senderGeneration) {
                val now = System.currentTimeMillis()

                // 연결된 기기가 없고 광고 재시작이 요청된 경우 처리
                if (connectedClients.isEmpty() && advertiser != null && advRefreshRequested) {
                    if (now >= nextAdvRetryAtMs) {
                        // Stops the old advertisement and drops its handles under the same lock
                        // stopSender uses, so the two never interleave.
                        synchronized(bleResLock) {
                            activeAdvertiseCallback?.let {
                                runCatching { advertiser?.stopAdvertising(it) }
                                lastAdvStopMs = System.currentTimeMillis()
                            }
                            activeAdvertiseCallback = null
                            advertiser = null
                            advRefreshRequested = false
                        }
                        delay(280L)
                        initGattServerAndAdvertiser(myGen)
                    }
                } else {
                    // 광고 중단 등으로 초기화 실패 시 주기적 재시도
                    val gattOk = (gattServer != null && advertiser != null)
                    // When no refresh is pending, missing GATT or advertiser handles trigger a
                    // fresh init after 350 ms, again gated by nextAdvRetryAtMs.
                    if (!gattOk && now >= nextAdvRetryAtMs) {
                        delay(350L)
                        initGattServerAndAdvertiser(myGen)
                    }
                }

                // The counter cycles 1..9,0, so route data is pushed on every tenth iteration, and
                // only when the snapshot has segments or hazard pins.
                routePushEvery = (routePushEvery + 1) % 10
                // Any exception from the snapshot, encoding or notify is swallowed here, so one
                // bad tick does not stop the loop.
                runCatching {
                    val snap = snapshotProvider.invoke()
                    val pushRouteThisTick = routePushEvery == 0 &&
                        (snap.routeTrafficSegments.isNotEmpty() || snap.mapHazardPins.isNotEmpty())

                    // Encoded once per tick at 512 and reused for every client whose MTU is at
                    // least 512.
                    val defaultPayload = encodeTelemetryJson(targetMtu = 512)
                    latestPayloadBytes = defaultPayload

                    val tc = telemetryChar
                    val gs = gattServer
                    val readBusyServer = System.currentTimeMillis() - lastWrapReadServerMs < 1200L

                    if (tc != null && gs != null && connectedClients.isNotEmpty() && !readBusyServer) {
                        // Iterates over a copy so that connects and disconnects during sending
                        // cannot break the loop.
                        val targets = synchronized(connectedClients) { connectedClients.toList() }
                        for (client in targets) {
                            val addr = client.address
                            val throttleNow = System.currentTimeMillis()
                            val last = notifyInFlightByAddr[addr]
                            if (last != null && throttleNow - last < 400L) continue

                            val mtu = effectiveMtuFor(client)
                            // The route packet size is clamped to 180..512. If it returns null,
                            // the code falls back to telemetry. Example: MTU 185 gives telemetry
                            // encoded for 185, and MTU 517 gives the shared default payload.
                            val payload = if (pushRouteThisTick) {
                                DualPhoneBleCodec.encodeRoutePacket(
                                    snap.routeTrafficSegments,
                                    snap.mapHazardPins,
                                    snap.currentLat,
                                    snap.currentLon,
                                    mtu.coerceIn(180, 512),
                                ) ?: if (mtu < 512) encodeTelemetryJson(targetMtu = mtu.coerceAtLeast(23))
                                else defaultPayload
                            } else if (mtu < 512) {
                                encodeTelemetryJson(targetMtu = mtu.coerceAtLeast(23))
                            } else {
                                defaultPayload
                            }

                            // Marked before sending so the 400 ms throttle also covers a notify
                            // that is still pending.
                            notifyInFlightByAddr[addr] = throttleNow
                            
                            val ok = runCatching {
                                // On API 33 and above the status code is compared with
                                // GATT_SUCCESS. Older versions set the characteristic value and
                                // use the boolean result.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    gs.notifyCharacteristicChanged(client, tc, false, payload) == BluetoothGatt.GATT_SUCCESS
                                } else {
                                    tc.value = payload
                                    gs.notifyCharacteristicChanged(client, tc, false)
                                }
                            }.getOrDefault(false)
                            
                            // On failure the throttle mark is dropped, so the next tick can retry
                            // this client at once.
                            if (!ok) notifyInFlightByAddr.remove(addr)
                        }
                    }
                }
                delay(220)
            }
        }
    }

    private fun stopSender() {
        synchronized(bleResLock) {
            // Bumped first and inside the lock, so a running loop fails its generation check even
            // if cancellation is slow.
            senderGeneration++
            senderJob?.cancel()
            senderJob = null
            
            activeAdvertiseCallback?.let { 
                runCatching { advertiser?.stopAdvertising(it) } 
                lastAdvStopMs = System.currentTimeMillis()
            }
            activeAdvertiseCallback = null
            advertiser = null
            
            // Clearing here keeps the next start from notifying devices that belonged to the
            // closed GATT server.
            synchronized(connectedClients) { connectedClients.clear() }
            _isPeerConnected.value = false
            
            runCatching { gattServer?.close() }
            gattServer = null
            
            telemetryChar = null
            wrapDataChar = null
            pairHandshakeChar = null
            pendingMainPeerDevice = null
            
            clientWrapChunkIdx.clear()
            clientWrapActiveChunk.clear()
            clientMtuByAddr.clear()
            clientTelemetryReadBuf.clear()
            notifyInFlightByAddr.clear()
        }
    }
    
    /**
     * Example: no record and a default of 23 gives 23. A recorded 600 is capped at 517.
     */
    private fun effectiveMtuFor(d: BluetoothDevice): Int =
        (clientMtuByAddr[d.address] ?: serverClientMtu).coerceIn(23, 517)
}
