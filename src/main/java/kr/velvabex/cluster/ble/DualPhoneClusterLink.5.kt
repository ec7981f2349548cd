/*
 * Runs a Bluetooth LE link between two phones according to the stored phone role. A main-sender
 * phone hosts a GATT server and advertises, a cluster-display phone runs a client, and a
 * standalone phone holds no BLE resources. The public entry points take roleLock and funnel into
 * restartForRole, which stops the sender and the client before starting the one that matches the
 * role, holding a partial wake lock for the two active roles. State flows publish status text,
 * peer connection, the remote snapshot and whether the cluster screen is awake. GATT and
 * advertiser setup runs under bleResLock and is refused for a stale sender generation, while the
 * main phone's wrap image is compressed once into a cache keyed by its CRC32.
 */
package kr.velvabex.cluster.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.os.PowerManager
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Job
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.core.settings.SettingsRepository
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Instances come only from the private constructor; the context is used for system services, the
 * files directory and permission checks.
 */
class DualPhoneClusterLink private constructor(private val context: Context) {

    private val settingsRepo = SettingsRepository.getInstance(context)

    private val btManager: BluetoothManager? =
        context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager

    /**
     * Initial status text, replaced by every restartForRole branch and by the GATT/advertiser
     * setup path.
     */
    private val _linkStatusText = kotlinx.coroutines.flow.MutableStateFlow("핸들 너머 세상을 읽습니다...")

    private val _isPeerConnected = kotlinx.coroutines.flow.MutableStateFlow(false)

    private val _remoteSnapshot = kotlinx.coroutines.flow.MutableStateFlow<InstrumentSnapshot?>(null)

    /**
     * Set back to true in every restartForRole branch and in both wake handlers.
     */
    private val _isClusterScreenAwake = kotlinx.coroutines.flow.MutableStateFlow(true)

    /**
     * The server and the three characteristic references below are assigned together in the same
     * build block, which runs only while gattServer is null.
     */
    private var gattServer: BluetoothGattServer? = null
    private var advertiser: BluetoothLeAdvertiser? = null

    private var telemetryChar: BluetoothGattCharacteristic? = null
    private var wrapDataChar: BluetoothGattCharacteristic? = null
    private var pairHandshakeChar: BluetoothGattCharacteristic? = null

    /**
     * Concurrent set of connected devices; an empty set selects a "waiting" status message and a
     * non-empty set reports its size.
     */
    private val connectedClients = java.util.Collections.newSetFromMap(ConcurrentHashMap<BluetoothDevice, Boolean>())

    /**
     * roleLock serializes role decisions, so restartForRole always runs under it when reached from
     * the public methods.
     */
    private val roleLock = Any()
    /** GATT 서버·광고 자원 초기화를 보호하는 락 */
    private val bleResLock = Any()
    /**
     * Starts empty; GATT setup fills it from encodeTelemetryJson only while it is still empty, and
     * an encoding failure leaves it empty.
     */
    @Volatile private var latestPayloadBytes: ByteArray = ByteArray(0)

    /**
     * An empty id with an empty byte array is how the cache records "no wrap image".
     */
    @Volatile private var cachedWrapId: String? = null
    @Volatile private var cachedWrapBytes: ByteArray? = null
    /**
     * Per-client chunk progress maps, cleared whenever the cached wrap bytes are replaced or
     * emptied by a blank id.
     */
    private val clientWrapChunkIdx = ConcurrentHashMap<String, Int>()
    private val clientWrapActiveChunk = ConcurrentHashMap<String, ByteArray>()

    /** 현재 BLE 스택이 동작 중인 역할 */
    @Volatile private var activeRole: PhoneRole? = null

    /** 현재 역할에 적용된 페어링 코드 */
    @Volatile private var activePairCode: String = ""

    private var cpuWakeLock: PowerManager.WakeLock? = null

    /**
     * ensureStarted checks these jobs with isActive to decide whether an unchanged role still
     * needs a restart.
     */
    @Volatile private var senderJob: Job? = null
    @Volatile private var clientMonitorJob: Job? = null

