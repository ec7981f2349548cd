/*
 * Drives the admin login form. It sets the loading flag, stores a typed server URL under the
 * active mode, and calls the auth repository. Success dismisses the form, and failure is reported
 * through the error state.
 */
package kr.velvabex.cluster.ui.auth

import kr.velvabex.cluster.auth.LoginResult
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.EndpointMode
import kr.velvabex.cluster.di.AppContainer

/** Submits admin login; saves custom URL to appropriate field for the current mode. */
internal suspend fun adminLoginFlow(
    c: AppContainer,
    onDismiss: () -> Unit,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    settings: AppSettings,
    serverDraft: String,
    loginId: String,
    loginPassword: String,
    persistSession: Boolean,
) {
    setLoading(true)
    setError(null)
    // Persist custom URL to the correct field based on active mode
    when (settings.endpointMode) {
        // A blank input leaves the stored URL unchanged. Only NAS and LOCAL_DEV modes keep a
        // custom URL, so other modes ignore the field.
        EndpointMode.NAS -> if (serverDraft.isNotBlank())
            c.settingsRepo.update { it.copy(nasBaseUrl = serverDraft.trim()) }
        EndpointMode.LOCAL_DEV -> if (serverDraft.isNotBlank())
            c.settingsRepo.update { it.copy(localDevBaseUrl = serverDraft.trim()) }
        else -> {}
    }
    // The username is trimmed, but the password is sent exactly as typed.
    when (val res = c.authRepository.login(loginId.trim(), loginPassword, persistSession)) {
        is LoginResult.Success -> onDismiss()
        is LoginResult.Failure -> setError(res.message)
    }
    setLoading(false)
}
