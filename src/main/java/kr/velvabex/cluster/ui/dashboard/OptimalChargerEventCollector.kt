/*
 * Turns each Unit event from a flow into one charger-recommendation request.
 */
package kr.velvabex.cluster.ui.dashboard

import kotlinx.coroutines.flow.FlowCollector

import kr.velvabex.cluster.di.AppContainer

internal class OptimalChargerEventCollector(
    private val container: AppContainer
) : FlowCollector<Unit> {
    /**
     * The flow waits for this call to return before delivering the next event.
     */
    override suspend fun emit(value: Unit) {
        container.aiCopilot.recommendChargersOnRoute()
    }
}
