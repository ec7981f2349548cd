/*
 * Passes the info in the OTA UI state's value, read when called, to downloadAndInstall.
 */
package kr.velvabex.cluster.ui

import androidx.compose.runtime.State
import kr.velvabex.cluster.di.AppContainer
import kr.velvabex.cluster.ota.OtaUiState

suspend fun downloadOtaUpdate(
    container: AppContainer,
    otaUiState: State<OtaUiState>,
) = container.otaManager.downloadAndInstall(otaUiState.value.info)
