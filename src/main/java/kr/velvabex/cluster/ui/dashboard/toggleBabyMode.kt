/*
 * Flips babyModeEnabled through settingsRepo.update, deriving it from the current settings.
 */
package kr.velvabex.cluster.ui.dashboard

import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.di.AppContainer

/** 애기모드 토글. */
internal suspend fun toggleBabyMode(container: AppContainer) {
    // The copy leaves every other AppSettings field as it was, so true becomes false.
    container.settingsRepo.update { it: AppSettings -> it.copy(babyModeEnabled = !it.babyModeEnabled) }
}
