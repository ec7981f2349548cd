/*
 * Each helper stores one boolean settings flag through a copy of the current settings.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun AppContainer.updateSettingsFlagFirst(
    value: Boolean,
) = settingsRepo.update { it.copy(settingsFlagFirst = value) }

internal suspend fun AppContainer.updateSettingsFlagSecond(
    value: Boolean,
) = settingsRepo.update { it.copy(settingsFlagSecond = value) }
