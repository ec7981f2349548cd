/*
 * Stores on as noChangeEnabled, and copy keeps every other settings field unchanged.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun settingsOnFlagUpdateA(container: AppContainer, on: Boolean)= container.settingsRepo.update { it.copy(noChangeEnabled = on) }
