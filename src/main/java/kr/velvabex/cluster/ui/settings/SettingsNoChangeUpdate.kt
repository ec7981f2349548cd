/*
 * Passes the repository's update a copy of the settings with the no-change skip flag cleared.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun settingsNoChangeUpdate(container: AppContainer)= container.settingsRepo.update { it.copy(noChangeSkipEnabled = false) }
