/*
 * Receives the results of the low-power OS scan that DualPhoneClusterLink registers with a
 * PendingIntent on the cluster phone: the main phone's service was seen, so the cluster wakes.
 */
package kr.velvabex.cluster.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kr.velvabex.cluster.VelvaBexApp
import kr.velvabex.cluster.ble.DualPhoneClusterLink

/** OS BLE 웨이크 스캔 결과 → 계기판폰 화면을 깨우고 링크를 시작한다. */
class BleWakeScanReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != DualPhoneClusterLink.OS_BLE_WAKE_SCAN_ACTION) return
        val app = context.applicationContext as? VelvaBexApp ?: return
        app.container.dualPhoneLink.onPowerConnectedWake()
    }
}
