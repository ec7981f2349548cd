/*
 * Stores on as noChangeCorpMatchEnabled, and copy leaves all other settings untouched.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun settingsOnFlagUpdateB(container: AppContainer, on: Boolean)= container.settingsRepo.update { it.copy(noChangeCorpMatchEnabled = on) }
