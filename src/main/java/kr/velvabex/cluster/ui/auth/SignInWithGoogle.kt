/*
 * Runs Google sign-in, then exchanges the returned ID token for a session through the auth
 * repository. A spinner flag and any error message are shown along the way.
 */
package kr.velvabex.cluster.ui.auth

import android.content.Context
import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.auth.GoogleSignInHelper
import kr.velvabex.cluster.auth.GoogleSignInResult
import kr.velvabex.cluster.auth.LoginResult
import kr.velvabex.cluster.di.AppContainer

/** Launches the Google Sign-In flow and handles all result variants. */
internal suspend fun signInWithGoogle(
    context: Context,
    c: AppContainer,
    googleLoading: MutableState<Boolean>,
    errorMsg: MutableState<String?>,
) {
    googleLoading.value = true
    errorMsg.value = null
    try {
        when (val gRes = GoogleSignInHelper.signIn(context)) {
            is GoogleSignInResult.Success -> {
                // Google logins always ask to stay logged in. A success needs no action here.
                when (val res = c.authRepository.loginWithGoogle(gRes.idToken, keepLoggedIn = true)) {
                    is LoginResult.Success -> {}
                    is LoginResult.Failure -> errorMsg.value = res.message
                }
            }
            is GoogleSignInResult.Cancelled -> { /* user cancelled — do nothing */ }
            is GoogleSignInResult.Error -> errorMsg.value = gRes.message
        }
    } finally {
        // This runs in finally so the spinner flag clears even if sign-in throws.
        googleLoading.value = false
    }
}
