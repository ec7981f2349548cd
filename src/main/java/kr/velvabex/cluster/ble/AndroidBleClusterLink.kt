/*
 * Connects the phone to a cluster as a BLE GATT client and sends it snapshot and OTA payloads.
 * start() begins a scan filtered by the protocol's service UUID and connects to the first result.
 * The connection first tries a larger MTU, then discovers services and optionally enables event
 * notifications before the link reaches CONNECTED. Losing the link or failing to find the cluster
 * schedules a new scan while the link is running, and stop() tears everything down. The shared
 * gatt field is the single owner of the current connection, and callbacks compare against it to
 * ignore stale connection objects.
 */
package kr.velvabex.cluster.ble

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
import android.os.ParcelUuid

import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import kr.velvabex.cluster.core.model.BleLinkState

/**
 * Android 구현. 클러스터에 직접 GATT 클라이언트로 연결한다.
 * 폰이 수집한 스냅샷을 Snapshot Characteristic에 직접 전송.
 * 재연결 자동, 시작된 경우에만 동작, 권한 미부여 시 크래시 안 함.
 */
@SuppressLint("MissingPermission")  // 권한은 hasPermissions()로 선확인 or SecurityException 포착.
class AndroidBleClusterLink(
    private val context: Context,
    private val scope: CoroutineScope,
) : BleClusterLink {

    /**
     * Null when the system has no BluetoothManager; beginScan treats that the same as Bluetooth
     * being off.
     */
    private val adapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    /**
     * Starts at DISABLED and returns there after stop() or after a disconnect that happens while
     * not running.
     */
    private val _state = MutableStateFlow(BleLinkState.DISABLED)
    override val state: StateFlow<BleLinkState> = _state.asStateFlow()
    private val _deviceName = MutableStateFlow<String?>(null)
    override val connectedDeviceName: StateFlow<String?> = _deviceName.asStateFlow()

    /**
     * tryEmit in handleEventMessage never suspends; once a slow collector has 32 unread messages,
     * further messages are dropped for it.
     */
    private val _events = MutableSharedFlow<String>(extraBufferCapacity = 32)
    override val events: SharedFlow<String> = _events.asSharedFlow()
    private val _supportsOta = MutableStateFlow(false)
    override val supportsOta: StateFlow<Boolean> = _supportsOta.asStateFlow()
    private val _fwVersionCode = MutableStateFlow<Int?>(null)
    override val firmwareVersionCode: StateFlow<Int?> = _fwVersionCode.asStateFlow()
    private val _fwVersionName = MutableStateFlow<String?>(null)
    override val firmwareVersionName: StateFlow<String?> = _fwVersionName.asStateFlow()

    /**
     * Non-null from the moment connect() starts an attempt until disconnect or stop, so it guards
     * against starting a second scan or connection.
     */
    private var gatt: BluetoothGatt? = null
    private var snapshotChar: BluetoothGattCharacteristic? = null
    private var otaChar: BluetoothGattCharacteristic? = null
    /**
     * Written from GATT callbacks and read by callers building payloads, hence volatile; it is set
     * from the negotiated MTU and reset on disconnect.
     */
    @Volatile override var maxPayload = 20          // ATT_MTU - 3
        private set
    /**
     * Gates beginScan and scheduleReconnect, so the scan and reconnect loop only runs between
     * start() and stop().
     */
    private var running = false
    /**
     * Set by callers; while true, send() refuses snapshot writes so OTA writes have the link to
     * themselves. Disconnect and stop clear it.
     */
    @Volatile override var isOtaInProgress = false
    private var reconnectJob: Job? = null
    private var scanTimeoutJob: Job? = null

    override fun hasPermissions(): Boolean =
        requiredBlePermissions().all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Does nothing beyond setting running when a connection exists or a scan is already active, so
     * repeated calls do not stack scans.
     */
    override fun start() {
        running = true
        if (gatt == null && _state.value != BleLinkState.SCANNING) beginScan()
    }

    /**
     * Clearing running first makes any reconnect or timeout job that is already past its delay
     * return without scanning.
     */
    override fun stop() {
        running = false
        reconnectJob?.cancel()
        scanTimeoutJob?.cancel()
        stopScanSafely()
        runCatching { gatt?.disconnect(); gatt?.close() }
        // Nulling gatt makes a late disconnect callback for the closed object fail the identity
        // check and change nothing.
        gatt = null
        snapshotChar = null
        otaChar = null
        isOtaInProgress = false
        _supportsOta.value = false
        _fwVersionCode.value = null
        _fwVersionName.value = null
        _deviceName.value = null
        maxPayload = 20
        _state.value = BleLinkState.DISABLED
    }

    /**
     * Returns false instead of throwing when the link cannot take a write. Snapshots are always
     * written without response.
     */
    override fun send(payload: ByteArray): Boolean {
        if (isOtaInProgress) return false
        val g = gatt ?: return false
        val ch = snapshotChar ?: return false
        if (_state.value != BleLinkState.CONNECTED || !hasPermissions()) return false
        return writeCharInternal(g, ch, payload, false)
    }

    /**
     * Unlike send(), this ignores isOtaInProgress, and the caller chooses whether the write is
     * acknowledged.
     */
    override fun sendOta(payload: ByteArray, withResponse: Boolean): Boolean {
        val g = gatt ?: return false
        val ch = otaChar ?: return false
        if (_state.value != BleLinkState.CONNECTED || !hasPermissions()) return false
        return writeCharInternal(g, ch, payload, withResponse)
    }

    override fun requestHighPriority(high: Boolean): Boolean {
        val g = gatt ?: return false
        if (!hasPermissions()) return false
        val prio = if (high) BluetoothGatt.CONNECTION_PRIORITY_HIGH
            else BluetoothGatt.CONNECTION_PRIORITY_BALANCED
        // A SecurityException or any other throw from the request becomes false.
        return runCatching { g.requestConnectionPriority(prio) }.getOrDefault(false)
    }

    private fun writeCharInternal(
        g: BluetoothGatt,
        ch: BluetoothGattCharacteristic,
        payload: ByteArray,
        withResponse: Boolean,
    ): Boolean {
        // WRITE_TYPE_DEFAULT asks the peer to acknowledge the write; NO_RESPONSE does not.
        val writeType = if (withResponse) BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        else BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        return try {
            // On API 33 and above the call returns a status code that is compared to GATT_SUCCESS.
            // Older APIs take the type and value from the characteristic object and return a
            // boolean.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                g.writeCharacteristic(ch, payload, writeType) == BluetoothGatt.GATT_SUCCESS
            } else {
                @Suppress("DEPRECATION")
                ch.writeType = writeType
                @Suppress("DEPRECATION")
                ch.value = payload
                @Suppress("DEPRECATION")
                g.writeCharacteristic(ch)
            }
        } catch (e: SecurityException) {
            false
        }
    }

    // ---- 스캔 ----

    private val scanCallback = object : ScanCallback() {
        // Only the first result is used: the state leaves SCANNING on connect, so later results
        // that are still queued are ignored.
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (_state.value != BleLinkState.SCANNING) return
            scanTimeoutJob?.cancel()
            stopScanSafely()
            connect(result.device)
        }

        // Treats a scan failure like a lost link and tries again after 5 seconds.
        override fun onScanFailed(errorCode: Int) {
            _state.value = BleLinkState.DISCONNECTED
            scheduleReconnect(5_000)
        }
    }

    /**
     * Checks run in order: running, permissions, adapter, then scanner. Missing permissions
     * schedule no retry, so scanning resumes only when start() is called again.
     */
    private fun beginScan() {
        if (!running) return
        if (!hasPermissions()) {
            _state.value = BleLinkState.PERMISSION_REQUIRED
            return
        }
        val a = adapter
        if (a == null || !a.isEnabled) {
            _state.value = BleLinkState.BLUETOOTH_OFF
            scheduleReconnect(5_000)
            return
        }
        val scanner = a.bluetoothLeScanner ?: run {
            _state.value = BleLinkState.BLUETOOTH_OFF
            scheduleReconnect(5_000)
            return
        }
        _state.value = BleLinkState.SCANNING
        val filters = listOf(
            ScanFilter.Builder()
                .setServiceUuid(ParcelUuid(BleProtocol.SERVICE_UUID)).build(),
        )
        val settings = ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try {
            scanner.startScan(filters, settings, scanCallback)
        } catch (e: SecurityException) {
            _state.value = BleLinkState.PERMISSION_REQUIRED
            return
        }
        // 20초 후에도 못 찾으면 잠시 휴식 후 재스캔.
        scanTimeoutJob?.cancel()
        // Scanning for 20 s, then waiting 10 s, gives a rescan roughly every 30 s while nothing is
        // found.
        scanTimeoutJob = scope.launch {
            delay(20_000)
            if (_state.value == BleLinkState.SCANNING) {
                stopScanSafely()
                _state.value = BleLinkState.DISCONNECTED
                scheduleReconnect(10_000)
            }
        }
    }

    /**
     * runCatching absorbs a SecurityException or a missing scanner, so teardown paths can call
     * this unconditionally.
     */
    private fun stopScanSafely() {
        runCatching { adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
    }

    // ---- 연결 ----

    private fun connect(device: BluetoothDevice) {
        // Drops the attempt if a connection is already owned.
        if (gatt != null) return
        _state.value = BleLinkState.CONNECTING
        // Reading the name can throw without the connect permission, or it can be null; either way
        // the MAC address is shown.
        _deviceName.value = runCatching { device.name }.getOrNull() ?: device.address
        gatt = try {
            // autoConnect false requests a direct connection rather than a background one, and
            // TRANSPORT_LE forces LE on dual-mode devices.
            device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: SecurityException) {
            _state.value = BleLinkState.PERMISSION_REQUIRED
            null
        }
        if (gatt == null && _state.value == BleLinkState.CONNECTING) {
            _state.value = BleLinkState.DISCONNECTED
            scheduleReconnect(3_000)
        }
    }

    /**
     * Replaces any pending reconnect, so only the most recent delay applies. running and gatt are
     * checked again after the wait because either may have changed.
     */
    private fun scheduleReconnect(delayMs: Long) {
        if (!running) return
        reconnectJob?.cancel()
        reconnectJob = scope.launch {
            delay(delayMs)
            if (running && gatt == null) beginScan()
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // A connection that is no longer the current gatt is closed at once and not
                    // set up.
                    if (g !== gatt) {
                        runCatching { g.close() }
                        return
                    }
                    // 1순위: 큰 MTU 요청, 2순위: 서비스 검색.
                    if (!g.requestMtu(517)) g.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Closed before the identity check so stale objects are released too.
                    runCatching { g.close() }
                    if (g !== gatt) return
                    gatt = null
                    snapshotChar = null
                    otaChar = null
                    isOtaInProgress = false
                    _supportsOta.value = false
                    _fwVersionCode.value = null
                    _fwVersionName.value = null
                    // Back to the 23-byte default ATT MTU minus the 3-byte header until the next
                    // negotiation.
                    maxPayload = 20
                    _state.value = if (running) BleLinkState.DISCONNECTED else BleLinkState.DISABLED
                    // Does nothing when not running, because scheduleReconnect checks running
                    // first.
                    scheduleReconnect(3_000)
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // For example, MTU 247 gives 244 bytes and MTU 23 gives 20. The value never drops
                // below 20, and a failed exchange keeps the previous value.
                maxPayload = (mtu - 3).coerceAtLeast(20)
            }
            // Discovery runs whether or not the MTU exchange succeeded.
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val svc = g.getService(BleProtocol.SERVICE_UUID)
            val ch = svc?.getCharacteristic(BleProtocol.SNAPSHOT_CHAR_UUID)
            // Disconnecting leads to the STATE_DISCONNECTED branch, which resets the fields and
            // rescans after 3 s.
            if (status != BluetoothGatt.GATT_SUCCESS || ch == null) {
                g.disconnect()
                return
            }
            snapshotChar = ch
            otaChar = svc?.getCharacteristic(BleProtocol.OTA_CHAR_UUID)
            _supportsOta.value = otaChar != null

            // Event Characteristic Notify 활성화. FW 버전 정보("FW:<code>:<name>") 수신용.
            // 구형 클러스터에는 없는 특성이라 없거나 실패하면 바로
            // CONNECTED 상태로 전환해야 한다 (정방향 송신엔 Notify 불필요).
            val evChar = svc?.getCharacteristic(BleProtocol.EVENT_CHAR_UUID)
            val cccd = evChar?.getDescriptor(BleProtocol.CCCD_UUID)
            if (evChar != null && cccd != null) {
                val started = runCatching {
                    g.setCharacteristicNotification(evChar, true)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ==
                            BluetoothGatt.GATT_SUCCESS
                    } else {
                        @Suppress("DEPRECATION")
                        cccd.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        @Suppress("DEPRECATION")
                        g.writeDescriptor(cccd)
                    }
                }.getOrDefault(false)
                // When the descriptor write was issued, CONNECTED waits for onDescriptorWrite or
                // the timeout below, whichever comes first.
                if (started) {
                    // 타임아웃: descriptor 콜백이 1.5초 내 안오면 CONNECTED로 fallback.
                    scope.launch {
                        delay(1_500)
                        // The identity check keeps a timeout from an earlier connection from
                        // marking a newer one as connected.
                        if (gatt === g && _state.value != BleLinkState.CONNECTED) {
                            _state.value = BleLinkState.CONNECTED
                        }
                    }
                    return
                }
            }
            _state.value = BleLinkState.CONNECTED
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // The status is not inspected, so any completed CCCD write ends the handshake, the
            // same outcome as the timeout.
            if (descriptor.uuid == BleProtocol.CCCD_UUID && gatt === g) {
                _state.value = BleLinkState.CONNECTED
            }
        }

        // Called with the notified bytes on API 33 and above.
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            if (characteristic.uuid == BleProtocol.EVENT_CHAR_UUID) {
                handleEventMessage(String(value, Charsets.UTF_8).trim())
            }
        }

        @Deprecated("Deprecated in API 33")
        override fun onCharacteristicChanged(
            g: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
        ) {
            // The version check keeps this older overload from handling notifications on API 33
            // and above, which the value overload already handles.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                if (characteristic.uuid == BleProtocol.EVENT_CHAR_UUID) {
                    @Suppress("DEPRECATION")
                    val v = characteristic.value ?: return
                    handleEventMessage(String(v, Charsets.UTF_8).trim())
                }
            }
        }
    }

    /** "FW:<code>:<version_name>" 등 클러스터 이벤트 메시지 처리. */
    private fun handleEventMessage(msg: String) {
        // For example, "FW:12:1.2.0" splits into FW, 12 and 1.2.0, giving code 12 and name 1.2.0.
        // With "FW:12:a:b" the name is only "a". A code that is missing or not a number leaves the
        // earlier value in place.
        if (msg.isEmpty()) return
        if (msg.startsWith("FW:")) {
            val parts = msg.split(":")
            val code = parts.getOrNull(1)?.toIntOrNull()
            val name = parts.getOrNull(2)?.takeIf { it.isNotBlank() }
            if (code != null) _fwVersionCode.value = code
            if (name != null) _fwVersionName.value = name
        }
        // Every non-empty message, FW messages included, is also passed to events.
        _events.tryEmit(msg)
    }
}
