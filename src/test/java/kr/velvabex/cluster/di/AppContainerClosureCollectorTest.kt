/*
 * Feeds telemetry to AppContainerClosureCollector with a clock the test controls. A trunk left
 * open is checked to fire a CLOSURE_OPEN_MIN rule exactly once, posting one notification and
 * logging the rule, and closing it is checked to remove that notification. Time advances only
 * through the now variable, so no sleeping is needed.
 */
package kr.velvabex.cluster.di

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import kr.velvabex.cluster.VelvaBexApp
import kr.velvabex.cluster.automation.AutomationRule
import kr.velvabex.cluster.automation.AutomationTrigger
import kr.velvabex.cluster.automation.AutomationTriggerType
import kr.velvabex.cluster.core.model.Gear
import kr.velvabex.cluster.vehicle.ClosureLeftOpenWatcher
import kr.velvabex.cluster.vehicle.TeslaLiveStatus
import kr.velvabex.cluster.vehicle.TeslaLiveTelemetry
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows

@RunWith(RobolectricTestRunner::class)
class AppContainerClosureCollectorTest {
    @Test
    fun aTrunkLeftOpenPastTheRuleMinutesAlertsOnceAndClosingClearsIt() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<VelvaBexApp>()
        // POST_NOTIFICATIONS is granted so that posted notifications can be counted through the
        // shadow manager.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val container = app.container
        container.automationRepository.upsertRule(
            AutomationRule(id = "closure2", name = "트렁크 열림 2분", trigger = AutomationTrigger(type = AutomationTriggerType.CLOSURE_OPEN_MIN, openMinutes = 2)),
        )
        var now = 1_765_000_000_000L
        // The watcher reads the mutable now, so each emit is judged against the time the test has
        // set.
        val collector = AppContainerClosureCollector(container, ClosureLeftOpenWatcher(clockMs = { now }))
        // A live snapshot in P at 0 km/h with nobody present, with the trunk open or shut.
        fun parked(open: Boolean) = TeslaLiveTelemetry(
            status = TeslaLiveStatus.LIVE, updatedAtMs = now, gear = Gear.P, speedKmh = 0, isUserPresent = false,
            anyDoorOrTrunkOpen = open, openClosuresLabel = if (open) "트렁크" else null,
        )
        val nm = Shadows.shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Open samples at 0 s and 60 s post nothing, since one minute is under the rule's two.
        collector.emit(parked(true))
        now += 60_000L
        collector.emit(parked(true))
        assertEquals(0, nm.size())
        now += 60_000L
        collector.emit(parked(true))
        now += 10_000L
        // After open samples at 120 s and 130 s, exactly one notification exists, so repeated open
        // samples do not post again.
        collector.emit(parked(true))
        assertEquals(1, nm.size())
        assertEquals("🚗 트렁크이(가) 2분째 열려 있어요", nm.allNotifications.single().extras.getString("android.title"))
        // The rule's id appears once in the automation log.
        assertEquals(listOf("closure2"), container.automationRepository.state.value.logs.map { it.ruleId })
        now += 10_000L
        // A closed sample at 140 s removes the notification.
        collector.emit(parked(false))
        assertEquals(0, nm.size())
    }
}
