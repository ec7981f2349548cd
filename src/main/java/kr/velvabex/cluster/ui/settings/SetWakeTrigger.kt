/*
 * Saves the wake trigger at position idx of triggers into persisted settings.
 */
package kr.velvabex.cluster.ui.settings

import kotlin.enums.EnumEntries
import kr.velvabex.cluster.core.settings.ClusterWakeTrigger
import kr.velvabex.cluster.di.AppContainer

internal suspend fun setWakeTrigger(
    container: AppContainer,
    triggers: EnumEntries<ClusterWakeTrigger>,
    idx: Int,
) {
    // An idx outside the range of triggers throws.
    container.settingsRepo.update { cur -> cur.copy(clusterWakeTrigger = triggers[idx]) }
}
