/*
 * Runs the cluster-display side of a BLE link to a main phone. startBleScanForMainPhone checks
 * permissions, Bluetooth, location and a scan-start budget, then starts a callback scan. Each
 * result goes through handleScannedMainPhone, which filters by advertisement, rejection window,
 * family-add mode and trusted IDs. A passing result stops the scan, drops any current GATT and
 * opens a new LE GATT connection to the device chosen by pickConnectTarget. The volatile fields
 * hold shared link state that stopClusterClient resets together, alongside a low-power
 * PendingIntent scan for background wake-ups.
 */
package kr.velvabex.cluster.ble

import android.app.PendingIntent
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.os.PowerManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.core.settings.SettingsRepository
import kr.velvabex.cluster.service.BleWakeScanReceiver

class DualPhoneClusterLink(
    internal val context: Context,
    repo: SettingsRepository,
) {
    companion object {
        /**
         * Kept below Android's throttle on scan starts within 30 seconds, so this code defers a
         * start itself instead of letting the platform silently refuse it.
         */
        private const val MAX_SCAN_STARTS_PER_30S = 4
        /**
         * Minimum gap between connection attempts while a GATT object exists; see the first check
         * in handleScannedMainPhone.
         */
        private const val MIN_CONNECT_ATTEMPT_INTERVAL_MS = 8_000L
        private const val LAST_LINKED_ADDR_KEY = "last_linked_main_addr"
        private const val DEFAULT_GATT_MTU = 512
        private const val MANUFACTURER_ID = 17485

        internal const val OS_BLE_WAKE_SCAN_ACTION = "kr.velvabex.cluster.action.OS_BLE_WAKE_SCAN"
        private const val OS_BLE_WAKE_SCAN_REQUEST_CODE = 7798
    }

    internal val settingsRepo = repo

    private val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

    internal val _linkStatusText: MutableStateFlow<String>
    // 가족폰 추가 중 자동 연결에서 건너뛸 피어
    @Volatile private var temporarilySkipPeerId: String = ""
    /**
     * Non-null while a pairing request awaits an answer; in that state new scan results never
     * replace an existing GATT.
     */
    internal val _pendingPairingRequest = MutableStateFlow<PendingPeerPairing?>(null)
    /**
     * Returns to DEFAULT_GATT_MTU in stopClusterClient.
     */
    @Volatile internal var clientNegotiatedMtu: Int = DEFAULT_GATT_MTU
    @Volatile internal var activeRole: PhoneRole? = null
    /**
     * Peer ID decoded from the advertisement of the latest connection attempt; it may be blank,
     * and it is handed to shouldSwitchToDriverPhone as the current peer.
     */
    @Volatile private var connectingAdvPeerId: String? = null
    /**
     * Maps a peer ID to the epoch millisecond before which its advertisements are ignored.
     */
    private val rejectedPeerUntilMs = ConcurrentHashMap<String, Long>()
    @Volatile private var scanner: BluetoothLeScanner? = null
    @Volatile private var isBleScanning = false
    @Volatile private var lastScanRestartMs = 0L
    @Volatile internal var connectFlowStartMs = 0L
    /**
     * Epoch times of recent scan starts, oldest first; guarded by synchronized because scans can
     * be started from the retry handler as well as from callers.
     */
    private val scanStartTimes = ArrayDeque<Long>()
    /**
     * Ensures only one deferred retry is posted at a time, however many starts are refused.
     */
    @Volatile private var scanRetryScheduled = false
    @Volatile private var clientMonitorJob: Job? = null
    @Volatile internal var clientGatt: BluetoothGatt? = null
    @Volatile internal var clusterHandshakeCompleted = false
    @Volatile internal var lastTelemetryRxMs = 0L
    @Volatile internal var handshakeOpInFlightMs = 0L
    @Volatile internal var cccdSubscribeInFlightMs = 0L
    @Volatile internal var telemetryReadInFlightMs = 0L
    @Volatile internal var lastConnectAttemptMs = 0L
    @Volatile internal var lastMainDevice: BluetoothDevice? = null
    @Volatile internal var lastRxMs = 0L
    @Volatile private var connectedPeerDriverPriority = false
    /**
     * While the current time is before this value, the trusted-ID filter is bypassed and
     * temporarilySkipPeerId is honoured.
     */
    @Volatile private var allowAddFamilyPeerUntilMs = 0L
    private val clientGattCallback: BluetoothGattCallback

    /**
     * Tears down the whole client side: monitor job, callback scan, PendingIntent wake scan and
     * GATT, then clears the handshake state and the in-flight timestamps so the next connection
     * starts fresh.
     */
    private fun stopClusterClient() {
        clientMonitorJob?.cancel()
        clientMonitorJob = null
        runCatching { scanner?.stopScan(scanCallback) }
        isBleScanning = false
        scanner = null
        unregisterOsBleWakeScan()
        runCatching { clientGatt?.close() }
        clientGatt = null
        clusterHandshakeCompleted = false
        lastTelemetryRxMs = 0L
        handshakeOpInFlightMs = 0L
        cccdSubscribeInFlightMs = 0L
        telemetryReadInFlightMs = 0L
        clientNegotiatedMtu = DEFAULT_GATT_MTU
    }

    /**
     * The same request code and intent action are used every time, so the PendingIntent built for
     * stopScan matches the one that startScan registered.
     */
    private fun buildOsWakeScanPendingIntent(): PendingIntent {
        val intent =
            Intent(context, BleWakeScanReceiver::class.java).apply {
                action = OS_BLE_WAKE_SCAN_ACTION
            }
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later a mutability flag is required; the intent is mutable so
                // the system can attach scan results to it.
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        return PendingIntent.getBroadcast(
            context,
            OS_BLE_WAKE_SCAN_REQUEST_CODE,
            intent,
            flags,
        )
    }

    /**
     * Registers a low-power scan filtered on the service UUID that delivers results to
     * BleWakeScanReceiver, not to scanCallback. If Bluetooth is off or the scanner is missing, it
     * returns without doing anything.
     */
    private fun registerOsBleWakeScan() {
        val adapter = getBtAdapter() ?: return
        if (!adapter.isEnabled) return
        val sc = adapter.bluetoothLeScanner ?: return
        runCatching {
            val filter =
                ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()
            val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build()
            sc.startScan(listOf(filter), settings, buildOsWakeScanPendingIntent())
        }
    }

    private fun unregisterOsBleWakeScan() {
        val sc = getBtAdapter()?.bluetoothLeScanner ?: return
        runCatching { sc.stopScan(buildOsWakeScanPendingIntent()) }
    }

    /**
     * Without force, a call is ignored while a scan is running or within 6 seconds of the last
     * restart. With force, both checks are skipped and a running scan is restarted. Each failed
     * precondition is reported in _linkStatusText.
     */
    internal fun startBleScanForMainPhone(force: Boolean = false) {
        if (!hasBlePermissions()) {
            _linkStatusText.value = "블루투스 · 위치 권한을 먼저 허용해 주세요"
            isBleScanning = false
            return
        }
        val adapter = getBtAdapter()
        if (adapter == null || !adapter.isEnabled) {
            _linkStatusText.value = "블루투스가 꺼져 있습니다. 블루투스를 켜주세요"
            isBleScanning = false
            return
        }
        // Before Android 12, BLE scans return no results unless location services are on, so the
        // check runs only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            val locOn =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    lm?.isLocationEnabled == true
                } else {
                    lm?.isProviderEnabled(LocationManager.GPS_PROVIDER) == true ||
                        lm?.isProviderEnabled(LocationManager.NETWORK_PROVIDER) == true
                }
            if (!locOn) {
                _linkStatusText.value = "계기판폰의 위치(GPS) 스위치를 켜주세요 (BLE 검색 필수)"
                isBleScanning = false
                return
            }
        }
        if (isBleScanning && !force) return
        val sc = adapter.bluetoothLeScanner
        if (sc == null) {
            _linkStatusText.value = "블루투스 연결을 초기화할 수 없습니다"
            return
        }
        val now = System.currentTimeMillis()
        // lastScanRestartMs is updated before the budget check, so a deferred start still counts
        // toward this 6-second debounce.
        if (!force && now - lastScanRestartMs < 6_000L) return
        lastScanRestartMs = now
        if (isBleScanning) {
            runCatching { sc.stopScan(scanCallback) }
            isBleScanning = false
        }

        // 30초 안의 스캔 시작 횟수가 한도에 닿으면 시작을 미루고 재시도를 예약한다
        synchronized(scanStartTimes) {
            // Drops starts older than 30 seconds. Example: with starts at 0, 5000, 11000 and 20000
            // ms and now at 25000, none is dropped, four are counted, and the start is deferred by
            // 30000 − 25000 + 300 = 5300 ms.
            while (scanStartTimes.isNotEmpty() && now - scanStartTimes.first() > 30_000L) {
                scanStartTimes.removeFirst()
            }
            if (scanStartTimes.size >= MAX_SCAN_STARTS_PER_30S) {
                val waitMs = 30_000L - (now - scanStartTimes.first()) + 300L
                if (!scanRetryScheduled) {
                    scanRetryScheduled = true
                    // The retry runs on the main looper and only while this phone is still the
                    // cluster display with no GATT. force lets it get past the debounce.
                    Handler(Looper.getMainLooper()).postDelayed({
                        scanRetryScheduled = false
                        if (activeRole == PhoneRole.CLUSTER_DISPLAY && clientGatt == null) {
                            startBleScanForMainPhone(force = true)
                        }
                    }, waitMs)
                }
                logStep("scan start deferred ${waitMs}ms (Android scan limit)")
                return
            }
            scanStartTimes.addLast(now)
        }

        runCatching {
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
            val deviceInteractive = pm?.isInteractive ?: true
            // An unfiltered scan is used while the screen is interactive. When it is not, a
            // service-UUID filter is applied, because Android withholds results of unfiltered
            // scans while the screen is off.
            val scanFilters: List<ScanFilter>? =
                if (deviceInteractive) {
                    null
                } else {
                    listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build())
                }
            val settings =
                ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                    .setReportDelay(0L)
                    .build()
            sc.startScan(scanFilters, settings, scanCallback)
            scanner = sc
            isBleScanning = true
            val pairedName =
                settingsRepo.settings.value.pairedPeerName
                    .takeIf { it.isNotBlank() }
            _linkStatusText.value =
                if (pairedName != null) "등록된 메인폰($pairedName) 자동 연결 대기 중..."
                else "주변 내편 메인폰 탐색 중..."
        }.onFailure { err ->
            isBleScanning = false
            _linkStatusText.value = "주변 기기 검색 실패 (${err.javaClass.simpleName})"
        }
    }

    private val scanCallback =
        object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                val r = result ?: return
                handleScannedMainPhone(r)
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                results?.forEach(::handleScannedMainPhone)
            }

            // Clears isBleScanning so that the next call without force is not blocked by the
            // "already scanning" check.
            override fun onScanFailed(errorCode: Int) {
                isBleScanning = false
                _linkStatusText.value = "주변 기기 검색 실패 (scan $errorCode)"
            }
        }

    /**
     * Decides whether an advertisement should replace the current link. Any rejection returns
     * silently and leaves the scan running.
     */
    private fun handleScannedMainPhone(result: ScanResult) {
        val device = result.device ?: return
        val now = System.currentTimeMillis()
        // Example: if a GATT exists and the last attempt was 3000 ms ago, fewer than 8000 ms have
        // passed, so the result is ignored.
        if (clientGatt != null &&
            (_pendingPairingRequest.value != null || now - lastConnectAttemptMs < MIN_CONNECT_ATTEMPT_INTERVAL_MS)
        ) {
            return
        }
        val scanRecord = result.scanRecord
        val hasServiceAdvertisement =
            scanRecord?.serviceUuids?.any { it.uuid == SERVICE_UUID } == true
        val advBytes = scanRecord?.getManufacturerSpecificData(MANUFACTURER_ID)
        // The device must advertise the service UUID or carry manufacturer data under
        // MANUFACTURER_ID; the peer ID can only be decoded from the latter.
        if (!hasServiceAdvertisement && advBytes == null) return
        val advPeerId = DualPhoneBleCodec.decodeDeviceIdAdvBytes(advBytes)
        // 광고 데이터의 마지막 바이트가 1이면 운전자 우선 피어
        val advDriverPriority = (advBytes?.size ?: 0) >= 9 && advBytes!!.last() == 1
        if (advPeerId.isNotBlank()) {
            val ignoreUntil = rejectedPeerUntilMs[advPeerId] ?: 0L
            if (now < ignoreUntil) return
        }
        val currentSettings = settingsRepo.settings.value
        val trustedPeerIds = currentSettings.allTrustedPeerIds()
        val familyExpectHandshake = now < allowAddFamilyPeerUntilMs
        if (familyExpectHandshake &&
            temporarilySkipPeerId.isNotBlank() &&
            advPeerId.equals(temporarilySkipPeerId, ignoreCase = true)
        ) {
            return
        }
        // 가족폰 추가 중이 아니면 신뢰된 피어에게만 연결한다
        if (!familyExpectHandshake && trustedPeerIds.isNotEmpty() && advPeerId.isNotBlank()) {
            val normalizedPeerId = advPeerId.uppercase()
            if (normalizedPeerId !in trustedPeerIds) return
        }
        // If nothing has been received for 5 seconds, the current link counts as stale, and any
        // device that passes the filters replaces it.
        val linkStale = now - lastRxMs >= 5_000L
        if (clientGatt != null &&
            !linkStale &&
            !shouldSwitchToDriverPhone(
                connectingAdvPeerId,
                connectedPeerDriverPriority,
                advPeerId,
                advDriverPriority,
                trustedPeerIds,
            )
        ) {
            return
        }
        // The scan is stopped and the old GATT is disconnected and closed before the new attempt,
        // so only one client connection is ever held.
        runCatching { scanner?.stopScan(scanCallback) }
        isBleScanning = false
        runCatching { clientGatt?.disconnect() }
        runCatching { clientGatt?.close() }
        connectingAdvPeerId = advPeerId
        connectedPeerDriverPriority = advDriverPriority
        clusterHandshakeCompleted = false
        lastConnectAttemptMs = now
        _linkStatusText.value = "주변 내편 메인폰 발견 · 연결 확인 중..."
        connectFlowStartMs = now
        val target = pickConnectTarget(device)
        lastMainDevice = target
        logStep("main phone found ($advPeerId)")
        clientGatt = connectGattLe(target)
    }

    /**
     * If the stored last-linked address differs from the scanned device, an already-connected GATT
     * device with that address is preferred. Any exception or a missing match returns the scanned
     * device.
     */
    internal fun pickConnectTarget(found: BluetoothDevice): BluetoothDevice {
        val prefs = getLinkPrefs()
        val lastAddr = prefs.getString(LAST_LINKED_ADDR_KEY, null) ?: return found
        return if (lastAddr.equals(found.address, ignoreCase = true)) {
            found
        } else {
            runCatching {
                btManager?.getConnectedDevices(BluetoothProfile.GATT)
                    ?.firstOrNull { it.address.equals(lastAddr, ignoreCase = true) }
            }.getOrNull()
                ?.also { logStep("reuse open link ${it.address}") }
                ?: found
        }
    }

    /**
     * autoConnect is false, so this is a direct connection attempt. TRANSPORT_LE keeps dual-mode
     * devices from connecting over classic transport.
     */
    internal fun connectGattLe(device: BluetoothDevice): BluetoothGatt? {
        return device.connectGatt(context, false, clientGattCallback, BluetoothDevice.TRANSPORT_LE)
    }
}
