/*
 * Keeps a local Bluetooth LE link to one vehicle, chosen by a 17-character VIN, and publishes
 * decoded readings through a StateFlow. Control runs from a scan or direct connect, through GATT
 * connect, MTU change, service discovery and RX subscription, to repeated session-info requests,
 * session setup and a 400 ms loop that sends encrypted data requests and merges each decrypted
 * reply into the previous snapshot. Outgoing frames go through a one-write-at-a-time queue cut
 * into MTU-sized chunks, and incoming notifications are rebuilt from 2-byte length-prefixed
 * frames. Link state changes under linkLock, and every callback and coroutine compares the
 * connection it started with against the current gatt, so work tied to an old link stops by
 * itself. Several timers cooperate with a failure counter and a parked-idle mode that gives up the
 * link while the car stays parked.
 */
package kr.velvabex.cluster.vehicle

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import java.security.interfaces.ECPublicKey
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kr.velvabex.cluster.ble.requiredBlePermissions
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.ops.SectionDiag
import kr.velvabex.cluster.service.TeslaBluetoothReceiver

/**
 * 차량 BLE GATT에 직접 연결해 로컬 실시간 텔레메트리를 [telemetry]로 내보낸다.
 *
 * 수행 흐름:
 *  1) VIN → [TeslaBleCrypto.vinToBlePrefix] → 광고 이름 `<prefix>C` 스캔
 *  2) GATT 연결 → Tesla 서비스(TX 쓰기 / RX 알림) 준비 → CCCD 구독
 *  3) `session_info` 요청으로 세션 핸드셰이크
 *  4) 세션 수립 → 400ms 간격 폴링으로 카테고리별 차량 데이터 요청
 *  5) 각 단계마다 상태 문자열에 진행 상황 표시.
 */
