/*
 * Sets the speed camera alert channel, passing on for both of withAlertChannel's flags so the two
 * always match.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.core.settings.AlertItemKey
import kr.velvabex.cluster.di.AppContainer

internal suspend fun settingsSpeedCameraAlertUpdate(container: AppContainer, on: Boolean)= container.settingsRepo.update { it.withAlertChannel(AlertItemKey.SPEED_CAMERA, on, on) }
