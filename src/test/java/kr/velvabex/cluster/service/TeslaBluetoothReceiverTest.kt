/*
 * These tests call TeslaBluetoothReceiver.onReceive directly with ACL, boot and power broadcasts.
 * They check the DriveBackgroundService starts and stops recorded by the application shadow, along
 * with the receiver's static connected flag. The phone role and the auto-start setting are set
 * first, and the outcome depends on them. A standalone phone starts nothing, while a cluster phone
 * starts the service at boot and on power with different status extras. The started-service queue
 * is drained as it is read, so each check only sees starts made after the previous one.
 */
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

    /**
     * Idles the main looper and sleeps 20 ms until the condition holds, and fails after 5 s with
     * the name of the wait.
     */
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
        // BLUETOOTH_CONNECT is granted so the receiver can read the device passed in the intent.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        app.container.settingsRepo.update { it.copy(phoneRole = PhoneRole.MAIN_SENDER, autoStartOnTeslaBt = true) }
        // The device comes from the default adapter by address and is named before the broadcasts,
        // which carry it as EXTRA_DEVICE.
        val car = app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(car).setName("Tesla Model Y")
        TeslaBluetoothReceiver().onReceive(app, Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car))
        waitUntil("car connected") { TeslaBluetoothReceiver.isTeslaBtConnected.value }
        waitUntil("drive service started") {
            // Drains the started-service queue until it is empty, and passes if any entry targets
            // DriveBackgroundService.
            generateSequence { shadowOf(app).nextStartedService }.any { it.component?.className == DriveBackgroundService::class.java.name }
        }
        TeslaBluetoothReceiver().onReceive(app, Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car))
        waitUntil("car disconnected") { !TeslaBluetoothReceiver.isTeslaBtConnected.value }
        // The disconnect must both clear the flag and record a stop of DriveBackgroundService.
        waitUntil("drive service stopped") { shadowOf(app).nextStoppedService?.component?.className == DriveBackgroundService::class.java.name }
    }

    /**
     * Runs pending main-looper work, then drains recorded service starts and returns the first
     * drive-service intent or null. Entries read here are consumed.
     */
    private fun startedDriveService(): Intent? {
        shadowOf(Looper.getMainLooper()).idle()
        return generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.component?.className == DriveBackgroundService::class.java.name }
    }

    @Test
    fun bootAndPowerStartTheDriveServiceByRole() = runBlocking {
        // A phone used alone starts nothing at boot.
        app.container.settingsRepo.update { it.copy(phoneRole = PhoneRole.STANDALONE) }
        TeslaBluetoothReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // Waits half a second so any start at boot would have been recorded before the queue is
        // checked.
        Thread.sleep(500)
        check(startedDriveService() == null)
        // The cluster phone starts its waiting service at boot, and again when it is plugged in, waking its link.
        app.container.settingsRepo.update { it.copy(phoneRole = PhoneRole.CLUSTER_DISPLAY) }
        TeslaBluetoothReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        var started: Intent? = null
        // Keeps the matching intent, so its status extra can be checked after the wait.
        waitUntil("service at boot") { startedDriveService()?.also { started = it } != null }
        org.junit.Assert.assertEquals("계기판폰 자동 대기", started!!.getStringExtra("status"))
        // Clears earlier activity starts, so the check below sees the one caused by power.
        shadowOf(app).clearNextStartedActivities()
        TeslaBluetoothReceiver().onReceive(app, Intent(Intent.ACTION_POWER_CONNECTED))
        // The link also restarts its waiting service when it starts, so the power start is looked for by its status.
        waitUntil("service on power") { startedDriveService()?.getStringExtra("status") == "계기판폰 전원 감지" }
        // The cluster screen is brought to the front.
        waitUntil("cluster screen") { shadowOf(app).peekNextStartedActivity() != null }
        org.junit.Assert.assertEquals(kr.velvabex.cluster.MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
