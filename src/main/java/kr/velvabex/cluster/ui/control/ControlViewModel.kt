/*
 * State the vehicle control page reads: the automation state from the repository, and the car's
 * position from the instrument snapshot.
 */
package kr.velvabex.cluster.ui.control

import kotlinx.coroutines.flow.StateFlow
import kr.velvabex.cluster.automation.AutomationRepository
import kr.velvabex.cluster.automation.AutomationState
import kr.velvabex.cluster.core.model.InstrumentSnapshot

class ControlViewModel(automationRepository: AutomationRepository) {
    val automationState: StateFlow<AutomationState> = automationRepository.state
}

/** The car's last position; both values are null until a fix arrives. */
data class ControlSnapshot(
    val latitude: Double?,
    val longitude: Double?,
) {
    companion object {
        fun from(snapshot: InstrumentSnapshot): ControlSnapshot = ControlSnapshot(snapshot.currentLat, snapshot.currentLon)
    }
}
