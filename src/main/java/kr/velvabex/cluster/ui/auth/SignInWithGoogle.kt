/*
 * Runs Google sign-in, then exchanges the returned ID token for a session through the auth
 * repository. A spinner flag and any error message are shown along the way.
 */
package kr.velvabex.cluster.ui.auth

import android.content.Context
import kr.velvabex.cluster.auth.GoogleSignInHelper
import kr.velvabex.cluster.auth.GoogleSignInResult
import kr.velvabex.cluster.auth.LoginResult
import kr.velvabex.cluster.di.AppContainer

/** Launches the Google Sign-In flow and handles all result variants. */
internal suspend fun googleLoginFlow(
    context: Context,
    c: AppContainer,
    setLoading: (Boolean) -> Unit,
    setError: (String?) -> Unit,
) {
    setLoading(true)
    setError(null)
    try {
        when (val gRes = GoogleSignInHelper.signIn(context)) {
            is GoogleSignInResult.Success -> {
                // Google logins always ask to stay logged in. A success needs no action here.
                when (val res = c.authRepository.loginWithGoogle(gRes.idToken, keepLoggedIn = true)) {
                    is LoginResult.Success -> {}
                    is LoginResult.Failure -> setError(res.message)
                }
            }
            is GoogleSignInResult.Cancelled -> { /* user cancelled — do nothing */ }
            is GoogleSignInResult.Error -> setError(gRes.message)
        }
    } finally {
        // This runs in finally so the spinner flag clears even if sign-in throws.
        setLoading(false)
    }
}
