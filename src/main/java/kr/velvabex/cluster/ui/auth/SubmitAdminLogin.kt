/*
 * Drives the admin login form. It sets the loading flag, stores a typed server URL under the
 * active mode, and calls the auth repository. Success dismisses the form, and failure is reported
 * through the error state.
 */
package kr.velvabex.cluster.ui.auth

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kr.velvabex.cluster.auth.LoginResult
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.di.AppContainer

/** Submits admin login; saves custom URL to appropriate field for the current mode. */
internal suspend fun submitAdminLogin(
    c: AppContainer,
    onDismiss: () -> Unit,
    loading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
    settings: State<AppSettings>,
    serverUrlInput: MutableState<String>,
    username: MutableState<String>,
    password: MutableState<String>,
    keepLoggedIn: MutableState<Boolean>,
) {
    loading.value = true
    errorMsg.value = null
    // Persist custom URL to the correct field based on active mode
    when (settings.value.endpointMode) {
        // A blank input leaves the stored URL unchanged. Only NAS and LOCAL_DEV modes keep a
        // custom URL, so other modes ignore the field.
        EndpointMode.NAS -> if (serverUrlInput.value.isNotBlank())
            c.settingsRepo.update { it.copy(nasServerUrl = serverUrlInput.value.trim()) }
        EndpointMode.LOCAL_DEV -> if (serverUrlInput.value.isNotBlank())
            c.settingsRepo.update { it.copy(localDevServerUrl = serverUrlInput.value.trim()) }
        else -> {}
    }
    // The username is trimmed, but the password is sent exactly as typed.
    when (val res = c.authRepository.login(username.value.trim(), password.value, keepLoggedIn.value)) {
        is LoginResult.Success -> onDismiss()
        is LoginResult.Failure -> errorMsg.value = res.message
    }
    loading.value = false
}
