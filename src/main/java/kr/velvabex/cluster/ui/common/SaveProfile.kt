/*
 * Saves profile edits by renaming the account when needed, storing the avatar choice in settings,
 * then closing the editor by clearing its flag.
 */
package kr.velvabex.cluster.ui.common

import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.auth.AuthSession
import kr.velvabex.cluster.di.AppContainer

/** 닉네임/프로필 사진 저장 및 편집 닫기 */
internal suspend fun saveProfile(
    newNick: String,
    session: AuthSession,
    container: AppContainer,
    presetId: String,
    photoFile: String,
    showProfileEditor: MutableState<Boolean>,
) {
    // Blank or unchanged nicknames skip the rename; the untrimmed value is compared, so " Bob"
    // differs from "Bob".
    if (newNick.isNotBlank() && newNick != session.displayName) {
        container.authRepository.updateDisplayName(newNick)
    }
    container.settingsRepo.update {
        it.copy(
            profileAvatarPreset = presetId,
            profilePhotoFileName = photoFile,
        )
    }
    showProfileEditor.value = false
}
