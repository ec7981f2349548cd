/*
 * Scans for nearby cars over BLE, connects to the one the user picks, and sends it a key-add
 * request carrying this app's EC public key. Progress is published only through the state flow,
 * which moves from Scanning through Connecting, SendingKeyRequest and WaitingForCardTap to Paired
 * or Error. The GATT callback chain runs in a fixed order: connect, then MTU request, then service
 * discovery, then the CCCD write, then the request is sent. Outgoing frames are split into
 * MTU-sized pieces and written one at a time. Incoming notifications are rebuilt from a 2-byte
 * length prefix before being matched to the request by routing address.
 */
package kr.velvabex.cluster.vehicle

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.content.ContextCompat

import java.io.ByteArrayOutputStream
import java.security.interfaces.ECPublicKey
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import kr.velvabex.cluster.ble.requiredBlePermissions

/**
 * 테슬라 차량 BLE 페어링 매니저.
 *
 *  1) 테슬라 차량 BLE 광고(로컬명 / 서비스 UUID)를 스캔해 목록을 보여준다.
 *  2) 사용자가 차량을 고르면 GATT 연결 → 테슬라 전용 서비스(0x0211) 탐색.
 *  3) AddKeyRequest(앱의 EC 공개키) 를 차량에 전송.
 *  4) 차량 화면에 "키 추가 요청"이 뜨고, 사용자가 NFC 카드 키를 대고 화면에서 [확인]을 누르면
 *     차량이 키를 등록한다.
 */
