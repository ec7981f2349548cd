/*
 * Saves the voice gender at position idx of genders into persisted settings.
 */
package kr.velvabex.cluster.ui.settings

import kotlin.enums.EnumEntries
import kr.velvabex.cluster.core.settings.VoiceGender
import kr.velvabex.cluster.di.AppContainer

internal suspend fun setVoiceGender(
    container: AppContainer,
    genders: EnumEntries<VoiceGender>,
    idx: Int,
) {
    // An idx outside the range of genders throws.
    container.settingsRepo.update { cur ->
        cur.copy(voiceGender = genders[idx])
    }
}
