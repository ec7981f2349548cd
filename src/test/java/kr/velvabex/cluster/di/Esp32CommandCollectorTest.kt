/*
 * Tests how the container handles command strings from the board and, in board service mode, what
 * is written to it over BLE. The first test feeds commands straight into Esp32CommandCollector and
 * checks the container fields they reset. The second builds a shadow GATT device and walks the
 * link through scan, connect, MTU, discovery and notification setup. It then decodes the bytes
 * written to the device to follow the snapshot and a charger request.
 */
package kr.velvabex.cluster.di

import android.Manifest
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.VelvaBexApp
import kr.velvabex.cluster.ble.BlePacketCodec
import kr.velvabex.cluster.ble.BleProtocol
import kr.velvabex.cluster.carbook.StubServer
import kr.velvabex.cluster.core.model.AlertState
import kr.velvabex.cluster.core.model.BleLinkState
import kr.velvabex.cluster.core.settings.BleCodecType
import kr.velvabex.cluster.core.settings.DriveInputSource
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.core.model.ServiceMode
import kr.velvabex.cluster.vehicle.awaitTrue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Esp32CommandCollectorTest {
    @Test
    fun esp32ButtonsDismissTheLowBatteryWarningAndTheChargerResult() = runBlocking {
        val container = ApplicationProvider.getApplicationContext<VelvaBexApp>().container
        val commands = Esp32CommandCollector(container)
        // A charger result that stays valid for one more minute, so DISMISS_EV has something to
        // clear.
        container.esp32ChargerResultUntilMs = System.currentTimeMillis() + 60_000L
        // ESP32 이벤트 문자열은 대소문자를 가리지 않는다.
        commands.emit("cmd:dismiss_warn")
        // dismiss_warn stamps the dismissal time and stores the battery percent it applies to,
        // expected to be 15 when the snapshot has no percent.
        assertTrue(container.esp32LowBatDismissedAtMs > 0L)
        assertEquals(container.instrumentEngine.snapshot.value.batteryPercent ?: 15, container.esp32LowBatDismissedPct)
        commands.emit("CMD:DISMISS_EV")
        assertEquals(0L, container.esp32ChargerResultUntilMs)
        // An unknown command is ignored and starts no charger search job.
        commands.emit("CMD:UNKNOWN")
        assertEquals(null, container.esp32FindChargerJob)
    }

    @Test
    fun inEsp32ModeTheBoardGetsSnapshotsAndTheChargerItAskedFor() = StubServer("nas_server.py").use { nas ->
        runBlocking {
            val app = ApplicationProvider.getApplicationContext<VelvaBexApp>()
            val container = app.container
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
            val adapter = app.getSystemService(BluetoothManager::class.java).adapter
            shadowOf(adapter).setEnabled(true)
            container.settingsRepo.update {
                // LOCAL_DEV sends requests to the local backend, GPS is the drive input, and
                // withServiceMode switches to the board's BLE mode.
                it.copy(endpointMode = EndpointMode.LOCAL_DEV, localDevBaseUrl = nas.baseUrl, driveInputSource = DriveInputSource.GPS)
                    .withServiceMode(ServiceMode.ESP32_BLE)
            }
            // Settings land asynchronously, so this waits until both the base URL and the mode are
            // in effect.
            awaitTrue { container.settingsRepo.settings.value.let { it.activeBaseUrl == nas.baseUrl && it.serviceMode == ServiceMode.ESP32_BLE } }
            container.instrumentEngine.start()
            // The board (ESP32 stand-in): its service found by the link's scan and connected.
            val board = adapter.getRemoteDevice("24:6F:28:00:00:01")
            // The service carries the characteristics the link uses: a write-without-response
            // snapshot characteristic, and a notify event characteristic with its CCCD descriptor.
            val service = BluetoothGattService(BleProtocol.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
                addCharacteristic(BluetoothGattCharacteristic(BleProtocol.SNAPSHOT_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE))
                addCharacteristic(BluetoothGattCharacteristic(BleProtocol.EVENT_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
                    addDescriptor(BluetoothGattDescriptor(BleProtocol.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
                })
            }
            val scanner = shadowOf(adapter.bluetoothLeScanner)
            // Scanning only begins once settings, permissions and the enabled adapter allow it, so
            // the test waits for a registered callback before reporting the device.
            awaitTrue { scanner.scanCallbacks.isNotEmpty() }
            scanner.scanCallbacks.forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(board, null, -50, 0L)) }
            val gatt = shadowOf(board).bluetoothGatts.single()
            shadowOf(gatt).addDiscoverableService(service)
            val callback = shadowOf(gatt).gattCallback
            // The GATT callbacks are invoked by hand in connection order: connected, MTU 247,
            // services discovered, then the CCCD write that enables event notifications.
            callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
            callback.onMtuChanged(gatt, 247, BluetoothGatt.GATT_SUCCESS)
            callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS)
            callback.onDescriptorWrite(gatt, service.getCharacteristic(BleProtocol.EVENT_CHAR_UUID).getDescriptor(BleProtocol.CCCD_UUID), 0)
            awaitTrue { container.bleLink.state.value == BleLinkState.CONNECTED }
            // The phone at Yeouido; the board decodes what it is sent.
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                // Both time fields are set to now so the fix is current.
                latitude = 37.5219; longitude = 126.9245; time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            val codec = BlePacketCodec.of(BleCodecType.BINARY)
            // Decodes the latest bytes written to the device with the binary codec, or returns
            // null before any write.
            fun atBoard() = shadowOf(gatt).latestWrittenBytes?.let { codec.decode(it) }
            // Waits for a snapshot that carries a valid GPS position.
            awaitTrue { atBoard()?.gpsValid == true }

            // The board's charger button: the nearest charger shows on the copilot's card and goes to the board.
            callback.onCharacteristicChanged(gatt, service.getCharacteristic(BleProtocol.EVENT_CHAR_UUID), "CMD:FIND_CHARGER".toByteArray())
            // The charger lookup runs against the local backend, and the board's next snapshot
            // carries the EV_CHARGER_NEAR alert.
            awaitTrue { atBoard()?.alertState == AlertState.EV_CHARGER_NEAR }
            val card = container.aiCopilot.uiState.value
            // The copilot card is visible and its reply names the found charger. The same name
            // reaches the board as facilityName.
            assertTrue(card.isCardVisible && card.lastReply.contains(card.cardCharger!!.name))
            assertEquals(card.cardCharger!!.name, atBoard()!!.facilityName)
        }
    }
}
