/*
 * Saves the entry at position idx of navApps as the default navigation app.
 */
package kr.velvabex.cluster.ui.settings

import kotlin.enums.EnumEntries
import kr.velvabex.cluster.core.settings.DefaultNavApp
import kr.velvabex.cluster.di.AppContainer

/**
 * idx must lie within navApps, or the lookup throws.
 */
internal suspend fun setDefaultNavApp(container: AppContainer, navApps: EnumEntries<DefaultNavApp>, idx: Int) {
    container.settingsRepo.update { it.copy(defaultNavApp = navApps[idx]) }
}
