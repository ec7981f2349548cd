/*
 * Stores the given color marked manual, clearing the wrap image path and status message.
 */
package kr.velvabex.cluster.ui.settings

import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.core.settings.TeslaCarColor
import kr.velvabex.cluster.di.AppContainer

internal suspend fun applyCarColor(
    container: AppContainer,
    carColor: TeslaCarColor,
    wrapStatusMsg: MutableState<String?>,
) {
    container.settingsRepo.update {
        // Unlike applyDecodedColor, this sets the manual flag true.
        it.copy(
            teslaCarColor = carColor,
            userCustomColorOverride = true,
            customWrapFileName = null,
        )
    }
    wrapStatusMsg.value = null
}
