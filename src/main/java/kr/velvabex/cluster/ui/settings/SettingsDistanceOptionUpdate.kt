/*
 * Saves the Int of the option at idx as cameraAlertDistanceM and ignores its String, so idx must be a
 * valid index into distOptions.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.di.AppContainer

internal suspend fun settingsDistanceOptionUpdate(container: AppContainer, distOptions: List<Pair<Int, String>>, idx: Int)= container.settingsRepo.update { it.copy(cameraAlertDistanceM = distOptions[idx].first) }
