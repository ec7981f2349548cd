/*
 * Turns live vehicle telemetry into left-open closure alerts. It picks the first enabled
 * closure-open automation rule and derives a time threshold from it. It then asks the watcher for
 * an event and shows or clears a notification. Each trigger is also written to the automation
 * local log.
 */
package kr.velvabex.cluster.di

import kotlin.ranges.coerceIn
import kotlinx.coroutines.flow.FlowCollector
import kr.velvabex.cluster.automation.AutomationTriggerType
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.vehicle.ClosureAlertEvent
import kr.velvabex.cluster.vehicle.ClosureLeftOpenNotifier
import kr.velvabex.cluster.vehicle.ClosureLeftOpenWatcher
import kr.velvabex.cluster.vehicle.TeslaLiveTelemetry

internal class AppContainerClosureCollector(
    private val container: AppContainer,
    private val closureLeftOpenWatcher: ClosureLeftOpenWatcher,
) : FlowCollector<TeslaLiveTelemetry> {
    override suspend fun emit(live: TeslaLiveTelemetry) {
        val st = container.settingsRepo.settings.value
        // In cluster display mode no rule is used, so the watcher is also told that no rule is
        // active.
        val rule =
            if (st.phoneRole == PhoneRole.CLUSTER_DISPLAY) {
                null
            } else {
                container.automationRepository.state.value.rules
                    .firstOrNull {
                        it.enabled && it.trigger.type == AutomationTriggerType.CLOSURE_OPEN_MIN
                    }
            }
        // Without a matching rule, or without minutes on it, the threshold falls back to 5
        // minutes.
        val openMinutes = rule?.trigger?.openMinutes ?: 5
        // Clamped to 1..60 minutes, so 0 becomes 60,000 ms, 90 becomes 3,600,000 ms and the
        // default 5 gives 300,000 ms.
        val thresholdMs = openMinutes.coerceIn(1, 60) * 60_000L
        // A null event means there is nothing to report this tick, and no notification call is
        // made.
        when (val ev = closureLeftOpenWatcher.onTelemetry(live, rule != null, thresholdMs)) {
            is ClosureAlertEvent.Trigger -> {
                ClosureLeftOpenNotifier.show(container.appContext, ev.title, ev.body)
                // Without a rule, the log uses a built-in id and name. The last argument comes
                // from the current minute, for example 125 for 7,500,000 ms, so triggers within
                // the same minute share it.
                container.automationRepository.appendLocalLog(
                    rule?.id ?: "builtin_closure_5m",
                    rule?.name ?: "문·창문 열림 알림",
                    "EXECUTED",
                    "운전자 미탑승 상태로 ${ev.openLabel}이(가) ${openMinutes}분 이상 열려 있어 알림 발송",
                    "closure_${System.currentTimeMillis() / 60_000L}",
                )
            }
            ClosureAlertEvent.Clear -> ClosureLeftOpenNotifier.clear(container.appContext)
            null -> Unit
        }
    }
}
