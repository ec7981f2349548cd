/*
 * Reacts to text commands matched case-insensitively and ignores unknown ones. Find-charger and
 * dismiss-warning both record in container state when the low-battery warning was dismissed and at
 * what battery percentage. Find-charger and nav-charger launch their handlers in the app scope on
 * IO, while dismiss-EV cancels the find-charger search and hides a charger card.
 */
package kr.velvabex.cluster.di

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal class Esp32CommandCollector(private val container: AppContainer) : FlowCollector<String> {
    override suspend fun emit(cmd: String) {
        when {
            cmd.equals("CMD:FIND_CHARGER", ignoreCase = true) -> {
                container.esp32LowBatDismissedAtMs = System.currentTimeMillis()
                // Falls back to 15 % when the battery level is unknown.
                container.esp32LowBatDismissedPct =
                    container.instrumentEngine.snapshot.value.batteryPercent ?: 15
                // At most one find-charger job runs at a time, so a repeated command while it is
                // active only refreshes the dismissal time and percentage.
                if (container.esp32FindChargerJob?.isActive != true) {
                    container.esp32FindChargerJob = container.appScope.launch(Dispatchers.IO) {
                        container.handleEsp32FindChargerCommand()
                    }
                }
            }
            cmd.equals("CMD:NAV_CHARGER", ignoreCase = true) -> {
                // Unlike find-charger, every nav-charger command launches a new coroutine, even if
                // an earlier one is still running.
                container.appScope.launch(Dispatchers.IO) { container.handleEsp32NavChargerCommand() }
            }
            cmd.equals("CMD:DISMISS_EV", ignoreCase = true) -> {
                container.esp32FindChargerJob?.cancel()
                container.esp32FindChargerJob = null
                container.esp32ChargerResultUntilMs = 0L
                val st = container.aiCopilot.uiState.value
                // Only a visible card showing a charger is dismissed, so other copilot cards stay
                // on screen.
                if (st.isCardVisible &&
                    (st.lowArrivalAlertCharger != null || st.cardCharger != null)
                ) {
                    container.aiCopilot.dismissCard()
                }
            }
            cmd.equals("CMD:DISMISS_WARN", ignoreCase = true) -> {
                container.esp32LowBatDismissedAtMs = System.currentTimeMillis()
                container.esp32LowBatDismissedPct =
                    container.instrumentEngine.snapshot.value.batteryPercent ?: 15
            }
        }
    }
}
