/*
 * Feeds two battery temperatures to ThermalMonitor and reads back the thermal transition logs held
 * by the analytix log manager. It checks that each change logs the state of the period that just
 * ended, so the first reading closes the initial period.
 */
package com.brisavik.knsdk.monitor

import android.app.Application
import android.content.Intent
import android.os.BatteryManager
import androidx.test.core.app.ApplicationProvider
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.analytix.AnalytixLog
import com.brisavik.knsdk.analytix.AnalytixLogManager
import com.brisavik.knsdk.analytix.ThermalTransitionLog
import com.brisavik.knsdk.common.network.analytixlog.KNThermalState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThermalMonitorTest {
    @Test
    fun aChangedBatteryTemperatureLogsTheEndedPeriod() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        KNSDK.appContext = app
        val manager = AnalytixLogManager()
        KNSDK.analytixLogManager = manager
        // Temperature is given in tenths of a degree. The sticky broadcast is published first so a
        // sample taken afterwards can see it. The handler's looper is then idled so anything
        // queued on it runs before the next reading.
        fun battery(tenthsOfDegree: Int) {
            app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree))
            ThermalMonitor.sampleBattery()
            shadowOf(ThermalMonitor.handler.looper).idle()
        }

        battery(455) // 45.5 °C: serious (between the whole degrees of serious and critical)
        battery(372) // 37.2 °C: fair, so the serious period has ended

        @Suppress("UNCHECKED_CAST")
        val logs = AnalytixLogManager::class.java.getDeclaredField("logs").apply { isAccessible = true }.get(manager) as ArrayDeque<AnalytixLog>
        val periods = logs.filterIsInstance<ThermalTransitionLog>().map { it.snapshot.state }
        assertEquals(listOf(KNThermalState.initial, KNThermalState.serious), periods)
    }
}