    /** 서로 다른 Job 세대 간에 송신 루프가 충돌하지 않도록 */
    @Volatile private var senderGeneration: Long = 0L
    /**
     * Gates the main-sender role; while false, restartForRole publishes a stopped status instead
     * of starting the sender.
     */
    @Volatile private var mainSendingAllowed: Boolean = false
    /** 광고 재등록 요청 플래그 */
    @Volatile private var advRefreshRequested: Boolean = false
    /** 현재 광고에 사용 중인 콜백 */
    @Volatile private var activeAdvertiseCallback: AdvertiseCallback? = null

    /** 랩 캐시 준비 완료 여부 */
    @Volatile private var wrapCacheReady: Boolean = false

    /** 화면을 마지막으로 깨운 시각 (ms) */
    @Volatile private var lastUserTouchWakeMs: Long = 0L

    /** 마지막 클라이언트 연결 시각 (ms) */
    @Volatile private var lastClientConnectMs: Long = 0L

    /** 메인 폰의 랩 이미지를 최대 512px WebP로 압축해 캐시하고, CRC32 값을 ID로 사용 */
    private fun prepareMainPhoneWrapCache(localWrapId: String?) {
        // A null or blank id publishes an empty cache as ready and resets chunk progress, so
        // clients see "no wrap" rather than waiting.
        if (localWrapId.isNullOrBlank()) {
            cachedWrapId = ""
            cachedWrapBytes = ByteArray(0)
            clientWrapChunkIdx.clear()
            clientWrapActiveChunk.clear()
            wrapCacheReady = true
            lastClientConnectMs = System.currentTimeMillis()
            return
        }
        try {
            // Only the last path segment is kept, so an id such as "a/b/c.png" resolves to c.png
            // inside custom_wraps.
            val safeName = File(localWrapId).name
            val file = File(File(context.filesDir, "custom_wraps"), safeName)
            // A missing or zero-length file is treated the same as having no wrap image.
            if (!file.exists() || file.length() == 0L) {
                cachedWrapId = ""
                cachedWrapBytes = ByteArray(0)
                wrapCacheReady = true
                lastClientConnectMs = System.currentTimeMillis()
                return
            }
            // When the file cannot be decoded, the method returns without changing any cache
            // field.
            val bitmap = android.graphics.BitmapFactory.decodeFile(file.absolutePath) ?: return
            val maxD = 512
            // Longest side is scaled to 512 and aspect ratio is kept: 2048x1024 gives ratio 0.25
            // and 512x256; a 4000x3 image gives 512x0, which coerceAtLeast raises to 512x1.
            val scaled = if (bitmap.width > maxD || bitmap.height > maxD) {
                val ratio = maxD.toFloat() / maxOf(bitmap.width, bitmap.height)
                val nw = (bitmap.width * ratio).toInt().coerceAtLeast(1)
                val nh = (bitmap.height * ratio).toInt().coerceAtLeast(1)
                val s = android.graphics.Bitmap.createScaledBitmap(bitmap, nw, nh, true)
                // createScaledBitmap can return the same instance, so the source is recycled only
                // when a new bitmap was made.
                if (s != bitmap) bitmap.recycle()
                s
            } else bitmap
            val baos = ByteArrayOutputStream()
            // WEBP_LOSSY exists from API 30 (R); older releases use the plain WEBP format.
            val fmt = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R)
                android.graphics.Bitmap.CompressFormat.WEBP_LOSSY
            else android.graphics.Bitmap.CompressFormat.WEBP
            // Quality 82; the bitmap is recycled right after compression because only the encoded
            // bytes are kept.
            scaled.compress(fmt, 82, baos)
            scaled.recycle()
            val bytes = baos.toByteArray()
            val crc = java.util.zip.CRC32()
            crc.update(bytes)
            // The CRC32 is masked to 32 bits and printed as 8 lowercase hex digits, e.g. 0x1a2b3c
            // becomes "001a2b3c", so identical image bytes always get the same id.
            val idHex = "%08x".format(crc.value and 0xFFFFFFFFL)
            cachedWrapBytes = bytes
            cachedWrapId = idHex
            // Bytes and id are published before progress is cleared and the cache is marked ready,
            // so a reader that sees ready also sees the new bytes.
            clientWrapChunkIdx.clear()
            clientWrapActiveChunk.clear()
            wrapCacheReady = true
            lastClientConnectMs = System.currentTimeMillis()
        } catch (_: Throwable) { }
    }

    /**
     * Does nothing if the lock is already held; the lock is not reference counted, so one release
     * frees it, and it expires after 4 h (14,400,000 ms).
     */
    private fun acquireCpuWakeLock() {
        try {
            if (cpuWakeLock?.isHeld == true) return
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
            @Suppress("WakelockTimeout")
            val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "velvabex:ble_cluster_link")
            wl.setReferenceCounted(false)
            wl.acquire(4 * 60 * 60 * 1000L)
            cpuWakeLock = wl
        } catch (_: Throwable) { }
    }

    /**
     * Releases only a held lock and always drops the reference, so the next acquire creates a
     * fresh lock.
     */
    private fun releaseCpuWakeLock() {
        try {
            if (cpuWakeLock?.isHeld == true) cpuWakeLock?.release()
            cpuWakeLock = null
        } catch (_: Throwable) { }
    }

    /**
     * Setting the same value is a no-op; a change restarts the stack only when the main-sender
     * role is active, which either starts or stops sending.
     */
    fun setMainSendingAllowed(allowed: Boolean) {
        synchronized(roleLock) {
            if (mainSendingAllowed == allowed) return
            mainSendingAllowed = allowed
            if (activeRole == PhoneRole.MAIN_SENDER) {
                restartForRole(PhoneRole.MAIN_SENDER)
            }
        }
    }

    // ---- 시작 / 역할 전환 ----

    /**
     * 설정의 최신 phoneRole 값을 기준으로 BLE 스택을 동작시킵니다.
     * 현재 역할과 다르거나 역할 작업이 멈춘 경우 스택을 재시작합니다.
     */
    fun ensureStarted() {
        synchronized(roleLock) {
            // Reads a snapshot of the current settings value; the pair code is not reapplied here,
            // only in forceRestart.
            val currentRole = settingsRepo.settings.value.phoneRole

            // 안전 보호 로직: 메인 송신 권한이 없으면 서버/광고 자원을 구동하지 않습니다.
            if (currentRole == PhoneRole.MAIN_SENDER && !mainSendingAllowed) {
                // With sending disallowed, a restart happens only on a role change, so repeated
                // calls do not keep tearing the stack down.
                if (activeRole != currentRole) {
                    activeRole = currentRole
                    restartForRole(currentRole)
                }
                return
            }

            // 이미 설정된 역할과 동일한 경우에도 실제 루프 작업(Job)이 취소된 상태라면 자가 치유를 수행합니다.
            if (currentRole == activeRole) {
                // Self-healing: a null job counts as inactive because the check is != true, so a
                // never-started or cancelled loop triggers a restart.
                when (currentRole) {
                    PhoneRole.MAIN_SENDER -> {
                        if (senderJob?.isActive != true) {
                            activeRole = currentRole
                            restartForRole(currentRole)
                        }
                    }
                    PhoneRole.CLUSTER_DISPLAY -> {
                        if (clientMonitorJob?.isActive != true) {
                            activeRole = currentRole
                            restartForRole(currentRole)
                        }
                    }
                    PhoneRole.STANDALONE -> {
                        // STANDALONE 모드는 외부 BLE 리소스를 할당하지 않으므로 자가 치유 대상에서 제외합니다.
                    }
                }
                return
            }
            // Role changed: record it first, since restartForRole and the generation check in
            // setup read activeRole.
            activeRole = currentRole
            restartForRole(currentRole)
        }
    }

    /** 지정한 역할·페어링 코드(없으면 설정값)로 BLE 스택을 강제로 재시작 */
    fun forceRestart(overrideRole: PhoneRole? = null, overridePairCode: String? = null) {
        // Always restarts, even when role and code are unchanged; the pair code is trimmed before
        // being stored in activePairCode.
        synchronized(roleLock) {
            val store = settingsRepo.settings.value
            val r = overrideRole ?: store.phoneRole
            val code = (overridePairCode ?: store.blePairCode).trim()
            activeRole = r
            activePairCode = code
            restartForRole(r)
        }
    }

    /** 블루투스 권한 허용 여부 판별 */
    fun hasBlePermissions(): Boolean {
        // From API 31 (S) all three Bluetooth permissions are required; on older releases either
        // location permission is enough.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context, android.Manifest.permission.BLUETOOTH_ADVERTISE) == PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        }
    }

    /** 계기 화면 터치 입력으로 인한 화면 켜짐 서비스 호출 */
    fun onUserTouchWake() {
        // After waking the screen, ensureStarted restarts the stack only if the role changed or
        // its job has stopped.
        lastUserTouchWakeMs = System.currentTimeMillis()
        _isClusterScreenAwake.value = true
        wakeUpScreenAndBringToFront(context)
        ensureStarted() 
    }

    /** 충전 케이블 연결로 인한 화면 켜짐 */
    fun onPowerConnectedWake() {
        // The timestamp and awake flag are always updated, but the screen is brought forward and
        // the stack started only for the cluster-display role.
        lastUserTouchWakeMs = System.currentTimeMillis()
        _isClusterScreenAwake.value = true
        // 계기판 역할일 때만 화면을 앞으로 가져오고 연결을 시작
        if (settingsRepo.settings.value.phoneRole == PhoneRole.CLUSTER_DISPLAY) {
            wakeUpScreenAndBringToFront(context)
            ensureStarted()
        }
    }

    /**
     * Both sides are stopped first in every case, so work from a previous role never runs
     * alongside the new one.
     */
    private fun restartForRole(role: PhoneRole) {
        stopSender()
        stopClusterClient()

        when (role) {
            PhoneRole.STANDALONE -> {
                // Standalone releases the wake lock and also clears the remote snapshot and peer
                // state.
                releaseCpuWakeLock()
                _isPeerConnected.value = false
                _remoteSnapshot.value = null
                _isClusterScreenAwake.value = true
                _linkStatusText.value = "단독 사용 모드"
            }
            PhoneRole.MAIN_SENDER -> {
                if (!mainSendingAllowed) {
                    releaseCpuWakeLock()
                    _isPeerConnected.value = false
                    _isClusterScreenAwake.value = true
                    _linkStatusText.value = "로그아웃 상태 · 계기판폰 연결 중지"
                    return
                }
                acquireCpuWakeLock()
                _isClusterScreenAwake.value = true 
                startMainSender()
            }
            PhoneRole.CLUSTER_DISPLAY -> {
                acquireCpuWakeLock()
                // Entering the cluster role counts as a fresh wake, stamping the same timestamp as
                // touch and power events.
                lastUserTouchWakeMs = System.currentTimeMillis()
                _isClusterScreenAwake.value = true
                startClusterClient()
            }
        }
    }

    // ---- 메인 전송폰 모드 (Server + Peripheral Advertise) ----

    private fun initGattServerAndAdvertiser(gen: Long): Boolean =
        synchronized(bleResLock) {
            // A caller holding an old generation, or running after the role left main-sender, gets
            // false without touching BLE resources.
            if (gen != senderGeneration || activeRole != PhoneRole.MAIN_SENDER) {
                return false
            }
            initGattServerAndAdvertiserLocked()
        }

    private fun initGattServerAndAdvertiserLocked(): Boolean {
        // Permissions are checked before the adapter, so a missing permission is reported even
        // when Bluetooth is off.
        if (!hasBlePermissions()) {
            _linkStatusText.value = "블루투스 송신 권한 허용 대기 중..."
            return false
        }

        val adapter = getBtAdapter()
        if (adapter == null || !adapter.isEnabled) {
            _linkStatusText.value = "블루투스가 꺼져 있습니다"
            return false
        }

        return try {
            // The service is built once and reused on later calls; if openGattServer yields null,
            // gattServer stays null and the next call builds again.
            if (gattServer == null) {
                val server = btManager?.openGattServer(context, gattServerCallback)

                val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)

                val telemetry = BluetoothGattCharacteristic(
                    CHAR_TELEMETRY_UUID,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ
                )
                // The client configuration descriptor with read and write permission lets a client
                // enable notifications on telemetry.
                val cccd = BluetoothGattDescriptor(
                    CCCD_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE
                )
                telemetry.addDescriptor(cccd)
                service.addCharacteristic(telemetry)

                val wrapData = BluetoothGattCharacteristic(
                    CHAR_WRAP_DATA_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
                )
                service.addCharacteristic(wrapData)

                // This characteristic is added to the service, but no reference to it is kept,
                // unlike the other three.
                val voiceSyncChar = BluetoothGattCharacteristic(
                    CHAR_VOICE_SYNC_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
                )
                service.addCharacteristic(voiceSyncChar)

                // The handshake supports read, write and notify, and has its own client
                // configuration descriptor so it can notify separately from telemetry.
                val pairHandshake = BluetoothGattCharacteristic(
                    CHAR_PAIR_HANDSHAKE_UUID,
                    BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ or BluetoothGattCharacteristic.PERMISSION_WRITE
                )
                val handshakeCccd = BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE)
                pairHandshake.addDescriptor(handshakeCccd)
                service.addCharacteristic(pairHandshake)

                server?.addService(service)
                gattServer = server
                telemetryChar = telemetry
                wrapDataChar = wrapData
                pairHandshakeChar = pairHandshake
            }

            // Advertising is started once and reused while advertiser is non-null; a successful
            // start clears advRefreshRequested.
            if (advertiser == null) {
                val adv = adapter.bluetoothLeAdvertiser
                if (adv == null) {
                    _linkStatusText.value = "이 기기는 BLE 주변장치 광고를 지원하지 않습니다"
                    return false
                }
                // Low-latency, high-power, connectable advertising; a timeout of 0 means it runs
                // until it is stopped.
                val advSettings = AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                    .setConnectable(true)
                    .setTimeout(0)
                    .build()

                val idBytes = DualPhoneBleCodec.encodeDeviceIdAdvBytes(myLocalDeviceId())
                val isDriving = isThisPhoneTeslaDriverActive()
                // The payload is the encoded id bytes plus one flag byte, 1 or 0; a null id
                // encoding means no payload and no scan response.
                val payload = idBytes?.plus(if (isDriving) 1.toByte() else 0.toByte())

                // The main packet carries only the service UUID, with the device name omitted; the
                // id payload goes into the scan response as manufacturer data.
                val advData = AdvertiseData.Builder()
                    .setIncludeDeviceName(false)
                    .addServiceUuid(ParcelUuid(SERVICE_UUID))
                    .build()
                val scanResp = payload?.let {
                    AdvertiseData.Builder()
                        .setIncludeDeviceName(false)
                        .addManufacturerData(17485, it)
                        .build()
                }

                // The callback is stored before advertising starts, so activeAdvertiseCallback
                // always refers to the current advertisement.
                val advCb = createAdvertiseCallback()
                activeAdvertiseCallback = advCb
                if (scanResp != null) {
                    adv.startAdvertising(advSettings, advData, scanResp, advCb)
                } else {
                    adv.startAdvertising(advSettings, advData, advCb)
                }
                // advertiser is assigned as soon as startAdvertising is called, whatever the
                // callback later reports.
                advertiser = adv
                advRefreshRequested = false
            }

            if (latestPayloadBytes.isEmpty()) {
                runCatching { latestPayloadBytes = encodeTelemetryJson() }
            }

            // A blank paired name counts as no paired peer, which selects the generic search
            // message.
            val pairedPeerName = settingsRepo.settings.value.pairedPeerName.ifBlank { null }
            _linkStatusText.value = if (connectedClients.isEmpty()) {
                if (pairedPeerName != null) {
                    "계기판폰($pairedPeerName) 자동 재연결 대기 중"
                } else {
                    "주변 계기판폰 자동 탐색 대기 중"
                }
            } else {
                "계기판폰 ${connectedClients.size}대 실시간 전송 중"
            }
            true
        } catch (e: Throwable) {
            _linkStatusText.value = "송신 대기 중 (${e.javaClass.simpleName})"
            false
        }
    }

}
