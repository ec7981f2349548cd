/*
 * Applies a decoded spec's color as non-manual and drops any wrap image.
 */
package kr.velvabex.cluster.ui.settings

import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.vehicle.DecodedTeslaSpec

internal suspend fun applyDecodedColor(
    container: AppContainer,
    spec: DecodedTeslaSpec,
    wrapStatusMsg: MutableState<String?>,
) {
    container.settingsRepo.update {
        // A null exteriorColor keeps the current color.
        it.copy(
            teslaCarColor = spec.exteriorColor ?: it.teslaCarColor,
            userCustomColorOverride = false,
            customWrapFileName = null,
        )
    }
    // Clears the shown wrap status after storing.
    wrapStatusMsg.value = null
}
