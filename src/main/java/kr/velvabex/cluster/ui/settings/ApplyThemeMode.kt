/*
 * Sets the cluster theme to the entry at position idx.
 */
package kr.velvabex.cluster.ui.settings

import kotlin.enums.EnumEntries
import kr.velvabex.cluster.core.settings.ClusterThemeMode
import kr.velvabex.cluster.di.AppContainer

internal suspend fun applyThemeMode(container: AppContainer, themeModes: EnumEntries<ClusterThemeMode>, idx: Int) {
    // An idx outside the entries' range throws when indexed.
    container.settingsRepo.update { it.copy(clusterThemeMode = themeModes[idx]) }
}
