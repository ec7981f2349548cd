/*
 * Walks the phone's BLE link to the auxiliary display board through a full Robolectric session. It
 * covers scanning, connection, MTU, service discovery and notification setup, then a snapshot
 * write, a firmware notification and the OTA guard. The test plays the board by building its GATT
 * service by hand and calling the link's GATT callback in the order a real connection reports.
 * Results are checked through the link's state flow and its firmware values.
 */
package kr.velvabex.cluster.ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanSettings
import android.bluetooth.le.ScanResult
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kr.velvabex.cluster.core.model.BleLinkState
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.core.model.InstrumentSnapshot
import kr.velvabex.cluster.core.settings.BleCodecType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AndroidBleClusterLinkTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Test
    fun esp32IsFoundConnectedAndGetsSnapshotFramesAndReportsItsFirmware() {
        // Both runtime permissions are granted and the adapter enabled before start, so the link
        // can begin scanning.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        shadowOf(adapter).setEnabled(true)
        // IO dispatcher with a supervisor job, so one failing child does not cancel the link's
        // other coroutines.
        val link = AndroidBleClusterLink(app, CoroutineScope(SupervisorJob() + Dispatchers.IO))
        link.start()
        assertEquals(BleLinkState.SCANNING, link.state.value)

        // ESP32 보조 계기판 자리: 스냅샷·OTA·이벤트 특성을 가진 GATT 서비스.
        val board = adapter.getRemoteDevice("24:6F:28:00:00:01")
        val service = BluetoothGattService(BleProtocol.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
            addCharacteristic(BluetoothGattCharacteristic(BleProtocol.SNAPSHOT_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE))
            addCharacteristic(BluetoothGattCharacteristic(BleProtocol.OTA_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
            addCharacteristic(BluetoothGattCharacteristic(BleProtocol.EVENT_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
                addDescriptor(BluetoothGattDescriptor(BleProtocol.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE))
            })
        }
        // Exactly one scan must be registered. Its result for the board makes the link open a GATT
        // connection, and single() below requires exactly one.
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.single()
            .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(board, null, -50, 0L))
        val gatt = shadowOf(board).bluetoothGatts.single()
        // The service is made discoverable before the discovery callback, so the characteristics
        // are there when the link looks them up.
        shadowOf(gatt).addDiscoverableService(service)
        val callback = shadowOf(gatt).gattCallback
        // The callbacks follow the order of a real connection: connected, MTU change, services
        // discovered, then the CCCD write that enables event notifications.
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        callback.onMtuChanged(gatt, 247, BluetoothGatt.GATT_SUCCESS)
        callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS)
        callback.onDescriptorWrite(gatt, service.getCharacteristic(BleProtocol.EVENT_CHAR_UUID).getDescriptor(BleProtocol.CCCD_UUID), 0)
        // Idling the main looper lets work the callbacks posted there run before the state is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BleLinkState.CONNECTED, link.state.value)
        // MTU 247 less the 3-byte ATT header gives 244, the payload cap passed to encode below.
        assertEquals(244, link.maxPayload)

        val codec = BlePacketCodec.of(BleCodecType.BINARY)
        // Encodes with sequence number 3 under the link's payload cap; the shadow keeps the
        // written bytes so they can be decoded back.
        assertTrue(link.send(codec.encode(InstrumentSnapshot(speedKmh = 64, gear = Gear.D), 3, link.maxPayload)))
        assertEquals(64, codec.decode(shadowOf(gatt).latestWrittenBytes)!!.speedKmh)

        // A notification text of the form FW:code:name sets both firmware values, here 12 and
        // 1.2.0.
        callback.onCharacteristicChanged(gatt, service.getCharacteristic(BleProtocol.EVENT_CHAR_UUID), "FW:12:1.2.0".toByteArray())
        assertEquals(12 to "1.2.0", link.firmwareVersionCode.value to link.firmwareVersionName.value)
        assertEquals(true, link.supportsOta.value)
        // OTA 중에는 스냅샷을 보내지 않는다.
        link.isOtaInProgress = true
        // A one-byte payload is enough: the flag alone makes send return false.
        assertEquals(false, link.send(byteArrayOf(1)))
    }
}