class TeslaVehicleLiveLink(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Every path replaces the whole value. A copy keeps earlier readings, while a fresh
     * TeslaLiveTelemetry (stop, Bluetooth disconnect, poll silence) wipes them all.
     */
    internal val _telemetry = MutableStateFlow(TeslaLiveTelemetry())
    val telemetry: StateFlow<TeslaLiveTelemetry> = _telemetry.asStateFlow()

    /**
     * When the service or adapter is missing, connectOrScan reports Bluetooth off and retries
     * every 5 s.
     */
    private val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val adapter: BluetoothAdapter? = btManager?.adapter

    /**
     * Callbacks and coroutines compare their own handle to this one by identity and return when
     * they differ, so a replaced or closed connection cannot change state. Only closeGatt sets it
     * back to null.
     */
    @Volatile
    internal var gatt: BluetoothGatt? = null

    /**
     * txChar and rxChar are filled after service discovery and cleared in closeGatt. drainTxQueue
     * sends nothing while txChar is null, so queued frames wait for discovery.
     */
    @Volatile
    private var txChar: BluetoothGattCharacteristic? = null

    @Volatile
    private var rxChar: BluetoothGattCharacteristic? = null

    /**
     * Set only after a matched session-info reply. Polling, commands and reply decryption all need
     * it, and every teardown path resets it.
     */
    @Volatile
    internal var session: TeslaSession? = null

    /**
     * Each launcher cancels its previous job first, so at most one of each runs. reconnectJob is
     * shared by scheduleReconnect and the 10 s scan deadline in connectOrScan, so starting either
     * one cancels the other.
     */
    private var reconnectJob: Job? = null
    private var handshakeJob: Job? = null
    private var pollJob: Job? = null
    private var watchdogJob: Job? = null

    /** 연결 상태(gatt·스캔·재연결) 변경을 직렬화하는 락. */
    internal val linkLock = Any()

    /**
     * Set by start. expectedCenterName is the VIN-derived prefix plus "C" and is matched
     * case-insensitively against scan results and devices that are already connected.
     */
    private var activeVin: String = ""
    private var expectedPrefix: String = ""
    private var expectedCenterName: String = ""
    /**
     * Cleared only in stop. Most entry points, timers and loops return early when it is false.
     */
    @Volatile
    internal var running = false
    /**
     * These three are guarded by the pendingByUuid monitor. mutableSetOf and mutableMapOf keep
     * insertion order, so first() drops the oldest entry: at most 10 handshake UUIDs and 16 data
     * request ids are kept. A reply is handled only when its request UUID is found here.
     */
    private val pendingHandshakeUuids = mutableSetOf<String>()
    private val pendingByUuid = mutableMapOf<String, ByteArray>()
    private val recentRequestIds = ArrayDeque<ByteArray>()
    /**
     * Guarded by txLock. txQueue holds whole frames. txCurrentChunks holds the unsent slices of
     * the frame being written, and a new frame is sliced only once it is empty.
     */
    private val txQueue: ArrayDeque<ByteArray> = ArrayDeque()
    private val txCurrentChunks: ArrayDeque<ByteArray> = ArrayDeque()

    /**
     * Counts back-to-back replies that look like compression rejections. Two in a row turn
     * compression off, and any successful reply resets the count to 0.
     */
    @Volatile
    private var consecutiveZlibRejectFaults = 0

    /** ATT 페이로드 크기(MTU - 3), 최소 20 */
    @Volatile
    private var mtuPayloadSize = 20

    /**
     * Raised on a connect timeout and on every disconnect. Reset on connect and on the start,
     * proximity, driving and foreground paths. Even values check already-connected devices and
     * allow a direct connect; odd values use autoConnect. From 3 the scan is balanced, and from 4
     * the backoff becomes 30 s.
     */
    @Volatile
    internal var consecutiveConnectFails = 0

    /** 마지막으로 연결된 차량 BLE 주소 — 스캔 미발견 시 직접 연결용 */
    internal var lastConnectedAddress: String? = null
    /**
     * Counts 10 s scan windows that ended without finding the car. At 2 or more, scanning switches
     * to balanced mode.
     */
    private var scanMisses = 0

    /** 주차 중 폰키에 연결을 양보하고 있는 상태 */
    private var parkedIdle = false

    /**
     * True only when every permission from requiredBlePermissions is granted.
     */
    fun hasPermissions(): Boolean =
        requiredBlePermissions().all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Normalises the VIN and ignores anything that is not exactly 17 characters. A call for the
     * same running VIN with a live handle does nothing. Otherwise the old link is stopped, the
     * expected name is derived, counters are cleared, and the watchdog and first attempt start.
     * The monitor is reentrant, so the nested stop() takes linkLock again without blocking.
     */
    @SuppressLint("MissingPermission")
    fun start(vin: String) {
        val u = vin.trim().uppercase()
        if (u.length != 17) return
        synchronized(linkLock) {
            if (running && activeVin == u && gatt != null) return
            stop()
            activeVin = u
            expectedPrefix = TeslaBleCrypto.vinToBlePrefix(u)
            expectedCenterName = expectedPrefix + "C"
            consecutiveConnectFails = 0
            scanMisses = 0
            parkedIdle = false
            running = true
            startStaleWatchdog()
            connectOrScan()
        }
    }

    /** 텔레메트리가 LIVE인데 마지막 갱신이 25초 이상 끊기면(최대 1분에 1회) 강제 재연결한다. */
    private fun startStaleWatchdog() {
        watchdogJob?.cancel()
        // Every 5 s the loop checks the latest snapshot. Example: LIVE, last update 30 s ago, last
        // forced reconnect 2 min ago, so it reconnects. If the last forced reconnect was 40 s ago,
        // it waits until the 60 s gap has passed.
        watchdogJob = scope.launch {
            while (running) {
                delay(5_000)
                val t = _telemetry.value
                val now = System.currentTimeMillis()
                if (t.status == TeslaLiveStatus.LIVE && t.updatedAtMs > 0 &&
                    now - t.updatedAtMs > 25_000 &&
                    now - lastWatchdogReconnectMs > 60_000
                ) {
                    lastWatchdogReconnectMs = now
                    // Goes through the proximity path, which drops the link and connects again
                    // unless the snapshot still counts as fresh LIVE.
                    onVehicleProximityDetected()
                }
                // 기어 P + 정지가 10분 넘게 이어지고 차 오디오(블루투스)에도 붙어 있지 않으면 폰키에 연결을 양보.
                if (t.status == TeslaLiveStatus.LIVE && t.gear == Gear.P && (t.speedKmh ?: 0) == 0) {
                    // parkedSinceMs marks the first tick seen in P at zero speed. Any tick not
                    // LIVE, not in P, or moving resets it. Example: parked since minute 0 and car
                    // audio not connected, so the tick after minute 10 calls enterParkedIdle.
                    if (parkedSinceMs == 0L) parkedSinceMs = now
                    else if (now - parkedSinceMs > 10 * 60_000L &&
                        !TeslaBluetoothReceiver.isTeslaBtConnected.value
                    ) {
                        enterParkedIdle("주차 10분 경과")
                    }
                } else parkedSinceMs = 0L
            }
        }
    }

    /**
     * Does nothing before a valid VIN was started. The explicit stop clears running first, so the
     * early return in start cannot keep the old link alive.
     */
    fun reconnect() {
        synchronized(linkLock) {
            val vin = activeVin
            if (vin.length == 17) {
                stop()
                start(vin)
            }
        }
    }

    /** 연결 중(핸드셰이크/라이브)이면 true. */
    fun isBleActivelyConnected(): Boolean =
        gatt != null && (_telemetry.value.isLiveFresh || _telemetry.value.status == TeslaLiveStatus.HANDSHAKING)

    /**
     * 차 근처에 왔다는 신호. 라이브가 신선하지 않으면 실패/백오프 상태를 버리고 바로 다시 연결한다.
     */
    fun onVehicleProximityDetected() {
        // When stopped, it restarts only if a valid VIN was kept. When running and already fresh
        // LIVE, it leaves the link alone. Otherwise it clears parked mode and both counters,
        // cancels the pending reconnect and connect timeout, and drops scan, connection and
        // session. Then it tries again at once, skipping any backoff.
        synchronized(linkLock) {
            if (!running) {
                if (activeVin.length == 17) start(activeVin)
                return
            }
            if (_telemetry.value.status == TeslaLiveStatus.LIVE && _telemetry.value.isLiveFresh) return
            if (parkedIdle) carLog("차 오디오 연결 · 탑승으로 보고 바로 연결")
            parkedIdle = false
            consecutiveConnectFails = 0
            scanMisses = 0
            reconnectJob?.cancel()
            connectTimeoutJob?.cancel()
            stopScan()
            closeGatt()
            session = null
            connectOrScan()
        }
    }

    /** 주차 중엔 폰키에 BLE를 양보: 연결을 끊고 1분 뒤 다시 확인한다. */
    private fun enterParkedIdle(reason: String) {
        // Ignored when stopped or already parked. Setting lastCarSeenMs to now makes any sighting
        // in the next 3 minutes count as recent, so the scan callback keeps waiting. The 60 s
        // timer only scans again; the scan callback decides when to leave parked mode.
        synchronized(linkLock) {
            if (!running || parkedIdle) return
            carLog("연결 양보(주차 대기): $reason")
            parkedIdle = true
            parkedSinceMs = 0L
            lastCarSeenMs = System.currentTimeMillis()
            handshakeJob?.cancel()
            pollJob?.cancel()
            connectTimeoutJob?.cancel()
            stopScan()
            closeGatt()
            session = null
            // Keeps the previous readings and changes only status and text.
            _telemetry.value = _telemetry.value.copy(
                status = TeslaLiveStatus.IDLE,
                detail = "주차 중 · 폰키를 위해 연결을 비워 둠",
            )
            scheduleReconnect(60_000L)
        }
    }

    /**
     * Writes each message to logcat and to the section diagnostics log with a "CAR" prefix.
     */
    private fun carLog(msg: String) {
        Log.i("CarLink", msg)
        SectionDiag.log("CAR $msg")
    }

    /** 차 블루투스가 끊기면(하차) 차량 BLE도 끊고 주차 대기로 전환한다. */
    fun onVehicleBluetoothDisconnected() {
        // Tears down like enterParkedIdle, but first replaces telemetry with a blank IDLE value so
        // no old readings stay on screen. When already parked, enterParkedIdle returns at once, so
        // only this blank value and the existing recheck timer remain.
        synchronized(linkLock) {
            if (!running) return
            handshakeJob?.cancel()
            pollJob?.cancel()
            connectTimeoutJob?.cancel()
            stopScan()
            closeGatt()
            session = null
            _telemetry.value = TeslaLiveTelemetry(
                status = TeslaLiveStatus.IDLE,
                detail = "차량 블루투스 해제됨 · 안내 중지",
            )
            enterParkedIdle("차 오디오 블루투스 끊김(하차)")
        }
    }

    /** 주차 대기 중 주행이 감지되면 즉시 연결을 재개한다. */
    fun onDrivingDetected() {
        // Acts only while parked idle. Entering parked mode already closed the connection, so this
        // just clears counters, cancels the pending 60 s recheck and connects now.
        synchronized(linkLock) {
            if (!running || !parkedIdle) return
            carLog("주행 감지 · 바로 연결")
            parkedIdle = false
            consecutiveConnectFails = 0
            scanMisses = 0
            reconnectJob?.cancel()
            stopScan()
            connectOrScan()
        }
    }

    /** 앱이 포그라운드로 올라올 때: 연결 중이거나 주차 대기가 아니고 라이브가 신선하지 않으면 재연결한다. */
    fun onAppForegrounded(vin: String) {
        // Starts the link if stopped. It leaves alone a fresh LIVE link, an attempt that is
        // connecting or handshaking, and parked mode. Any other state, such as scanning, idle,
        // error or stale LIVE, is torn down and retried without backoff.
        val u = vin.trim().uppercase()
        if (u.length != 17) return
        synchronized(linkLock) {
            if (!running) {
                start(u)
                return
            }
            val t = _telemetry.value
            if (t.status == TeslaLiveStatus.LIVE && t.isLiveFresh) return
            if (t.status == TeslaLiveStatus.CONNECTING ||
                t.status == TeslaLiveStatus.HANDSHAKING ||
                parkedIdle
            ) return
            consecutiveConnectFails = 0
            scanMisses = 0
            reconnectJob?.cancel()
            connectTimeoutJob?.cancel()
            stopScan()
            closeGatt()
            session = null
            connectOrScan()
        }
    }

    /**
     * Returns every field this object resets to its starting value: timers cancelled, scan and
     * connection closed, request tables emptied, counters zeroed, compression turned back on, and
     * telemetry set to blank IDLE. Both start and reconnect call it before a new run.
     */
    fun stop() {
        synchronized(linkLock) {
            running = false
            watchdogJob?.cancel()
            watchdogJob = null
            handshakeJob?.cancel()
            handshakeJob = null
            pollJob?.cancel()
            pollJob = null
            reconnectJob?.cancel()
            reconnectJob = null
            connectTimeoutJob?.cancel()
            connectTimeoutJob = null
            stopScan()
            closeGatt()
            session = null
            synchronized(pendingByUuid) {
                pendingHandshakeUuids.clear()
                pendingByUuid.clear()
                recentRequestIds.clear()
            }
            rxTotalBytes = 0
            rxSuccessCount = 0
            useZlibCompression = true
            consecutiveZlibRejectFaults = 0
            handshakeAttempt = 0
            _telemetry.value = TeslaLiveTelemetry(status = TeslaLiveStatus.IDLE)
        }
    }

    // ─── 스캔 + 연결 ─────────────────────────────────────────────────────

    @SuppressLint("MissingPermission")
    internal fun connectOrScan() {
        // Every path ends in one of four ways: a connect, a scan with a 10 s deadline, a scheduled
        // retry, or, when permissions are missing, no retry until some outside call.
        if (!running) return
        if (!hasPermissions()) {
            _telemetry.value = _telemetry.value.copy(status = TeslaLiveStatus.ERROR, detail = "BLE 권한 필요")
            return
        }
        val adp = adapter
        if (adp == null || !adp.isEnabled) {
            _telemetry.value = _telemetry.value.copy(status = TeslaLiveStatus.ERROR, detail = "블루투스 꺼짐")
            scheduleReconnect(5_000)
            return
        }

        // 이미 시스템에 연결돼 있는 차량이면 스캔 없이 바로 연결(실패 홀수 회차엔 건너뜀).
        val existing = if (!parkedIdle && consecutiveConnectFails % 2 == 0) findAlreadyConnectedVehicle() else null
        if (existing != null) {
            connectDevice(existing)
            return
        }

        // No scanner object (for example while the adapter is changing state) means retrying in 4
        // s.
        val scanner = adp.bluetoothLeScanner ?: run {
            scheduleReconnect(4_000)
            return
        }
        // The callback object is shared, so any earlier scan with it is stopped before a new one
        // starts.
        stopScan()
        // 실패 홀수 회차엔 autoConnect로 번갈아 시도
        val useAutoConnect = consecutiveConnectFails % 2 == 1
        _telemetry.value = _telemetry.value.copy(
            status = TeslaLiveStatus.SCANNING,
            detail = "$expectedCenterName 탐색 중",
        )
        // 평소엔 LOW_LATENCY, 연속실패 3회+ 또는 스캔 미발견 2회+면 BALANCED
        val balanced = consecutiveConnectFails >= 3 || scanMisses >= 2
        // Example: 0 failures and 1 miss gives low latency; a second miss or a third failure gives
        // balanced.
        val settings = ScanSettings.Builder()
            .setScanMode(if (balanced) ScanSettings.SCAN_MODE_BALANCED else ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build()
        // 광고 이름(<prefix>C)으로만 필터; 콜백에서도 이름을 다시 확인한다.
        val filters = if (expectedCenterName.isNotBlank()) {
            listOf(
                ScanFilter.Builder().setDeviceName(expectedCenterName).build(),
            )
        } else null
        // A failure to start the scan is ignored, and the deadline below still moves things on.
        runCatching { scanner.startScan(filters, settings, scanCallback) }
        // 10초 안에 못 찾으면 저장된 주소로 직접 연결하거나, 대기 후 다시 스캔.
        reconnectJob?.cancel()
        // useAutoConnect is captured when the scan starts. After 10 s, unless the link was stopped
        // or a connection began meanwhile, it connects straight to the last known address when
        // there are fewer than 2 failures and the link is not parked. Otherwise it counts a miss
        // and rechecks after 60 s when parked, 6 s after 3 or more failures, or else 3 s.
        reconnectJob = scope.launch {
            delay(10_000)
            synchronized(linkLock) {
                if (!running || gatt != null) return@launch
                stopScan()
                val directAddr = if (!parkedIdle && consecutiveConnectFails < 2) lastConnectedAddress else null
                if (!directAddr.isNullOrBlank()) {
                    val dev = runCatching { adp.getRemoteDevice(directAddr) }.getOrNull()
                    if (dev != null) {
                        connectDevice(dev, autoConnect = useAutoConnect)
                        return@launch
                    }
                }
                scanMisses++
                _telemetry.value = _telemetry.value.copy(
                    status = TeslaLiveStatus.IDLE,
                    detail = "차량 근처 대기 중",
                )
                val recheckMs = when {
                    parkedIdle -> 60_000L
                    consecutiveConnectFails >= 3 -> 6_000L
                    else -> 3_000L
                }
                scheduleReconnect(recheckMs)
            }
        }
    }

    /** 시스템에 이미 GATT로 연결된 기기 중 이름이 차량 광고 이름과 같은 것을 찾는다. */
    @SuppressLint("MissingPermission")
    private fun findAlreadyConnectedVehicle(): BluetoothDevice? {
        // Both profile queries and each name lookup are wrapped on their own, so one failure does
        // not hide devices found by the other query. A name that cannot be read counts as empty.
        val seen = ArrayList<BluetoothDevice>()
        runCatching { btManager?.getConnectedDevices(BluetoothProfile.GATT)?.let { seen.addAll(it) } }
        runCatching { btManager?.getConnectedDevices(BluetoothProfile.GATT_SERVER)?.let { seen.addAll(it) } }
        return seen.firstOrNull { device ->
            val name = runCatching { device.name }.getOrNull().orEmpty()
            name.equals(expectedCenterName, ignoreCase = true)
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopScan() {
        // Errors are swallowed, so teardown paths can call this even when no scan is running or
        // the adapter is gone.
        runCatching { adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
    }

    @SuppressLint("MissingPermission")
    internal fun closeGatt() {
        synchronized(linkLock) {
            val old = gatt
            gatt = null
            txChar = null
            rxChar = null
            runCatching { old?.disconnect() }
            runCatching { old?.close() }
            resetTxState()
        }
    }

    // 연속 실패가 이 횟수에 이르면 차의 연결 슬롯이 가득 찬 것으로 보고 안내한다.
    private val CONNECT_SLOT_FULL_THRESHOLD = 4

    /** 연속 실패가 이 한계를 넘으면 재시도를 늦추고 슬롯 점유 안내를 띄운다. */
    internal fun failBackoffMs(normalMs: Long): Long {
        // Example: 3 failures return normalMs unchanged (2500). Exactly 4 logs once and returns 30
        // s. 5 or more keep showing the full-slot message and return 30 s.
        if (consecutiveConnectFails < CONNECT_SLOT_FULL_THRESHOLD) return normalMs
        if (consecutiveConnectFails == CONNECT_SLOT_FULL_THRESHOLD) {
            carLog("연결 $CONNECT_SLOT_FULL_THRESHOLD" + "회 연속 실패 · 차 연결 자리 가득 찬 것으로 추정")
        }
        _telemetry.value = _telemetry.value.copy(
            status = TeslaLiveStatus.IDLE,
            detail = "차량 블루투스 연결 자리가 가득 찬 것 같아요. 같은 차에 붙은" +
                " 다른 폰의 앱(테슬라 앱 외)을 잠시 꺼 주세요.",
        )
        return 30_000L
    }

    /**
     * Cancelled by every teardown path. connectDevice replaces it, so only one connect deadline is
     * pending at a time.
     */
    private var connectTimeoutJob: Job? = null

    /**
     * Replaces any pending reconnect, including the scan deadline. When the delay ends it connects
     * only if still running and no handle exists, so a link made in the meantime is kept.
     */
    internal fun scheduleReconnect(delayMs: Long) {
        synchronized(linkLock) {
            if (!running) return
            reconnectJob?.cancel()
            reconnectJob = scope.launch {
                delay(delayMs)
                if (running && gatt == null) connectOrScan()
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun connectDevice(device: BluetoothDevice, autoConnect: Boolean = false) {
        synchronized(linkLock) {
            if (!running || gatt != null) return
            rxBuffer.reset()
            rxExpectedTotal = -1
            resetTxState()
            session = null
            _telemetry.value = _telemetry.value.copy(
                status = TeslaLiveStatus.CONNECTING,
                detail = if (autoConnect) "차량 BLE 자동연결 대기" else "차량 BLE 연결 중",
            )
            // 전송 방식을 LE로 명시
            val g = runCatching {
                device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE)
            }.getOrNull()
            // A failed connectGatt stores null. The timeout below then still fires, because null
            // === null, and counts a failure.
            gatt = g
            // 연결 타임아웃: 직접 연결 8초, autoConnect 14초
            val timeoutMs = if (autoConnect) 14_000L else 8_000L
            connectTimeoutJob?.cancel()
            // Fires only if the same handle is still current and no session formed. Example: a
            // direct connect with 3 failures, so after 8 s the count becomes 4 and
            // failBackoffMs(2500) returns 30 s.
            connectTimeoutJob = scope.launch {
                delay(timeoutMs)
                synchronized(linkLock) {
                    if (running && gatt === g && session == null) {
                        closeGatt()
                        consecutiveConnectFails++
                        scheduleReconnect(failBackoffMs(2500))
                    }
                }
            }
        }
    }

    // ─── GATT 콜백 ──────────────────────────────────────────────────────

    private val gattCallback = object : BluetoothGattCallback() {
        @SuppressLint("MissingPermission")
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            synchronized(linkLock) {
            // A callback for a handle that is no longer current closes that handle and changes
            // nothing else.
            if (g !== gatt) { runCatching { g.close() }; return }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // The recovery log appears only after at least 4 failures, the same number as
                    // the full-slot threshold.
                    if (consecutiveConnectFails >= 4) carLog("차량 연결 회복 (실패 $consecutiveConnectFails" + "회 뒤)")
                    consecutiveConnectFails = 0
                    scanMisses = 0
                    // Stored so the scan deadline can later connect straight to this address.
                    runCatching { lastConnectedAddress = g.device?.address }
                    // When the MTU request cannot be sent, discovery starts now. Otherwise
                    // onMtuChanged starts it.
                    if (!g.requestMtu(512)) g.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Every disconnect counts as a failure, even one that ends a working session,
                    // so the next attempt switches strategy by parity.
                    consecutiveConnectFails++
                    handshakeJob?.cancel()
                    pollJob?.cancel()
                    closeGatt()
                    session = null
                    if (running) {
                        carLog("차량 연결 끊김 status=$status 연속실패=$consecutiveConnectFails")
                        _telemetry.value = _telemetry.value.copy(
                            status = TeslaLiveStatus.IDLE,
                            detail = if (status != BluetoothGatt.GATT_SUCCESS)
                                "BLE 재시도 중 (code=$status)" else "연결 끊김 · 재연결 대기",
                        )
                        scheduleReconnect(failBackoffMs(2500))
                    }
                }
            }
            }
        }

        @SuppressLint("MissingPermission")
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // Example: mtu 185 gives a payload of 182; mtu 23 gives 20; mtu 517 is limited to 509.
            // Discovery continues whether or not the MTU change succeeded.
            if (g !== gatt) return
            // att payload = mtu - 3. 실패 시엔 기존 값 유지.
            if (status == BluetoothGatt.GATT_SUCCESS) mtuPayloadSize = (mtu - 3).coerceIn(20, 509)
            g.discoverServices()
        }

        @SuppressLint("MissingPermission")
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            // Needs the vehicle service with both TX and RX characteristics. Without them the
            // handle is dropped and a retry is scheduled.
            if (g !== gatt) return
            val svc = g.getService(TeslaVehicleBleManager.TESLA_SERVICE_UUID)
            val tx = svc?.getCharacteristic(TeslaVehicleBleManager.TESLA_TX_UUID)
            val rx = svc?.getCharacteristic(TeslaVehicleBleManager.TESLA_RX_UUID)
            if (status != BluetoothGatt.GATT_SUCCESS || tx == null || rx == null) {
                // 서비스 해석 실패 → 닫고 5초 뒤 재시도
                synchronized(linkLock) { if (g === gatt) { closeGatt(); scheduleReconnect(5_000) } }
                return
            }
            txChar = tx
            rxChar = rx
            // Enables local delivery first. The vehicle sends nothing until the CCCD write below
            // completes.
            g.setCharacteristicNotification(rx, true)
            val cccd = rx.getDescriptor(TeslaVehicleBleManager.CCCD_UUID)
            if (cccd != null) {
                // RX가 indication을 지원하면 indication, 아니면 notification으로 구독
                val mode = if (rx.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0)
                    BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                // API 33 added a writeDescriptor overload that takes the value. Older versions set
                // the value on the descriptor object first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeDescriptor(cccd, mode)
                } else {
                    @Suppress("DEPRECATION")
                    cccd.value = mode
                    @Suppress("DEPRECATION")
                    g.writeDescriptor(cccd)
                }
            } else {
                // CCCD가 없으면 구독 완료를 기다리지 않고 바로 세션 요청
                requestSessionInfo()
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            if (g !== gatt) return
            // The handshake starts once the subscription write completes, whatever its status.
            if (descriptor.uuid == TeslaVehicleBleManager.CCCD_UUID) requestSessionInfo()
        }

        override fun onCharacteristicWrite(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            if (g !== gatt) return
            // Any completion, success or failure, frees the single write slot, so the next chunk
            // or frame goes out.
            synchronized(txLock) { txInFlight = false }
            drainTxQueue()
        }

        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            if (g !== gatt) return
            // Only the RX characteristic feeds reassembly.
            if (characteristic.uuid == TeslaVehicleBleManager.TESLA_RX_UUID) handleRxChunk(value)
        }

        @Deprecated("Deprecated in API 33")
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            if (g !== gatt) return
            // Older platforms deliver the value through the characteristic object, and a null
            // value is skipped.
            val v = characteristic.value ?: return
            if (characteristic.uuid == TeslaVehicleBleManager.TESLA_RX_UUID) handleRxChunk(v)
        }
    }

    // ─── 핸드셰이크 ──────────────────────────────────────────────────────

    private var handshakeAttempt = 0
    /**
     * Counts successful data replies since stop(). While it is 0, a fault counts toward turning
     * compression off.
     */
    private var rxSuccessCount = 0
    /**
     * Raw bytes received since the last handshake started, shown in the handshake status text.
     */
    private var rxTotalBytes = 0
    /** 응답 zlib 압축 요청 여부 — 거부가 반복되면 끈다 */
    @Volatile private var useZlibCompression = true
    /** 스캔에서 마지막으로 차를 본 시각 */
    private var lastCarSeenMs = 0L
    /** 기어 P 정지 상태가 시작된 시각 (0 = 주차 아님) */
    private var parkedSinceMs = 0L
    /** 마지막 정상 응답 수신 시각 — 폴링 루프의 무응답 감시용 */
    private var lastRxSuccessMs = 0L
    /**
     * Keeps the watchdog's forced reconnects at least 60 s apart.
     */
    private var lastWatchdogReconnectMs = 0L
    /**
     * Set after a command, or after a shift out of P with doors still open. The next poll tick
     * clears it and requests the closures category first.
     */
    @Volatile private var needUrgentClosuresPoll = false
    /**
     * Counts drive-state replies in a row that had no destination. It resets when a destination
     * arrives.
     */
    private var consecutiveNullRouteCount = 0
    /** 수신 청크 재조립 버퍼 */
    private val rxBuffer = ByteArrayOutputStream()
    /**
     * -1 means the 2-byte length has not been read yet. Otherwise it holds the frame's full size
     * including the prefix.
     */
    private var rxExpectedTotal = -1

    /**
     * Guards the queue, the chunk list, the in-flight flag and the start time, apart from
     * linkLock.
     */
    private val txLock = Any()
    /**
     * True from a write call until its completion callback. drainTxQueue sends nothing while it is
     * set.
     */
    private var txInFlight = false

    /** 마지막 청크 전송 시작 시각 — 쓰기 완료 콜백 분실 감지용 */
    private var lastTxStartMs = 0L

    /**
     * Empty frames are dropped. Others go to the back of the queue and a send is tried at once.
     */
    private fun enqueueFrame(frameBytes: ByteArray) {
        if (frameBytes.isEmpty()) return
        synchronized(txLock) { txQueue.addLast(frameBytes) }
        drainTxQueue()
    }

    @SuppressLint("MissingPermission")
    private fun drainTxQueue() {
        synchronized(txLock) {
            if (txInFlight) return
            val g = gatt ?: return
            val tx = txChar ?: return
            if (txCurrentChunks.isEmpty()) {
                val frame = txQueue.removeFirstOrNull() ?: return
                // Example: payload size 244 and a 600-byte frame give chunks of 244, 244 and 112,
                // sent one per write completion.
                val step = mtuPayloadSize.coerceAtLeast(20)
                var offset = 0
                while (offset < frame.size) {
                    val end = (offset + step).coerceAtMost(frame.size)
                    txCurrentChunks.addLast(frame.copyOfRange(offset, end))
                    offset = end
                }
            }
            // Reached with an empty chunk list only for a zero-length frame, which enqueueFrame
            // already blocks.
            val chunk = txCurrentChunks.firstOrNull() ?: return
            txInFlight = true
            lastTxStartMs = System.currentTimeMillis()
            // API 33 returns a status code. Older versions return a boolean after the value and
            // type are set on the characteristic. Exceptions count as failure.
            val writeOk = runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeCharacteristic(tx, chunk, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) ==
                        BluetoothGatt.GATT_SUCCESS
                } else {
                    @Suppress("DEPRECATION")
                    tx.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    @Suppress("DEPRECATION")
                    tx.value = chunk
                    @Suppress("DEPRECATION")
                    g.writeCharacteristic(tx) == true
                }
            }.getOrDefault(false)
            // The chunk is removed only after the write call was accepted. A rejected chunk stays
            // first in line for the next drain.
            if (writeOk) {
                txCurrentChunks.removeFirst()
            } else {
                // 즉시 실패: 전송창을 풀어 다음 drain에서 이 청크부터 다시 보낸다.
                txInFlight = false
            }
        }
    }

    /**
     * Used on every connect and close, so frames for an old session are never sent on a new link.
     */
    private fun resetTxState() {
        synchronized(txLock) {
            txQueue.clear()
            txCurrentChunks.clear()
            txInFlight = false
            lastTxStartMs = 0L
        }
    }

    /**
     * Drops queued whole frames but keeps the frame being chunked, so a half-sent frame is
     * finished.
     */
    private fun clearPendingTxFrames() {
        synchronized(txLock) { txQueue.clear() }
    }

    /** 2바이트 길이 프레이밍을 누적 버퍼로 재조립한다. */
    private fun handleRxChunk(chunk: ByteArray) {
        // rxTotalBytes counts the chunk before any checks, so rejected bytes still show in the
        // handshake text.
        if (chunk.isEmpty()) return
        rxTotalBytes += chunk.size
        // Input that would grow the buffer past 32 KiB throws away everything buffered and this
        // chunk.
        if (rxBuffer.size() + chunk.size > 32_768) {
            // 비정상: 버퍼 무한 성장 방지
            rxBuffer.reset()
            rxExpectedTotal = -1
            return
        }
        rxBuffer.write(chunk)
        while (true) {
            val all = rxBuffer.toByteArray()
            if (rxExpectedTotal < 0) {
                if (all.size < 2) return
                // Big-endian length. Example: 0x01 0x02 gives n = 258, so the frame ends at byte
                // 260. A 0 or anything above 16384 resets the buffer.
                val n = ((all[0].toInt() and 0xFF) shl 8) or (all[1].toInt() and 0xFF)
                if (n !in 1..16_384) {
                    // 길이 프레이밍 이상 — 버퍼 리셋 후 다음 입력 대기
                    rxBuffer.reset()
                    rxExpectedTotal = -1
                    return
                }
                rxExpectedTotal = 2 + n
            }
            if (all.size < rxExpectedTotal) return
            val payload = all.copyOfRange(2, rxExpectedTotal)
            rxBuffer.reset()
            // Bytes past this frame are kept as the start of the next one, and the loop goes round
            // again, so one chunk can finish several frames.
            if (all.size > rxExpectedTotal) {
                rxBuffer.write(all, rxExpectedTotal, all.size - rxExpectedTotal)
            }
            rxExpectedTotal = -1
            // Errors in one message are ignored so later frames are still handled.
            runCatching { handleRoutableMessage(payload) }
        }
    }

    private fun handleRoutableMessage(routablePayload: ByteArray) {
        // A session-info reply is accepted only if its request UUID matches a handshake still
        // pending, which ignores stray or old replies.
        val reqUuidHex = TeslaTelemetryProto.extractRequestUuidHex(routablePayload)
        val info = TeslaTelemetryProto.parseSessionInfoFromRoutable(routablePayload)

        if (info != null) {
            val matched = synchronized(pendingByUuid) {
                reqUuidHex != null && pendingHandshakeUuids.contains(reqUuidHex)
            }
            if (!matched) return
            handshakeJob?.cancel()
            // Status 1 stops the handshake without retrying and leaves the handle open.
            if (info.status == 1) {
                _telemetry.value = _telemetry.value.copy(
                    status = TeslaLiveStatus.KEY_NOT_REGISTERED,
                    detail = "차량에 키가 등록되지 않았습니다. 다시 페어링해 주세요.",
                )
                return
            }
            // The stored key pair and the vehicle's public key, epoch, counter and clock build the
            // session. Polling starts only if that succeeds; any exception becomes an ERROR
            // status.
            runCatching {
                val key = TeslaBleCrypto.getOrCreateKeyPair(context)
                session = TeslaSession.establish(
                    activeVin,
                    key,
                    info.publicKey,
                    info.epoch,
                    info.counter,
                    info.clockTimeSec,
                )
                _telemetry.value = _telemetry.value.copy(
                    status = TeslaLiveStatus.LIVE,
                    detail = "차량 세션 연결됨 · 데이터 요청 중",
                )
                startPollingLoop()
            }.onFailure {
                _telemetry.value = _telemetry.value.copy(
                    status = TeslaLiveStatus.ERROR,
                    detail = "세션 오류: ${it.message}",
                )
            }
            return
        }

        // Other messages need a session and are dropped without one.
        val s = session ?: return
        val specificReqId = synchronized(pendingByUuid) {
            reqUuidHex?.let { pendingByUuid.remove(it) }
        }
        if (specificReqId == null) return   // 대기 중인 요청에 없는 응답은 무시
        // Decryption gets only the request id that matches this reply's UUID. The `!!` holds
        // because a match was found for that UUID.
        val parsed = TeslaTelemetryProto.parseEncryptedVehicleDataResponse(
            routablePayload,
            s,
            mapOf(reqUuidHex!! to specificReqId),
            listOf(specificReqId),
        )
        val prev = _telemetry.value
        if (parsed.errorDetail != null) {
            // 첫 성공 전의 fault(25 제외) 또는 zlib inflate 실패가 2회 이어지면 압축을 끈다.
            val preSuccessCompressionReject =
                useZlibCompression && rxSuccessCount == 0 && parsed.faultCode > 0 && parsed.faultCode != 25L
            val malformedZlibReject =
                useZlibCompression && parsed.errorDetail.startsWith("zlib")
            // Example: compression on, no success yet, fault 7 twice in a row, so compression
            // turns off for the next requests. Fault 25 never counts here. Any error text starting
            // with "zlib" counts at any time.
            if (preSuccessCompressionReject || malformedZlibReject) {
                consecutiveZlibRejectFaults++
                if (consecutiveZlibRejectFaults >= 2) {
                    useZlibCompression = false
                    consecutiveZlibRejectFaults = 0
                }
            }
            // Errors keep the status LIVE and the earlier readings but do not update updatedAtMs,
            // so the watchdog can still see the data aging.
            _telemetry.value = prev.copy(
                status = TeslaLiveStatus.LIVE,
                detail = when {
                    parsed.faultCode == 25L ->
                        "BLE DriveState 초과(fault=25) — TeslaMate 폴백 대기"
                    else -> parsed.errorDetail
                },
                driveStateFault25Active = when {
                    parsed.faultCode == 25L -> true
                    else -> prev.driveStateFault25Active
                },
            )
            return
        }
        consecutiveZlibRejectFaults = 0  // 성공 응답이 오면 거부 카운터 리셋
        rxSuccessCount++
        lastRxSuccessMs = System.currentTimeMillis()
        // 부분 갱신: null은 '모름' → 이전 값 유지.
        val newSpeed = parsed.speedKmh ?: prev.speedKmh
        val newGear = parsed.gear ?: prev.gear
        val nBat = parsed.batteryPercent ?: prev.batteryPercent
        val nRange = parsed.rangeKm ?: prev.rangeKm
        // drive_state에 목적지가 3회 연속 없을 때만 안내 종료로 보고 경로 정보를 지운다.
        val nextRouteDest = when {
            // Replies without drive state leave the counter and route unchanged. Example:
            // destination, then three drive-state replies with none, so the route clears on the
            // third.
            !parsed.hasDriveState -> prev.routeDestination
            parsed.routeDestination != null -> { consecutiveNullRouteCount = 0; parsed.routeDestination }
            else -> { consecutiveNullRouteCount++; if (consecutiveNullRouteCount >= 3) null else prev.routeDestination }
        }
        // The other route fields follow the destination: new values when a destination came,
        // cleared once the counter reaches 3, otherwise kept.
        val nextRouteMin = when {
            !parsed.hasDriveState -> prev.routeMinutesToArrival
            parsed.routeDestination != null -> parsed.routeMinutesToArrival
            consecutiveNullRouteCount >= 3 -> null
            else -> prev.routeMinutesToArrival
        }
        val nextRouteKm = when {
            !parsed.hasDriveState -> prev.routeDistanceKm
            parsed.routeDestination != null -> parsed.routeDistanceKm
            consecutiveNullRouteCount >= 3 -> null
            else -> prev.routeDistanceKm
        }
        val nextRouteArrPct = when {
            !parsed.hasDriveState -> prev.routeArrivalBatteryPct
            parsed.routeDestination != null -> parsed.routeArrivalBatteryPct
            consecutiveNullRouteCount >= 3 -> null
            else -> prev.routeArrivalBatteryPct
        }
        val nextRouteLat = when {
            !parsed.hasDriveState -> prev.routeLat
            parsed.routeDestination != null -> parsed.routeLat
            consecutiveNullRouteCount >= 3 -> null
            else -> prev.routeLat
        }
        val nextRouteLon = when {
            !parsed.hasDriveState -> prev.routeLon
            parsed.routeDestination != null -> parsed.routeLon
            consecutiveNullRouteCount >= 3 -> null
            else -> prev.routeLon
        }
        // A missing earlier gear counts as P, so the first gear reported after connecting can also
        // trigger this.
        val justShiftedFromParkToDrive = (prev.gear == null || prev.gear == Gear.P) &&
            newGear != null && newGear != Gear.P
        // P → 주행 전환 시 문/트렁크 열림 상태가 남아 있으면 다음 폴링에서 closures를 바로 확인
        if (justShiftedFromParkToDrive && !parsed.hasClosuresState && prev.anyDoorOrTrunkOpen) {
            needUrgentClosuresPoll = true
        }
        // On a shift out of P without closures data, an open state left from parking is cleared
        // rather than carried into driving.
        val nextOpenClosures = when {
            parsed.hasClosuresState -> parsed.openClosuresLabel
            justShiftedFromParkToDrive -> null
            else -> prev.openClosuresLabel
        }
        val nextAnyOpen = when {
            parsed.hasClosuresState -> (parsed.anyDoorOrTrunkOpen == true)
            justShiftedFromParkToDrive -> false
            else -> prev.anyDoorOrTrunkOpen
        }
        val nextAnyWindowOpen = if (parsed.hasClosuresState) (parsed.anyWindowOpen == true) else prev.anyWindowOpen
        val nextTpmsWarning = if (parsed.hasTirePressure) (parsed.tpmsWarning == true) else prev.tpmsWarning
        val nextMediaTitle = if (parsed.hasMediaState) parsed.mediaTitle else prev.mediaTitle
        val nextMediaArtist = if (parsed.hasMediaState) parsed.mediaArtist else prev.mediaArtist
        val nPower = parsed.powerKw ?: prev.powerKw
        // Without an explicit flag, charging is inferred from charger power above 0.
        val nCharging = if (parsed.hasChargeState) {
            parsed.isCharging ?: ((parsed.chargerPowerKw ?: 0) > 0)
        } else prev.isCharging
        // Example: charging in P with powerKw -7 and no charger power gives 7. When not charging
        // or not in P it stays 0.
        val nCharger = if (parsed.hasChargeState) {
            var kw = parsed.chargerPowerKw ?: 0
            // 충전기 전력이 없으면 P 기어 충전 중 음수 팩 전력의 절대값으로 보완
            if (kw <= 0) kw = if (nCharging && newGear == Gear.P && nPower != null && nPower < 0) abs(nPower) else 0
            kw
        } else prev.chargerPowerKw
        // 충전 누적량/남은 시간은 충전 중일 때만 의미 — 충전 중이 아니면 null.
        val nChargeEnergy = if (parsed.hasChargeState) {
            if (nCharging) (parsed.chargeEnergyAddedKwh ?: prev.chargeEnergyAddedKwh) else null
        } else prev.chargeEnergyAddedKwh
        val nChargeEta = if (parsed.hasChargeState) {
            if (nCharging) parsed.chargeMinutesRemaining else null
        } else prev.chargeMinutesRemaining
        // The status text shows gear, battery, range and speed, adding charger power only when
        // charging above 0 and the destination only when present.
        val destHint = if (nextRouteDest != null) " · 🧭$nextRouteDest" else ""
        val chargeHint = if (nCharging && (nCharger ?: 0) > 0) " · ⚡${nCharger}kW" else ""
        // updatedAtMs is set on every successful reply and feeds the watchdog's 25 s check. The
        // fault-25 flag clears only when drive state arrives.
        _telemetry.value = prev.copy(
            status = TeslaLiveStatus.LIVE,
            detail = "수신 OK #$rxSuccessCount · ${newGear?.code ?: "-"} · ${nBat ?: "-"}% · ${nRange ?: "-"}km · ${newSpeed ?: 0}km/h$chargeHint$destHint",
            speedKmh = newSpeed,
            gear = newGear,
            batteryPercent = nBat,
            rangeKm = nRange,
            powerKw = nPower,
            odometerKm = parsed.odometerKm ?: prev.odometerKm,
            chargeLimitPct = parsed.chargeLimitPct ?: prev.chargeLimitPct,
            chargerPowerKw = nCharger,
            chargePortOpen = parsed.chargePortOpen ?: prev.chargePortOpen,
            isCharging = nCharging,
            chargeEnergyAddedKwh = nChargeEnergy,
            lastChargeEnergyAddedKwh = if (parsed.hasChargeState) (parsed.chargeEnergyAddedKwh ?: prev.lastChargeEnergyAddedKwh) else prev.lastChargeEnergyAddedKwh,
            chargeMinutesRemaining = nChargeEta,
            fastChargerPresent = if (parsed.hasChargeState) (parsed.fastChargerPresent ?: prev.fastChargerPresent) else prev.fastChargerPresent,
            isSupercharger = if (parsed.hasChargeState) (parsed.isSupercharger ?: prev.isSupercharger) else prev.isSupercharger,
            routeDestination = nextRouteDest,
            routeMinutesToArrival = nextRouteMin,
            routeDistanceKm = nextRouteKm,
            routeArrivalBatteryPct = nextRouteArrPct,
            routeLat = nextRouteLat,
            routeLon = nextRouteLon,
            driveStateFault25Active = if (parsed.hasDriveState) false else prev.driveStateFault25Active,
            vehicleLat = parsed.vehicleLat ?: prev.vehicleLat,
            vehicleLon = parsed.vehicleLon ?: prev.vehicleLon,
            vehicleHeadingDeg = parsed.vehicleHeadingDeg ?: prev.vehicleHeadingDeg,
            insideTempC = parsed.insideTempC ?: prev.insideTempC,
            outsideTempC = parsed.outsideTempC ?: prev.outsideTempC,
            climateOn = parsed.climateOn ?: prev.climateOn,
            dogModeActive = parsed.dogModeActive ?: prev.dogModeActive,
            tpmsFlBar = parsed.tpmsFlBar ?: prev.tpmsFlBar,
            tpmsFrBar = parsed.tpmsFrBar ?: prev.tpmsFrBar,
            tpmsRlBar = parsed.tpmsRlBar ?: prev.tpmsRlBar,
            tpmsRrBar = parsed.tpmsRrBar ?: prev.tpmsRrBar,
            tpmsWarning = nextTpmsWarning,
            openClosuresLabel = nextOpenClosures,
            anyDoorOrTrunkOpen = nextAnyOpen,
            anyWindowOpen = nextAnyWindowOpen,
            vehicleLocked = parsed.vehicleLocked ?: prev.vehicleLocked,
            isUserPresent = parsed.isUserPresent ?: prev.isUserPresent,
            centerDisplayOn = parsed.centerDisplayOn ?: prev.centerDisplayOn,
            mediaTitle = nextMediaTitle,
            mediaArtist = nextMediaArtist,
            updatedAtMs = System.currentTimeMillis(),
        )
    }

    /**
     * Binds the loop to the handle current at call time, so a reconnect ends the old loop through
     * the identity check.
     */
    private fun requestSessionInfo() {
        // 핸드셰이크 재시도 루프는 하나만 돌린다.
        handshakeJob?.cancel()
        handshakeAttempt = 0
        rxTotalBytes = 0
        val handshakeGatt = gatt
        handshakeJob = scope.launch {
            // 구독 직후 잠시 쉬고, 응답이 없으면 2.5초 간격으로 최대 4회 요청한다.
            delay(250)
            // Timeline: attempts at about 0.25, 2.75, 5.25 and 7.75 s. At about 10.25 s without a
            // session the link is closed and a retry is scheduled.
            while (isActive && running && session == null && gatt != null && gatt === handshakeGatt) {
                handshakeAttempt++
                _telemetry.value = _telemetry.value.copy(
                    status = TeslaLiveStatus.HANDSHAKING,
                    detail = "세션 키 교환 중 (#$handshakeAttempt, RX ${rxTotalBytes}B)",
                )
                runCatching {
                    val pair = TeslaBleCrypto.getOrCreateKeyPair(context)
                    // Each attempt sends the 65-byte uncompressed public key with a new UUID.
                    // Keeping up to 10 UUIDs lets a late reply to an earlier attempt still
                    // complete the handshake.
                    val pub65 = TeslaBleCrypto.uncompressedPublicKey65(pair.public as ECPublicKey)
                    val (frame, uuid) = TeslaTelemetryProto.buildSessionInfoRequestFrame(pub65)
                    synchronized(pendingByUuid) {
                        pendingHandshakeUuids += uuid
                        if (pendingHandshakeUuids.size > 10) {
                            pendingHandshakeUuids.remove(pendingHandshakeUuids.first())
                        }
                    }
                    // Only the newest request is queued, so retries do not stack behind each
                    // other.
                    clearPendingTxFrames()
                    enqueueFrame(frame)
                }.onFailure {
                    _telemetry.value = _telemetry.value.copy(
                        status = TeslaLiveStatus.ERROR,
                        detail = "키 로드 실패",
                    )
                    return@launch
                }
                delay(2_500)
                if (handshakeAttempt >= 4 && session == null) {
                    // 4회 무응답: GATT를 끊고 재연결을 예약한다.
                    synchronized(linkLock) {
                        if (gatt === handshakeGatt) {
                            closeGatt()
                            _telemetry.value = _telemetry.value.copy(
                                status = TeslaLiveStatus.IDLE,
                                detail = "세션 무응답 · 재연결 대기",
                            )
                            scheduleReconnect(2_500)
                        }
                    }
                    return@launch
                }
            }
        }
    }

    private fun startPollingLoop() {
        pollJob?.cancel()
        // Starting the clock now gives the first reply 8 s before the silence check closes the
        // link.
        lastRxSuccessMs = System.currentTimeMillis()
        val loopGatt = gatt
        pollJob = scope.launch {
            var tick = 0
            while (isActive && running && session != null && gatt != null && gatt === loopGatt) {
                // 8초 넘게 정상 응답이 없으면 끊고 재연결
                if (System.currentTimeMillis() - lastRxSuccessMs > 8_000) {
                    // Uses a blank telemetry value, so all readings are dropped, unlike the
                    // write-stall path below, which keeps them.
                    synchronized(linkLock) {
                        if (gatt === loopGatt) {
                            closeGatt()
                            session = null
                            _telemetry.value = TeslaLiveTelemetry(
                                status = TeslaLiveStatus.IDLE,
                                detail = "차량 신호 멀어짐 · 안내 대기",
                            )
                            scheduleReconnect(3_000)
                        }
                    }
                    return@launch
                }
                // 쓰기 완료 콜백이 오지 않은 채 지난 시간
                val staleMs = synchronized(txLock) {
                    // Time since the last chunk write started with no completion yet. It is 0 when
                    // nothing is in flight.
                    if (txInFlight && lastTxStartMs > 0)
                        System.currentTimeMillis() - lastTxStartMs else 0L
                }
                // A write with no completion for more than 2.5 s ends the link and schedules a
                // retry in 1.5 s.
                if (staleMs > 2_500) {
                    synchronized(linkLock) {
                        if (gatt === loopGatt) {
                            closeGatt()
                            session = null
                            _telemetry.value = _telemetry.value.copy(
                                status = TeslaLiveStatus.IDLE,
                                detail = "BLE 전송 응답 없음 · 재연결 대기",
                            )
                            scheduleReconnect(1_500)
                        }
                    }
                    return@launch
                }
                val s = session ?: return@launch
                // Rotation table for side categories. Some numbers appear twice, so those come up
                // more often.
                val auxCategories = intArrayOf(2, 8, 7, 14, 3, 7, 8, 15)
                val snap = _telemetry.value
                val needInitialBattery = snap.batteryPercent == null
                val urgentClosures = needUrgentClosuresPoll || snap.anyDoorOrTrunkOpen
                // 주차(기어 미보고 포함) + 정지 상태에서 충전 중이거나 충전 포트가 열려 있음
                val isParkedChargingMode = (snap.gear == null || snap.gear == Gear.P) &&
                    (snap.speedKmh ?: 0) == 0 &&
                    (snap.isCharging || (snap.chargerPowerKw ?: 0) > 0 || snap.chargePortOpen == true)
                // Example when not parked and nothing is urgent: ticks 0, 2, 4 and 6 send 2, 8, 7
                // and 14, and odd ticks send 4. From tick 8 on, every fourth tick sends
                // auxCategories[tick/4 % 8] (tick 8 sends 7). When parked and charging, tick 6
                // sends auxCategories[0], tick 14 sends auxCategories[1], other even ticks send 2,
                // and odd ticks send 4.
                val category = if (needUrgentClosuresPoll) {
                    needUrgentClosuresPoll = false
                    8
                } else when {
                    urgentClosures && tick % 2 == 0 -> 8
                    needInitialBattery && tick % 2 == 0 -> 2
                    isParkedChargingMode && tick % 8 == 6 -> auxCategories[tick / 8 % auxCategories.size]
                    isParkedChargingMode && tick % 2 == 0 -> 2
                    isParkedChargingMode -> 4
                    tick < auxCategories.size && tick % 2 == 0 -> auxCategories[tick / 2 % auxCategories.size]
                    tick % 4 == 0 -> auxCategories[tick / 4 % auxCategories.size]
                    else -> 4
                }
                tick++
                runCatching {
                    val req = TeslaTelemetryProto.buildEncryptedGetVehicleDataFrame(
                        s,
                        category,
                        useZlibCompression,
                    )
                    // The request id is recorded before sending so a reply that arrives quickly
                    // can still be matched.
                    synchronized(pendingByUuid) {
                        pendingByUuid[req.uuidHex] = req.requestId
                        if (pendingByUuid.size > 16) pendingByUuid.remove(pendingByUuid.keys.first())
                        recentRequestIds.addLast(req.requestId)
                        while (recentRequestIds.size > 10) recentRequestIds.removeFirst()
                    }
                    val backlog = synchronized(txLock) { txQueue.size }
                    // When a write has hung for more than 900 ms or 4 frames are waiting, this
                    // tick only retries the queue and sends no new request.
                    if (staleMs > 900 || backlog >= 4) {
                        // 전송이 밀려 있으면 새 요청을 쌓지 않고 큐만 다시 돌린다
                        drainTxQueue()
                    } else {
                        enqueueFrame(req.frame)
                    }
                }
                // 400 ms between ticks gives about 2.5 requests per second when replies keep up.
                delay(400)
            }
        }
    }

    // ─── 원격 명령 ──────────────────────────────────────────────────────

    /**
     * 현재 세션으로 암호화한 차량 명령을 BLE로 전송하고, 다음 폴링에서 문/트렁크 상태를 바로 확인한다.
     * 반환 메시지는 UI 표시용.
     */
    @SuppressLint("MissingPermission")
    fun sendBleCommand(command: TeslaTelemetryProto.TeslaBleCommand): Result<String> {
        // The result gives the UI a text message on success and a failure when no session or
        // handle exists.
        val s = session
        if (s == null || gatt == null) {
            return Result.failure(
                IllegalStateException("차량 BLE가 연결되어 있지 않습니다. 차 근처에서 연결 후 시도해 주세요."),
            )
        }
        return runCatching {
            val frame = TeslaTelemetryProto.buildEncryptedVehicleActionFrame(s, command)
            enqueueFrame(frame.frame)
            // Makes the next poll tick ask for the closures category, so door and trunk changes
            // from the command show up quickly.
            needUrgentClosuresPoll = true
            command.label + " 명령을 BLE(무료)로 전송했습니다."
        }
    }

    private val scanCallback = object : ScanCallback() {
        @SuppressLint("MissingPermission")
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Prefers the advertised name and falls back to the cached device name. A failed
            // lookup counts as empty and never matches.
            val name = result.scanRecord?.deviceName
                ?: runCatching { result.device.name }.getOrNull().orEmpty()
            if (!name.equals(expectedCenterName, ignoreCase = true)) return
            synchronized(linkLock) {
                if (!running || gatt != null) return
                stopScan()
                val now = System.currentTimeMillis()
                // 3분 안에 다시 보인 차 = 아직 주차 중으로 본다
                val recentlySeenCar = now - lastCarSeenMs < 3 * 60_000L
                // lastCarSeenMs is updated on every sighting, so repeated sightings within 3
                // minutes of each other keep a parked link waiting.
                lastCarSeenMs = now
                // Example: parked idle, and the car was last seen 5 minutes ago, so parked mode
                // ends and a reconnect runs after 15 s. If it was seen 1 minute ago, the next
                // check runs in 60 s.
                if (parkedIdle) {
                    // 주차 대기 중: 최근 본 차면 1분 뒤 다시 확인, 오랜만이면 폰키에 15초 양보 후 연결.
                    if (recentlySeenCar) scheduleReconnect(60_000L)
                    else {
                        carLog("차에 다시 다가옴 · 폰키 양보 15초 후 연결")
                        parkedIdle = false
                        _telemetry.value = _telemetry.value.copy(
                            status = TeslaLiveStatus.IDLE,
                            detail = "폰키 먼저 연결 중 · 잠시 후 연결",
                        )
                        scheduleReconnect(15_000L)
                    }
                    return
                }
                // The same parity rule as connectOrScan picks direct connect or autoConnect.
                connectDevice(result.device, autoConnect = (consecutiveConnectFails % 2 == 1))
            }
        }

        override fun onScanFailed(errorCode: Int) {
            // A scan that fails to start is retried after 8 s, but only while running with no
            // handle.
            synchronized(linkLock) { if (running && gatt == null) scheduleReconnect(8_000) }
        }
    }
}
