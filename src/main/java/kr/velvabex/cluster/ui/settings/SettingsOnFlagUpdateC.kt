/*
 * Stores on as noChangeParkingCongestionEnabled, and copy leaves other settings as they were.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun settingsOnFlagUpdateC(container: AppContainer, on: Boolean)= container.settingsRepo.update { it.copy(noChangeParkingCongestionEnabled = on) }
