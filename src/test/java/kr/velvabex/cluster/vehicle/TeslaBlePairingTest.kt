/*
 * Drives the pairing flow of teslaBleManager end to end against TeslaCarStandIn under Robolectric.
 * It grants the scan and connect permissions, enables the shadow adapter and feeds scan results in
 * by hand. It then bridges the car to the GATT that connectAndPair opens, through CarOverGatt. The
 * state goes from Scanning to WaitingForCardTap to Paired, and the test waits on each with
 * awaitTrue, which idles the main looper so queued callbacks run.
 */
package kr.velvabex.cluster.vehicle

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanSettings
import android.bluetooth.le.ScanResult
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.security.interfaces.ECPublicKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.car.TeslaCarStandIn

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TeslaBlePairingTest {
    private val vin = "5YJ3E1EA7RF000001"

    @Test
    fun phoneKeyIsAddedToTheCarAfterTheKeyCardTap() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val container = containerOnBackend("http://127.0.0.1:1")
        val ble = container.teslaBleManager

        ble.startScan(vin)
        val carDevice = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(carDevice).setName(TeslaBleCrypto.vinToBlePrefix(vin) + "C")
        val otherDevice = adapter.getRemoteDevice("00:11:22:33:44:66")
        shadowOf(otherDevice).setName("Galaxy Buds")
        // Results go through every callback the shadow scanner holds, so startScan must have
        // registered one first; the unrelated device has the stronger signal (-40 against -55) and
        // is still expected to be left out.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach { cb ->
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(otherDevice, null, -40, 0))
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(carDevice, null, -55, 0))
        }
        val found = (ble.state.value as TeslaBlePairingState.Scanning).found
        // Exactly one entry, and it matches the VIN: only the device named with the VIN's BLE
        // prefix is kept.
        assertEquals(listOf(true), found.map { it.matchesVin })

        val car = TeslaCarStandIn(vin)
        ble.connectAndPair(found.single())
        val link = CarOverGatt(car, shadowOf(carDevice).bluetoothGatts.last())
        shadowOf(shadowOf(carDevice).bluetoothGatts.last()).notifyConnection(carDevice.address)
        awaitTrue { ble.state.value is TeslaBlePairingState.WaitingForCardTap }

        link.tell(car.tapKeyCard()!!)
        awaitTrue { ble.state.value is TeslaBlePairingState.Paired }
        val phoneKey = TeslaBleCrypto.uncompressedPublicKey65(TeslaBleCrypto.getOrCreateKeyPair(app).public as ECPublicKey)
        // The car's whitelist must hold one key, equal byte for byte to the phone's public key in
        // its 65-byte uncompressed form.
        assertTrue(car.whitelist.single().contentEquals(phoneKey))
    }
}
