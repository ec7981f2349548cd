/*
 * Picks an overspeed flash mode by its position in the entries list and stores it in settings.
 */
package kr.velvabex.cluster.ui.settings

import kotlin.enums.EnumEntries
import kr.velvabex.cluster.core.settings.OverspeedFlashMode
import kr.velvabex.cluster.di.AppContainer

internal suspend fun setOverspeedFlashMode(container: AppContainer, flashModes: EnumEntries<OverspeedFlashMode>, idx: Int) {
    // idx must lie in 0 until flashModes.size, or the lookup throws before any update happens.
    container.settingsRepo.update { it.copy(overspeedFlashMode = flashModes[idx]) }
}
