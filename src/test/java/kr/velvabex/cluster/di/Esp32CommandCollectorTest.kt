package kr.velvabex.cluster.di

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.VelvaBexApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Esp32CommandCollectorTest {
    @Test
    fun esp32ButtonsDismissTheLowBatteryWarningAndTheChargerResult() = runBlocking {
        val container = ApplicationProvider.getApplicationContext<VelvaBexApp>().container
        val commands = Esp32CommandCollector(container)
        container.esp32ChargerResultUntilMs = System.currentTimeMillis() + 60_000L
        // ESP32 이벤트 문자열은 대소문자를 가리지 않는다.
        commands.emit("cmd:dismiss_warn")
        assertTrue(container.esp32LowBatDismissedAtMs > 0L)
        assertEquals(container.instrumentEngine.snapshot.value.batteryPercent ?: 15, container.esp32LowBatDismissedPct)
        commands.emit("CMD:DISMISS_EV")
        assertEquals(0L, container.esp32ChargerResultUntilMs)
        commands.emit("CMD:UNKNOWN")
        assertEquals(null, container.esp32FindChargerJob)
    }
}
