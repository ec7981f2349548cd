package kr.velvabex.cluster.service

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.VelvaBexApp
import kr.velvabex.cluster.core.settings.PhoneRole
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TeslaBluetoothReceiverTest {
    private val app: VelvaBexApp = ApplicationProvider.getApplicationContext()

    private fun waitUntil(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun teslaBluetoothConnectStartsTheDriveServiceAndDisconnectClearsTheCarFlag() = runBlocking {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        app.container.settingsRepo.update { it.copy(phoneRole = PhoneRole.MAIN_SENDER, autoStartOnTeslaBt = true) }
        val car = app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(car).setName("Tesla Model Y")
        TeslaBluetoothReceiver().onReceive(app, Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car))
        waitUntil("car connected") { TeslaBluetoothReceiver.isTeslaBtConnected.value }
        waitUntil("drive service started") {
            generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == DriveBackgroundService::class.java.name }
        }
        TeslaBluetoothReceiver().onReceive(app, Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car))
        waitUntil("car disconnected") { !TeslaBluetoothReceiver.isTeslaBtConnected.value }
    }
}
