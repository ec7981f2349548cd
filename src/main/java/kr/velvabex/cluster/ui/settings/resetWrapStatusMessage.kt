/*
 * Clears customWrapFileName in the stored settings, then sets the shared status message, which is set
 * only if update returns without throwing.
 */
package kr.velvabex.cluster.ui.settings

import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.di.AppContainer

/**
 * 커스텀 랩핑 설정을 해제하고 상태 메시지를 갱신한다.
 */
@Suppress("MagicNumber")
suspend fun resetWrapStatusMessage(container: AppContainer, wrapStatusMsg: MutableState<String>) {
    container.settingsRepo.update {
        it.copy(customWrapFileName = null)
    }
    wrapStatusMsg.value = "커스텀 랩핑을 해제했습니다."
}
