package kr.velvabex.cluster.vehicle

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import org.robolectric.Shadows.shadowOf
import kr.velvabex.cluster.di.AppContainer
import standin.car.TeslaCarStandIn

/**
 * Puts [car] at the far end of [gatt] under Robolectric's Bluetooth shadows: the car's service with
 * its TX/RX characteristics, the phone's written chunks joined into frames for the car, and the
 * car's replies notified back on RX in 20-byte chunks.
 */
class CarOverGatt(private val car: TeslaCarStandIn, private val gatt: BluetoothGatt) {
    private val shadow = shadowOf(gatt)
    private val phone: BluetoothGattCallback = shadow.gattCallback
    private val rx = BluetoothGattCharacteristic(
        TeslaVehicleBleManager.TESLA_RX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ,
    ).apply { addDescriptor(BluetoothGattDescriptor(TeslaVehicleBleManager.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE)) }
    private val tx = BluetoothGattCharacteristic(
        TeslaVehicleBleManager.TESLA_TX_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE,
    )
    private val inbox = ByteArrayOutputStream()
    private val radio = Executors.newSingleThreadExecutor()

    init {
        shadow.addDiscoverableService(
            BluetoothGattService(TeslaVehicleBleManager.TESLA_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
                .apply { addCharacteristic(tx); addCharacteristic(rx) },
        )
        shadow.allowCharacteristicNotification(rx)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = phone.onConnectionStateChange(g, status, newState)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = phone.onMtuChanged(g, mtu, status)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = phone.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = phone.onDescriptorWrite(g, d, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                // As on a radio, the acknowledgement (which makes the phone write its next chunk)
                // and the car's replies come after the write call has returned, on their own thread.
                val chunk = shadow.latestWrittenBytes
                radio.execute {
                    inbox.write(chunk)
                    phone.onCharacteristicWrite(g, c, status)
                    deliverFrames()
                }
            }
        })
    }

    /** The car speaks first, e.g. after a key-card tap. */
    fun tell(frame: ByteArray) = radio.execute { notify(frame) }

    private fun notify(frame: ByteArray) {
        frame.toList().chunked(20).forEach { phone.onCharacteristicChanged(gatt, rx, it.toByteArray()) }
    }

    private fun deliverFrames() {
        while (true) {
            val frame = inbox.toByteArray().let { buf ->
                val total = if (buf.size < 2) Int.MAX_VALUE else 2 + (((buf[0].toInt() and 0xff) shl 8) or (buf[1].toInt() and 0xff))
                if (buf.size < total) return
                inbox.reset()
                inbox.write(buf, total, buf.size - total)
                buf.copyOfRange(0, total)
            }
            car.receive(frame).forEach(::notify)
        }
    }
}

/** Starts [container]'s live link for [vin] and puts a car stand-in behind the device its scan finds. */
fun carOverBle(container: AppContainer, vin: String): TeslaCarStandIn {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    val adapter = app.getSystemService(BluetoothManager::class.java).adapter
    shadowOf(adapter).setEnabled(true)
    container.teslaLiveLink.start(vin)
    val carDevice = adapter.getRemoteDevice("00:11:22:33:44:55")
    shadowOf(carDevice).setName(TeslaBleCrypto.vinToBlePrefix(vin) + "C")
    shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
        it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(carDevice, null, -50, 0))
    }
    val gatt = shadowOf(carDevice).bluetoothGatts.last()
    val car = TeslaCarStandIn(vin)
    CarOverGatt(car, gatt)
    shadowOf(gatt).notifyConnection(carDevice.address)
    return car
}
