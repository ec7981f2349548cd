/*
 * Persists the chosen voice gender by changing only that field of the current settings.
 */
package kr.velvabex.cluster.ui.pairing

import kr.velvabex.cluster.core.settings.VoiceGender
import kr.velvabex.cluster.di.AppContainer

/**
 * 음성 성별 [VoiceGender] 를 설정에 저장한다.
 */
suspend fun saveVoiceGender(container: AppContainer, gender: VoiceGender) {
    container.settingsRepo.update { it.copy(voiceGender = gender) }
}