class TeslaVehicleBleManager(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Single source of pairing progress; every step below reports by replacing this value, and the
     * watchdog reads it to time out stuck steps.
     */
    private val _state = MutableStateFlow<TeslaBlePairingState>(TeslaBlePairingState.Idle)
    val state: StateFlow<TeslaBlePairingState> = _state.asStateFlow()

    /**
     * Null when the system service is missing, which makes adapter null and startScan report
     * BluetoothOff.
     */
    private val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    private val adapter = btManager?.adapter

    private var scanJob: Job? = null
    private var gatt: BluetoothGatt? = null
    private var txChar: BluetoothGattCharacteristic? = null
    private var rxChar: BluetoothGattCharacteristic? = null
    /**
     * Set by startScan from the VIN and used by both the scan callback and the bonded-device check
     * to flag entries as matching the VIN.
     */
    private var expectedPrefix: String = ""
    private var expectedName: String = ""
    /**
     * Keyed by device address, so a later advertisement from the same device replaces its earlier
     * entry and keeps its insertion slot.
     */
    private val discoveredMap = LinkedHashMap<String, DiscoveredTeslaVehicle>()
    private val allDevicesMap = LinkedHashMap<String, DiscoveredTeslaVehicle>()
    /**
     * Bytes per TX write; starts at the 20-byte floor and is raised in onMtuChanged once a larger
     * MTU is granted.
     */
    private var mtuPayloadSize = 20
    /**
     * Only one GATT write may be outstanding; drainTxQueue sets this and onCharacteristicWrite
     * clears it before sending the next piece.
     */
    private var txInFlight = false
    private var pairWatchdog: Job? = null
    /**
     * Holds partial notification data until a full length-prefixed frame is present;
     * rxExpectedTotal stays -1 until the 2-byte header has been read.
     */
    private val rxBuffer = ByteArrayOutputStream()
    private var rxExpectedTotal = -1

    /**
     * Polls the state once a second and restarts its timer whenever the value changes, so each
     * timeout counts from when the watchdog first saw the current state. The loop ends on Paired,
     * Error or Idle; Scanning and other states only keep it polling.
     */
    private fun armPairWatchdog() {
        pairWatchdog?.cancel()
        pairWatchdog = scope.launch {
            var last: TeslaBlePairingState? = null
            var lastChange = System.currentTimeMillis()
            while (true) {
                delay(1000)
                val st = _state.value
                if (st != last) {
                    Log.i("TeslaPair", "state=${st::class.simpleName} ${(st as? TeslaBlePairingState.Error)?.message ?: ""}")
                    last = st
                    lastChange = System.currentTimeMillis()
                }
                val elapsed = System.currentTimeMillis() - lastChange
                when (st) {
                    is TeslaBlePairingState.WaitingForCardTap -> {
                        // The card-tap step gets 90 s because it waits for the user. For example,
                        // WaitingForCardTap first seen at t=5 s fails on the first poll after t=95
                        // s.
                        if (elapsed > 90_000) {
                            closeGatt()
                            _state.value = TeslaBlePairingState.Error(
                                "카드키 승인이 확인되지 않았어요.\n" +
                                    "· 카드키를 센터콘솔 카드 리더(컵홀더 쪽)에 올려 둔 채로 다시 시도해 주세요.\n" +
                                    "· 차량 화면에 뜨는 키 추가 요청에서 [확인]을 눌러야 완료돼요.\n" +
                                    "· 같은 차에 연결된 다른 폰의 앱은 잠시 꺼 주세요."
                            )
                        }
                    }
                    is TeslaBlePairingState.Connecting,
                    is TeslaBlePairingState.SendingKeyRequest,
                    -> if (elapsed > 20_000) {
                        // Connecting and SendingKeyRequest share a 20 s limit. The GATT is closed
                        // before Error is set, so the DISCONNECTED callback finds the state
                        // already final and does not overwrite the message.
                        closeGatt()
                        _state.value = TeslaBlePairingState.Error(
                            "차량과 연결하지 못했어요.\n" +
                                "· 차 안이나 바로 옆에서 다시 시도해 주세요.\n" +
                                "· 같은 차에 다른 폰의 내편 앱이나 테슬라 앱이 연결돼 있으면 잠시 꺼 주세요.\n" +
                                "· 차가 잠들어 있으면 문을 열거나 화면을 켜서 깨운 뒤 다시 시도해 주세요."
                        )
                    }
                    is TeslaBlePairingState.Paired, is TeslaBlePairingState.Error,
                    TeslaBlePairingState.Idle -> return@launch
                    else -> Unit
                }
            }
        }
    }

    /**
     * True only if every permission returned by requiredBlePermissions is granted; an empty list
     * would also yield true.
     */
    fun hasPermissions(): Boolean =
        requiredBlePermissions().all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }

    /** @param vin 차량 VIN (로컬명 접두어 계산에 사용) */
    fun startScan(vin: String) {
        // Resets to Idle first, which cancels any watchdog, scan timer and GATT from an earlier
        // attempt before the checks below run.
        stopAll()
        if (!hasPermissions()) {
            _state.value = TeslaBlePairingState.PermissionRequired
            return
        }
        val bt = adapter
        if (bt == null || !bt.isEnabled) {
            _state.value = TeslaBlePairingState.BluetoothOff
            return
        }
        val scanner = bt.bluetoothLeScanner
        if (scanner == null) {
            _state.value = TeslaBlePairingState.BluetoothOff
            return
        }
        expectedPrefix = TeslaBleCrypto.vinToBlePrefix(vin)
        // Only passed into the Scanning state for display; matching uses expectedPrefix.
        expectedName = expectedPrefix + "C"
        discoveredMap.clear()
        allDevicesMap.clear()
        // Runs before the first emit so devices already connected or bonded appear at once, since
        // they may not advertise.
        inspectConnectedAndBondedDevices()
        emitScanningState()

        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        try {
            // No filter is used because matching happens in scanCallback by name prefix, name
            // pattern or service UUID.
            scanner.startScan(null, settings, scanCallback) // 서비스 UUID 필터 없이 전체 스캔
        } catch (e: SecurityException) {
            _state.value = TeslaBlePairingState.PermissionRequired
            return
        }
        // Stops the radio after 25 s; the state is left as Scanning, so the list stays visible for
        // selection.
        scanJob = scope.launch {
            delay(25_000)
            stopScanOnly()
        }
    }

    /** 목록의 차량을 선택해 연결 + 페어링 시작. */
    fun connectAndPair(vehicle: DiscoveredTeslaVehicle) {
        // Cleared first so that, until a new request records its own address,
        // handleVehicleResponse drops every response.
        ourRoutingAddr = null
        stopScanOnly()
        if (!hasPermissions()) {
            _state.value = TeslaBlePairingState.PermissionRequired
            return
        }
        closeGatt()
        currentLocalName = vehicle.localName
        // Drops leftover RX bytes and queued TX pieces so the new connection starts with empty
        // framing state.
        rxBuffer.reset(); rxExpectedTotal = -1; txQueue.clear(); txInFlight = false
        _state.value = TeslaBlePairingState.Connecting(vehicle.localName)
        // Armed after Connecting is set, so the watchdog's first observed state is Connecting and
        // the 20 s limit applies.
        armPairWatchdog()
        gatt = try {
            // Direct connection with autoConnect false over LE transport; the rest of the flow
            // continues in gattCallback.
            vehicle.device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        } catch (e: SecurityException) {
            _state.value = TeslaBlePairingState.PermissionRequired
            null
        }
    }

    /**
     * Leaves everything torn down with state Idle; a later DISCONNECTED callback treats Idle as no
     * error.
     */
    fun stopAll() {
        pairWatchdog?.cancel()
        scanJob?.cancel(); scanJob = null
        stopScanOnly()
        closeGatt()
        _state.value = TeslaBlePairingState.Idle
    }

    /**
     * Read from GATT callbacks but written from connectAndPair and sendAddKeyRequest, hence
     * volatile.
     */
    @Volatile private var ourRoutingAddr: ByteArray? = null // AddKeyRequest 의 우리 라우팅 주소 — 응답 매칭용(다른 클라이언트 응답 무시)

    private var currentLocalName: String = ""

    /**
     * Failures such as a turned-off adapter or a revoked permission are swallowed so teardown
     * always continues.
     */
    private fun stopScanOnly() {
        runCatching { adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
    }

    /**
     * Fields are nulled even if disconnect or close throws, which makes drainTxQueue stop writing
     * once the link is gone.
     */
    private fun closeGatt() {
        runCatching {
            gatt?.disconnect()
            gatt?.close()
        }
        gatt = null
        txChar = null
        rxChar = null
    }

    /**
     * 이 폰에 이미 연결되어 있거나 등록(페어링)된 기기 중 테슬라 차량으로 보이는 것을
     * 목록에 더한다.
     */
    @SuppressLint("MissingPermission")
    private fun inspectConnectedAndBondedDevices() {
        // GATT-connected devices are added first, and later sources use putIfAbsent, so a device
        // seen in several lists keeps its first BluetoothDevice.
        val all = LinkedHashMap<String, BluetoothDevice>()
        runCatching {
            // GATT 로 연결된 기기
            btManager?.getConnectedDevices(BluetoothProfile.GATT)?.forEach { all[it.address] = it }
        }
        runCatching {
            // GATT_SERVER 로 연결된 기기
            btManager?.getConnectedDevices(BluetoothProfile.GATT_SERVER)?.forEach { all.putIfAbsent(it.address, it) }
        }
        runCatching { adapter?.bondedDevices?.forEach { all.putIfAbsent(it.address, it) } }

        for (dev in all.values) {
            // Reading the name can throw without permission; it then counts as empty and only a
            // VIN-prefix match could keep the device.
            val name = runCatching { dev.name }.getOrNull().orEmpty()
            val matchVin = name.startsWith(expectedPrefix, ignoreCase = true)
            val matchName = TESLA_NAME_REGEX.matches(name)
            if (!matchVin && !matchName) continue
            discoveredMap[dev.address] = DiscoveredTeslaVehicle(
                device = dev,
                localName = (name.ifBlank { dev.address }) + " (연결됨)",
                address = dev.address,
                rssi = -40,
                matchesVin = matchVin,
            )
        }
    }

    private fun emitScanningState() {
        // Sorts VIN matches first, then names containing C, then the stronger signal. For example,
        // a VIN match at -80 sorts above a non-match at -40.
        val list = discoveredMap.values.sortedWith(
            compareByDescending<DiscoveredTeslaVehicle> { it.matchesVin }
                .thenByDescending { it.localName.contains("C", ignoreCase = true) }
                .thenByDescending { it.rssi },
        )
        _state.value = TeslaBlePairingState.Scanning(
            expectedName,
            list,
            list.size,
            emptyList(),
        )
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val dev = result.device
            val record = result.scanRecord
            // Prefers the advertised name and falls back to the cached device name, which may
            // throw and becomes empty.
            val name = record?.deviceName ?: runCatching { dev.name }.getOrNull().orEmpty()
            val serviceUuids = record?.serviceUuids?.map { it.uuid }.orEmpty()

            val matchByVin = name.startsWith(expectedPrefix, ignoreCase = true)
            val matchByTeslaName = TESLA_NAME_REGEX.matches(name)
            val matchByUuid = serviceUuids.any { it == TESLA_ADV_UUID_1122 || it == TESLA_SERVICE_UUID }
            // A device is kept if any one of the three checks passes, so an unnamed device
            // advertising the service UUID is still listed under its address.
            if (!matchByVin && !matchByTeslaName && !matchByUuid) return // 테슬라 차량이 아닌 기기는 무시

            discoveredMap[dev.address] = DiscoveredTeslaVehicle(
                device = dev,
                localName = name.ifBlank { dev.address },
                address = dev.address,
                rssi = result.rssi,
                matchesVin = matchByVin,
            )
            // Results that arrive after connectAndPair has set Connecting update the map but do
            // not replace the pairing state.
            if (_state.value is TeslaBlePairingState.Scanning) emitScanningState()
        }

        override fun onScanFailed(errorCode: Int) {
            _state.value = TeslaBlePairingState.Error("BLE 스캔 실패 (오류 코드: $errorCode)")
        }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // requestMtu returning true means onMtuChanged will start discovery, so each
                    // path calls discoverServices once.
                    if (!g.requestMtu(512)) g.discoverServices() // MTU 요청이 실패하면 바로 서비스 탐색
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    val cur = _state.value
                    closeGatt()
                    // A drop after Paired or Error, or after stopAll set Idle, is expected; any
                    // other drop mid-flow becomes an Error.
                    if (cur !is TeslaBlePairingState.Paired && cur !is TeslaBlePairingState.Idle &&
                        cur !is TeslaBlePairingState.Error) {
                        _state.value = TeslaBlePairingState.Error("차량과의 블루투스 연결이 끊어졌습니다. 차 가까이에서 다시 시도하세요.")
                    }
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // Subtracts the 3-byte ATT write header. For example, MTU 247 gives 244 payload bytes,
            // and 512 gives 509. Values are clamped to 20..509.
            if (status == BluetoothGatt.GATT_SUCCESS) mtuPayloadSize = (mtu - 3).coerceIn(20, 509)
            // Discovery proceeds even when the MTU change fails, keeping the previous payload
            // size.
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                _state.value = TeslaBlePairingState.Error("차량 BLE 서비스 탐색 실패 (status=$status)")
                closeGatt(); return
            }
            val svc = g.getService(TESLA_SERVICE_UUID)
            val rx = svc?.getCharacteristic(TESLA_RX_UUID)
            val tx = svc?.getCharacteristic(TESLA_TX_UUID)
            if (tx == null || rx == null) {
                _state.value = TeslaBlePairingState.Error("테슬라 차량 통신 채널(0x0212/0x0213)을 찾을 수 없습니다.")
                closeGatt(); return
            }
            txChar = tx
            rxChar = rx
            // Enables local delivery of RX notifications; the car only sends them after the CCCD
            // descriptor write below.
            g.setCharacteristicNotification(rx, true)

            val cccd = rx.getDescriptor(CCCD_UUID)
            if (cccd != null) {
                val writeType =
                    if (rx.properties and BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) {
                        BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    } else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                // API 33 and later take the value in the call; older releases need it set on the
                // descriptor object first.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    g.writeDescriptor(cccd, writeType)
                } else {
                    @Suppress("DEPRECATION")
                    cccd.value = writeType
                    @Suppress("DEPRECATION")
                    g.writeDescriptor(cccd)
                }
            } else {
                // Without a CCCD there is no descriptor write to wait for, so the request is sent
                // immediately.
                sendAddKeyRequest()
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            // The CCCD write completing is the signal to send the key request; no GATT operation
            // is pending at that point.
            if (descriptor.uuid == CCCD_UUID) sendAddKeyRequest()
        }

        // Android 12 이하
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Older callback signature that reads the value from the characteristic; newer
            // releases call the overload below.
            if (characteristic.uuid == TESLA_RX_UUID) handleRxChunk(characteristic.value ?: return)
        }

        // Android 13+
        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            if (characteristic.uuid == TESLA_RX_UUID) handleRxChunk(value)
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Cleared before the status check. On failure the state becomes Error and the
            // remaining queued pieces are not sent.
            txInFlight = false
            if (status != BluetoothGatt.GATT_SUCCESS) {
                _state.value = TeslaBlePairingState.Error("키 등록 요청 전송 실패 (status=$status)")
                return
            }
            // Each completed write starts the next piece, so the queue empties one acknowledged
            // write at a time.
            drainTxQueue()
        }
    }

    // ────────────────────────── 페어링 프로토콜 ──────────────────────────

    private val txQueue = ArrayDeque<ByteArray>()

    /**
     * Reports SendingKeyRequest, builds the frame from the stored key pair's 65-byte public key,
     * and records its routing address before queuing so replies can be matched. Any exception in
     * key handling or framing becomes an Error.
     */
    private fun sendAddKeyRequest() {
        _state.value = TeslaBlePairingState.SendingKeyRequest(currentLocalName)
        runCatching {
            val kp = TeslaBleCrypto.getOrCreateKeyPair(context)
            val pub = TeslaBleCrypto.uncompressedPublicKey65(kp.public as ECPublicKey)
            val frame = TeslaProto.buildAddKeyPairingFrame(pub)
            ourRoutingAddr = TeslaProto.requestRoutingAddress(frame)
            enqueueFrame(frame)
            // 잠시 뒤 — 차량 화면 승인 / 카드키 탭을 사용자에게 안내
            scope.launch {
                // The switch happens only if no response has already changed the state, so a quick
                // Paired or Error is never overwritten by the prompt.
                delay(1200)
                if (_state.value is TeslaBlePairingState.SendingKeyRequest) {
                    _state.value = TeslaBlePairingState.WaitingForCardTap(
                        currentLocalName,
                        "키 등록 요청을 보냈습니다. 지금 센터콘솔에 NFC 카드 키를 대고 차량 화면에서 [확인]을 누르세요.",
                    )
                }
            }
        }.onFailure {
            _state.value = TeslaBlePairingState.Error("키 생성/전송 오류: ${it.message}")
        }
    }

    /** 프레임을 MTU 크기로 쪼개 TX 특성에 순서대로 쓴다. */
    private fun enqueueFrame(frame: ByteArray) {
        // Splits the frame into pieces of the payload size. For example, a 300-byte frame at 244
        // bytes becomes pieces of 244 and 56.
        val chunk = mtuPayloadSize.coerceAtLeast(20)
        var off = 0
        while (off < frame.size) {
            val end = minOf(off + chunk, frame.size)
            txQueue.addLast(frame.copyOfRange(off, end))
            off = end
        }
        drainTxQueue()
    }

    @SuppressLint("MissingPermission")
    private fun drainTxQueue() {
        // Returns while a write is pending; onCharacteristicWrite calls back here when it
        // completes.
        if (txInFlight) return
        val piece = txQueue.removeFirstOrNull() ?: return
        // The piece has already been removed from the queue, so it is discarded if the GATT or TX
        // characteristic is gone.
        val g = gatt ?: return
        val ch = txChar ?: return
        txInFlight = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Acknowledged writes (WRITE_TYPE_DEFAULT) are used so that onCharacteristicWrite
            // fires for every piece.
            g.writeCharacteristic(ch, piece, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
        } else {
            @Suppress("DEPRECATION") run {
                ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                ch.value = piece
                g.writeCharacteristic(ch)
            }
        }
    }

    /**
     * Reassembles frames prefixed with a 2-byte big-endian length. For example, 00 05 followed by
     * five bytes sets rxExpectedTotal to 7. The loop keeps decoding while a full frame is buffered
     * and carries any extra bytes into the next frame.
     */
    private fun handleRxChunk(chunk: ByteArray) {
        if (chunk.isEmpty()) return
        // Past 32768 buffered bytes all partial data is dropped and framing restarts with the next
        // chunk.
        if (rxBuffer.size() + chunk.size > 32768) { // 폭주 방지
            rxBuffer.reset(); rxExpectedTotal = -1; return
        }
        rxBuffer.write(chunk)
        while (true) {
            val buf = rxBuffer.toByteArray()
            if (rxExpectedTotal < 0) {
                if (buf.size < 2) return
                val len = ((buf[0].toInt() and 0xFF) shl 8) or (buf[1].toInt() and 0xFF)
                // A length of 0 or above 16384 is treated as lost framing; the buffer is cleared
                // rather than waiting for that many bytes.
                if (len !in 1..16384) { rxBuffer.reset(); rxExpectedTotal = -1; return }
                rxExpectedTotal = len + 2
            }
            if (buf.size < rxExpectedTotal) return
            val frame = buf.copyOfRange(2, rxExpectedTotal)
            rxBuffer.reset()
            // Bytes after this frame are written back so the next loop pass can read the next
            // header from the start of the buffer.
            if (buf.size > rxExpectedTotal) rxBuffer.write(buf, rxExpectedTotal, buf.size - rxExpectedTotal)
            rxExpectedTotal = -1
            // A response that fails to parse is dropped without stopping the decoding of later
            // frames.
            runCatching { handleVehicleResponse(frame) }
        }
    }

    private fun handleVehicleResponse(routablePayload: ByteArray) {
        val ours = ourRoutingAddr ?: return
        // 이 응답이 우리의 AddKeyRequest 에 대한 것인지 라우팅 주소로 확인 — 다른 클라이언트의 응답은 무시한다.
        val dest = TeslaProto.responseRoutingAddress(routablePayload)
        // A response with no routing address is still processed; only a present address that
        // differs from ours is skipped.
        if (dest != null && !dest.contentEquals(ours)) {
            Log.i("TeslaPair", "다른 앱의 차량 응답 무시")
            return
        }
        val status = TeslaProto.parseRoutableResponse(routablePayload)
        // The operation status picks the next state; values other than 0, 1 and 2 leave the state
        // unchanged.
        when (status.operationStatus) {
            1 -> {
                // 차량이 접수하고 카드키 승인을 기다림 — 사용자 조작 안내(콘솔 카드 탭 + 화면 [확인])
                _state.value = TeslaBlePairingState.WaitingForCardTap(
                    currentLocalName,
                    "차량이 카드 키 승인을 기다리고 있습니다! 센터콘솔에 NFC 카드 키를 대고 차량 화면에서 [확인]을 누르세요.",
                )
            }
            0 -> {
                _state.value = TeslaBlePairingState.Paired(currentLocalName, "차량에 디지털 키가 정식으로 등록되었습니다!")
            }
            2 -> {
                // When the request is rejected, whitelistInfo 13 is treated as a key already
                // registered, the listed codes as full key slots, and any other code, or none, as
                // a rejection.
                when (status.whitelistInfo) {
                    13 -> _state.value = TeslaBlePairingState.Paired(
                        currentLocalName,
                        "이미 차량에 등록된 디지털 키가 확인되었습니다! 바로 연결됩니다.",
                    )
                    3, 4, 19, 20 -> _state.value = TeslaBlePairingState.Error(
                        "차량에 등록 가능한 키 슬롯이 가득 찼습니다. 차량 화면에서 안 쓰는 키를 삭제 후 다시 시도하세요."
                    )
                    else -> _state.value = TeslaBlePairingState.Error(
                        "차량이 페어링 요청을 거절했습니다. (코드: ${status.whitelistInfo ?: "ERR"}) " +
                            "차 안에서 문이 열린 상태로 다시 시도해 보세요."
                    )
                }
            }
        }
    }

    companion object {
        // 테슬라 차량 BLE 서비스 / 특성 UUID — 같은 128비트 접미사(…-b2d1-43f0-9b88-960cebf8b91e)
        val TESLA_SERVICE_UUID: UUID = UUID.fromString("00000211-b2d1-43f0-9b88-960cebf8b91e")
        /**
         * RX carries the car's notifications into handleRxChunk; TX receives the outgoing request
         * pieces.
         */
        val TESLA_RX_UUID: UUID = UUID.fromString("00000213-b2d1-43f0-9b88-960cebf8b91e")
        val TESLA_TX_UUID: UUID = UUID.fromString("00000212-b2d1-43f0-9b88-960cebf8b91e")
        /**
         * Standard Client Characteristic Configuration descriptor, written to turn on RX
         * notifications or indications.
         */
        val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        // 테슬라 차량 광고 UUID
        val TESLA_ADV_UUID_1122: UUID = UUID.fromString("00001122-0000-1000-8000-00805f9b34fb")

        // 테슬라 차량 BLE 로컬명 형식: S + 16진수 16자리 + 문자 1개
        private val TESLA_NAME_REGEX = Regex("^S[0-9a-fA-F]{16}[A-Za-z]$")
    }
}
