package kr.velvabex.cluster.vehicle

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.vehicle.TeslaTelemetryProto.TeslaBleCommand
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
class TeslaLiveLinkTest {
    private val vin = "5YJ3E1EA7RF000001"

    @Test
    fun liveLinkStreamsTheCarAndCarriesItsCommands() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setEnabled(true)
        val container = containerOnBackend("http://127.0.0.1:1")
        val live = container.teslaLiveLink

        live.start(vin)
        val carDevice = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(carDevice).setName(TeslaBleCrypto.vinToBlePrefix(vin) + "C")
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(carDevice, null, -50, 0))
        }
        val gatt = shadowOf(carDevice).bluetoothGatts.last()
        val car = TeslaCarStandIn(vin)
        CarOverGatt(car, gatt)
        shadowOf(gatt).notifyConnection(carDevice.address)

        awaitTrue { live.telemetry.value.let { it.status == TeslaLiveStatus.LIVE && it.batteryPercent != null && it.gear != null } }
        val t = live.telemetry.value
        assertEquals(78, t.batteryPercent)
        assertEquals(Gear.P, t.gear)

        assertEquals("감시모드 ON 명령을 BLE(무료)로 전송했습니다.", live.sendBleCommand(TeslaBleCommand.SENTRY_ON).getOrThrow())
        awaitTrue { car.sentryOn }
        live.stop()
        assertTrue(live.sendBleCommand(TeslaBleCommand.SENTRY_OFF).isFailure)
    }
}
