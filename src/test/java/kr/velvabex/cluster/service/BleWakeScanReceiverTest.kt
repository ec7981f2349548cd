/*
 * A wake-scan broadcast must wake the cluster phone. First the test checks that the manifest
 * registers exactly one receiver for the wake action, which must be BleWakeScanReceiver. It then
 * calls that receiver directly. The cluster-screen flag on the dual-phone link must turn true, and
 * MainActivity must be started.
 */
package kr.velvabex.cluster.service

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.MainActivity
import kr.velvabex.cluster.VelvaBexApp
import kr.velvabex.cluster.ble.DualPhoneClusterLink
import kr.velvabex.cluster.core.settings.PhoneRole
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BleWakeScanReceiverTest {
    /**
     * The test relies on the manifest's application class, because it uses app.container.
     */
    private val app: VelvaBexApp = ApplicationProvider.getApplicationContext()

    /**
     * Idles the main looper and sleeps 20 ms until the condition holds. After 5 s it fails via
     * check, naming what it was waiting for.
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
    fun osWakeScanBroadcastWakesTheClusterPhoneAndBringsTheAppToFront() = runBlocking {
        // The role is set before the broadcast, so the receiver sees a cluster-display phone.
        app.container.settingsRepo.update { it.copy(phoneRole = PhoneRole.CLUSTER_DISPLAY) }
        // OS 스캔 PendingIntent 가 가리키는 리시버 (매니페스트 등록)로 직접 전달한다.
        val receiverInfo = app.packageManager.queryBroadcastReceivers(Intent(DualPhoneClusterLink.OS_BLE_WAKE_SCAN_ACTION).setPackage(app.packageName), 0).single()
        assertEquals(BleWakeScanReceiver::class.java.name, receiverInfo.activityInfo.name)
        BleWakeScanReceiver().onReceive(app, Intent(DualPhoneClusterLink.OS_BLE_WAKE_SCAN_ACTION))
        assertTrue(app.container.dualPhoneLink.isClusterScreenAwake.value)
        // nextStartedActivity takes the first activity start recorded by the shadow, which must be
        // MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }
}
