/*
 * Saves the dual-audio target picked by its position in audioTargets.
 */
package kr.velvabex.cluster.ui.settings

import kotlin.enums.EnumEntries
import kr.velvabex.cluster.core.settings.DualAudioTarget
import kr.velvabex.cluster.di.AppContainer

suspend fun setDualAudioTarget(container: AppContainer, audioTargets: EnumEntries<DualAudioTarget>, idx: Int) {
    // An out-of-range idx makes the lookup throw inside the update lambda.
    container.settingsRepo.update {
        it.copy(
            dualAudioTarget = audioTargets[idx]
        )
    }
}
