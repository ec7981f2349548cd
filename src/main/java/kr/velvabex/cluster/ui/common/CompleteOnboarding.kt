/*
 * Finishes onboarding by saving the trimmed nickname and the avatar selection while the saving
 * flag is raised, then invokes the completion callback.
 */
package kr.velvabex.cluster.ui.common

import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.auth.AuthSession
import kr.velvabex.cluster.di.AppContainer

/** 온보딩 프로필 저장 후 완료 콜백 호출 */
internal suspend fun completeOnboarding(
    session: AuthSession,
    container: AppContainer,
    onDone: () -> Unit,
    saving: MutableState<Boolean>,
    nickname: MutableState<String>,
    presetId: MutableState<String>,
    photoFile: MutableState<String>,
) {
    saving.value = true
    // Trimming first means whitespace-only input counts as blank and is never sent as a display
    // name.
    val cleanNick = nickname.value.trim()
    if (cleanNick.isNotBlank() && cleanNick != session.displayName) {
        container.authRepository.updateDisplayName(cleanNick)
    }
    container.settingsRepo.update {
        it.copy(
            profileAvatarPreset = presetId.value,
            profilePhotoFileName = photoFile.value,
        )
    }
    saving.value = false
    onDone()
}
