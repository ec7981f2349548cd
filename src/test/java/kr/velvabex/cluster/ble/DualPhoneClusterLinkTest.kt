/*
 * Tests the phone-to-phone link in both roles on one Robolectric device. The main-phone side runs
 * a GATT server, which the test reaches through reflection. The test feeds its server callback the
 * reads and writes a cluster phone would make, including the pairing handshake that must be
 * approved before telemetry is served. For wrap images and voice clips, a second link plays the
 * cluster phone: the test reads chunks from the server and hands each to the receiver until it
 * stops syncing. The last test checks that the cluster role registers a wake scan and connects to
 * its remembered main phone.
 */
package kr.velvabex.cluster.ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.alert.AlertSoundPlayer
import kr.velvabex.cluster.ai.PersonaVoicePackManager
import kr.velvabex.cluster.core.settings.AiPersona
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.core.settings.SettingsRepository
import kr.velvabex.cluster.vehicle.TeslaLiveTelemetry
import kr.velvabex.cluster.vehicle.TeslaMateSnapshot
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DualPhoneClusterLinkTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A fresh scope for each test instance; the links launch their work in it, and stopLinks
     * cancels it after each test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val adapter get() = app.getSystemService(BluetoothManager::class.java).adapter

    /**
     * Every source the link reads is a fixed lambda: the snapshot is 72 km/h in D, and the other
     * inputs return empty values, false, zero or null.
     */
    private fun newLink(repo: SettingsRepository, voicePacks: PersonaVoicePackManager? = null) = DualPhoneClusterLink(
        app, scope, repo, { InstrumentSnapshot(speedKmh = 72, gear = Gear.D) }, { TeslaMateSnapshot() },
        { TeslaLiveTelemetry() }, { false }, { false }, { 0L }, { null },
        AlertSoundPlayer(app, scope, { repo.settings.value }), null, voicePacks,
    )

    /**
     * Polls for up to five seconds. Each pass idles the main looper so posted callbacks run and
     * returns the first non-null value, otherwise it sleeps 20 ms; check throws with the awaited
     * name once time runs out.
     */
    private fun <T : Any> waitFor(what: String, get: () -> T?): T {
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * A bare characteristic with no properties or permissions; it is handed straight to the server
     * callback, so its UUID is what identifies it.
     */
    private fun char(uuid: java.util.UUID) = BluetoothGattCharacteristic(uuid, 0, 0)

    @After
    fun stopLinks() = scope.cancel()

    @Before
    fun bluetoothOnAndAllowed() {
        shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
        )
        shadowOf(adapter).setEnabled(true)
    }

    @Test
    fun mainPhoneConfirmsANewClusterPhoneRemembersItAndTakesItsParkingLabel() = runBlocking {
        val repo = SettingsRepository(app, scope)
        // An empty paired id and an empty trusted set make the cluster phone unknown, which is
        // what raises the confirmation.
        repo.update { it.copy(phoneRole = PhoneRole.MAIN_SENDER, pairedPeerId = "", trustedPeerIds = emptySet()) }
        val link = newLink(repo)
        link.setMainSendingAllowed(true)
        link.ensureStarted()
        val server = waitFor("GATT server") {
            // The server is a private field, read by reflection and polled until ensureStarted has
            // opened it.
            DualPhoneClusterLink::class.java.getDeclaredField("gattServer").apply { isAccessible = true }.get(link) as BluetoothGattServer?
        }
        val callback = shadowOf(server).gattServerCallback
        val clusterPhone = adapter.getRemoteDevice("11:22:33:44:55:66")
        val handshake = char(DualPhoneClusterLink.CHAR_PAIR_HANDSHAKE_UUID)

        // 계기판폰의 첫 인사: 신뢰 목록에 없으니 양쪽 확인 창이 뜬다.
        callback.onCharacteristicWriteRequest(clusterPhone, 1, handshake, false, true, 0,
            DualPhoneBleCodec.encodeHandshakeRequest("hi", "TR000002", "Pixel 9"))
        val pending = waitFor("pairing request") { link.pendingPairingRequest.value }
        assertTrue(pending.isMainPhoneSide)
        link.approvePendingPairing()
        // Approval is stored asynchronously, so the test waits until the paired id equals the
        // pending peer's id.
        waitFor("remembered peer") { repo.settings.value.pairedPeerId.takeIf { it == pending.peerId } }
        assertTrue(pending.peerId in repo.settings.value.allTrustedPeerIds())

        // 계기판폰이 텔레메트리를 읽으면 연결된 것으로 보고, 주차 기둥 라벨 "PK:" 를 넘겨받는다.
        callback.onCharacteristicReadRequest(clusterPhone, 2, 0, char(DualPhoneClusterLink.CHAR_TELEMETRY_UUID))
        assertTrue(link.isPeerConnected.value)
        assertTrue(shadowOf(server).responses.last().isNotEmpty())
        var label: String? = null
        link.onParkingPillarReceivedFromCluster = { label = it }
        // The label arrives as a write on the handshake characteristic; the spaces after the PK:
        // prefix and at the end are dropped, so B2-17 is expected.
        callback.onCharacteristicWriteRequest(clusterPhone, 3, handshake, false, true, 0, "PK: B2-17 ".toByteArray())
        assertEquals("B2-17", label)
    }

    /**
     * Unchecked cast: under erasure, a wrong T is not caught here but only where the value is
     * used.
     */
    private fun <T> field(link: DualPhoneClusterLink, name: String): T =
        @Suppress("UNCHECKED_CAST")
        (DualPhoneClusterLink::class.java.getDeclaredField(name).apply { isAccessible = true }.get(link) as T)

    /**
     * Sends the same first handshake as the pairing test, always with request id 0, and does not
     * approve it.
     */
    private fun sayHi(server: BluetoothGattServer, phone: android.bluetooth.BluetoothDevice) =
        shadowOf(server).gattServerCallback.onCharacteristicWriteRequest(phone, 0, char(DualPhoneClusterLink.CHAR_PAIR_HANDSHAKE_UUID),
            false, true, 0, DualPhoneBleCodec.encodeHandshakeRequest("hi", "TR000002", "Pixel 9"))

    @Test
    fun anUnpairedPhoneThatSubscribesAndReadsGetsNoTelemetryAndIsNotCounted() = runBlocking {
        val repo = SettingsRepository(app, scope)
        // Only the role changes; nothing in this test approves the stranger's handshake.
        repo.update { it.copy(phoneRole = PhoneRole.MAIN_SENDER) }
        val link = newLink(repo)
        link.setMainSendingAllowed(true)
        link.ensureStarted()
        val server = waitFor("GATT server") { field<BluetoothGattServer?>(link, "gattServer") }
        val callback = shadowOf(server).gattServerCallback
        val stranger = adapter.getRemoteDevice("11:22:33:44:55:99")
        val telemetry = char(DualPhoneClusterLink.CHAR_TELEMETRY_UUID)
        sayHi(server, stranger)
        // The standard Client Characteristic Configuration descriptor, attached to the telemetry
        // characteristic so the write request refers to it; 1, 0 is the enable-notifications
        // value.
        val cccd = android.bluetooth.BluetoothGattDescriptor(java.util.UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"), 0)
        telemetry.addDescriptor(cccd)
        callback.onDescriptorWriteRequest(stranger, 1, cccd, false, true, 0, byteArrayOf(1, 0))
        callback.onCharacteristicReadRequest(stranger, 2, 0, telemetry)
        // The last recorded response is null: the unapproved phone gets no telemetry bytes, even
        // after subscribing.
        assertEquals(null, shadowOf(server).responses.last())
        assertFalse(link.isPeerConnected.value)
    }

    @Test
    fun wrapImageOfTheMainPhoneArrivesInChunksAndIsSavedOnTheClusterPhone() = runBlocking {
        // The main and cluster links share this one files directory, so the received copy is saved
        // next to the source under a different name.
        val wraps = java.io.File(app.filesDir, "custom_wraps").apply { mkdirs() }
        java.io.File(wraps, "my_wrap.png").outputStream().use {
            android.graphics.Bitmap.createBitmap(640, 480, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
        }
        val repo = SettingsRepository(app, scope)
        repo.update { it.copy(phoneRole = PhoneRole.MAIN_SENDER, customWrapFileName = "my_wrap.png") }
        val main = newLink(repo)
        main.setMainSendingAllowed(true)
        main.ensureStarted()
        val server = waitFor("GATT server") { field<BluetoothGattServer?>(main, "gattServer") }
        // ifBlank maps an empty id to null, so the wait keeps polling until the main link has
        // cached the wrap.
        val wrapId = waitFor("wrap cache") { field<String>(main, "cachedWrapId").ifBlank { null } }
        val wrapBytes = field<ByteArray>(main, "cachedWrapBytes")

        // 계기판폰이 wrap 특성을 차례로 읽는다: 청크마다 [번호, 전체 수] 헤더 + 최대 400바이트.
        val clusterPhone = adapter.getRemoteDevice("11:22:33:44:55:77")
        sayHi(server, clusterPhone)
        main.approvePendingPairing()
        val wrapCh = char(DualPhoneClusterLink.CHAR_WRAP_DATA_UUID)
        // Adding the characteristic to a service with the link's service UUID gives it a parent
        // service, as a discovered characteristic would have.
        android.bluetooth.BluetoothGattService(DualPhoneClusterLink.SERVICE_UUID, 0).addCharacteristic(wrapCh)
        val cluster = newLink(repo)
        // These fields are set directly to put the cluster link in its mid-download state instead
        // of going through a download start.
        cluster.activeWrapDownloadId = wrapId
        cluster.isSyncingWrap = true
        cluster.wrapRxBuffer = java.io.ByteArrayOutputStream()
        // A GATT client with an empty callback, passed to the chunk handler.
        val gatt = org.robolectric.shadows.ShadowBluetoothGatt.newInstance(clusterPhone)
        shadowOf(gatt).setGattCallback(object : android.bluetooth.BluetoothGattCallback() {})
        var chunks = 0
        // Each pass reads the next chunk from the main server and feeds it to the receiver. The
        // loop stops when the receiver clears isSyncingWrap, or after 1,000 chunks as a guard.
        do {
            shadowOf(server).gattServerCallback.onCharacteristicReadRequest(clusterPhone, chunks, 0, wrapCh)
            val chunk = shadowOf(server).responses.last()
            cluster.handleWrapChunkReceived(gatt, wrapCh, chunk)
            chunks++
        } while (cluster.isSyncingWrap && chunks < 1000)
        // Ceiling division by 400: a 1,000-byte wrap would take 3 chunks of 400, 400 and 200
        // bytes.
        assertEquals((wrapBytes.size + 399) / 400, chunks)

        val saved = java.io.File(wraps, "ble_sync_$wrapId.webp")
        // The wait ends only when the file exists and the synced flag is also set.
        waitFor("saved wrap") { saved.takeIf { it.exists() && cluster.remoteWrapSynced.value } }
        assertTrue(wrapBytes.contentEquals(saved.readBytes()))
        waitFor("wrap setting") { repo.settings.value.customWrapFileName?.takeIf { it == saved.name } }
        // runBlocking's value is its last expression; Unit makes the test method return void, as
        // JUnit requires.
        Unit
    }

    @Test
    fun voiceClipOfTheMainPhonesPersonaArrivesInChunksAndIsSavedOnTheClusterPhone() = runBlocking {
        val repo = SettingsRepository(app, scope)
        repo.update { it.copy(phoneRole = PhoneRole.MAIN_SENDER) }
        // The main and cluster links below share this pack manager and the same repository.
        val packs = PersonaVoicePackManager(app, scope, repo)
        // The clip is written under the persona's folder with the first clip key, matching the
        // persona and clip index the download below asks for.
        val clipFile = java.io.File(app.filesDir, "persona_packs/JARVIS/${kr.velvabex.cluster.ai.PersonaVoiceCatalog.CLIP_KEYS[0]}.wav")
        // 1,000 bytes with a repeating pattern, so the byte-for-byte comparison catches reordered
        // or missing chunks.
        val clip = ByteArray(1_000) { (it * 7).toByte() }
        clipFile.parentFile!!.mkdirs()
        clipFile.writeBytes(clip)
        val main = newLink(repo, packs)
        main.setMainSendingAllowed(true)
        main.ensureStarted()
        val server = waitFor("GATT server") { field<BluetoothGattServer?>(main, "gattServer") }

        // 계기판폰은 음성 클립이 없는 페르소나를 받으면 모니터 루프에서 한 클립씩 요청한다 (그 루프가 하는 그대로 호출).
        val clusterPhone = adapter.getRemoteDevice("11:22:33:44:55:88")
        sayHi(server, clusterPhone)
        main.approvePendingPairing()
        val voiceCh = BluetoothGattCharacteristic(DualPhoneClusterLink.CHAR_VOICE_SYNC_UUID,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE, 0)
        android.bluetooth.BluetoothGattService(DualPhoneClusterLink.SERVICE_UUID, 0).addCharacteristic(voiceCh)
        val gatt = org.robolectric.shadows.ShadowBluetoothGatt.newInstance(clusterPhone)
        shadowOf(gatt).setGattCallback(object : android.bluetooth.BluetoothGattCallback() {})
        // The service is made discoverable and discoverServices is called, so the cluster link can
        // find the voice characteristic when it writes its request.
        shadowOf(gatt).addDiscoverableService(voiceCh.service)
        val cluster = newLink(repo, packs)
        cluster.ensureStarted()
        cluster.clientGatt = gatt
        gatt.discoverServices()
        // The private download start is invoked by reflection for persona JARVIS, clip 0; the
        // shadow GATT captures the request it writes.
        DualPhoneClusterLink::class.java.getDeclaredMethod("startVoiceClipBleDownload", AiPersona::class.java, Int::class.java)
            .apply { isAccessible = true }.invoke(cluster, AiPersona.JARVIS, 0)
        // 요청 4바이트 [persona, clip, 0, 0] 를 메인폰이 받고, 청크마다 6바이트 헤더 + 최대 400바이트로 읽힌다.
        val request = shadowOf(gatt).latestWrittenBytes
        // Forwarding the captured request to the main server's write callback is what selects the
        // clip to serve.
        shadowOf(server).gattServerCallback.onCharacteristicWriteRequest(clusterPhone, 1, voiceCh, false, true, 0, request)
        var chunks = 0
        do {
            shadowOf(server).gattServerCallback.onCharacteristicReadRequest(clusterPhone, 2 + chunks, 0, voiceCh)
            // The source file is deleted once the first chunk has been served, so the later
            // existence check can pass only if the cluster side writes the clip back.
            if (chunks == 0) clipFile.delete()
            cluster.handleVoiceChunkReceived(gatt, voiceCh, shadowOf(server).responses.last())
            chunks++
        } while (cluster.isSyncingVoice && chunks < 10)
        // 1,000 bytes at up to 400 per chunk means 400, 400 and 200, so three reads.
        assertEquals(3, chunks)
        waitFor("saved clip") { clipFile.takeIf { it.exists() } }
        assertTrue(clip.contentEquals(clipFile.readBytes()))
    }

    @Test
    fun clusterPhoneRegistersTheOsWakeScanAndConnectsToItsRememberedMainPhone() = runBlocking {
        val repo = SettingsRepository(app, scope)
        // Cluster role with a remembered main phone id and no other trusted peers.
        repo.update { it.copy(phoneRole = PhoneRole.CLUSTER_DISPLAY, pairedPeerId = "TR000001", trustedPeerIds = emptySet()) }
        // 역할 설정만으로 계기판폰 링크가 시작된다.
        newLink(repo)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // 화면이 꺼져 있어도 OS 가 메인폰 광고를 보면 BleWakeScanReceiver 로 알린다.
        val wakeScan = waitFor("OS wake scan") { scanner.activeScans.firstOrNull { it.pendingIntent() != null } }
        // savedIntent is the intent inside the pending intent; it must target the wake receiver
        // with the link's action.
        val wakeIntent = shadowOf(wakeScan.pendingIntent()).savedIntent
        assertEquals(DualPhoneClusterLink.OS_BLE_WAKE_SCAN_ACTION, wakeIntent.action)
        assertEquals(kr.velvabex.cluster.service.BleWakeScanReceiver::class.java.name, wakeIntent.component?.className)

        // 메인폰 광고: 서비스 UUID(0xD401) + 제조사 데이터(기기 ID).
        val id = "TR000001".toByteArray()
        // Two advertising structures, each led by a length byte that counts the type byte and the
        // data. The first is length 3, type 0x03, with the 16-bit UUID bytes 0x01 0xD4 in
        // little-endian order. The second is type 0xFF manufacturer data with length 3 plus the
        // id, covering the type, the two bytes 0x4D 0x44 and the id.
        val adv = byteArrayOf(3, 0x03, 0x01, 0xD4.toByte()) +
            byteArrayOf((3 + id.size).toByte(), 0xFF.toByte(), 0x4D, 0x44) + id
        // parseFromBytes is hidden from the public SDK, so it is called through reflection.
        val record = android.bluetooth.le.ScanRecord::class.java.getMethod("parseFromBytes", ByteArray::class.java).invoke(null, adv) as android.bluetooth.le.ScanRecord
        val mainPhone = adapter.getRemoteDevice("AA:BB:CC:DD:EE:01")
        // The callback-based scan, separate from the pending-intent wake scan found above.
        val scanCallback = waitFor("scan") { scanner.scanCallbacks.firstOrNull() }
        scanCallback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, android.bluetooth.le.ScanResult(mainPhone, record, -40, 0L))
        // Exactly one GATT connection must exist, and it must be to the main phone whose
        // advertised id matches the remembered one.
        assertEquals(mainPhone.address, shadowOf(mainPhone).bluetoothGatts.single().device.address)
    }
}
