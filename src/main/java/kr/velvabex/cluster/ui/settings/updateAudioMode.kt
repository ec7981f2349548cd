/*
 * Saves the alert audio mode found at position idx of audioModes into the stored settings.
 */
package kr.velvabex.cluster.ui.settings

import kotlin.enums.EnumEntries
import kr.velvabex.cluster.core.settings.AlertAudioMode
import kr.velvabex.cluster.di.AppContainer

internal suspend fun updateAudioMode(
    container:    AppContainer,
    audioModes:   EnumEntries<AlertAudioMode>,
    idx:          Int,
) {
    container.settingsRepo.update {
        // An idx outside audioModes' range throws IndexOutOfBoundsException inside the update
        // block.
        it.copy(alertAudioMode = audioModes[idx])
    }
}
