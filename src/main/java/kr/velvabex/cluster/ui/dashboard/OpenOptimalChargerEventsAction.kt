/*
 * Relays open-charger events to recommendations on non-cluster displays only.
 */
package kr.velvabex.cluster.ui.dashboard

import kr.velvabex.cluster.di.AppContainer

internal suspend fun collectOpenOptimalChargerEvents(
    isClusterDisplayRole: Boolean,
    container: AppContainer
) {
    if (isClusterDisplayRole) return
    // Suspends until the flow completes or the coroutine is cancelled.
    container.localAutomationEngine.openOptimalChargerEvents.collect(OptimalChargerEventCollector(container))
}
