/*
 * Signs out of Google, then logs out through the auth repository, passing a fixed Korean reason
 * string.
 */
package kr.velvabex.cluster.ui.common

import android.content.Context
import kr.velvabex.cluster.auth.GoogleSignInHelper
import kr.velvabex.cluster.di.AppContainer

/** 계정 로그아웃 */
internal suspend fun logoutAccount(context: Context, container: AppContainer) {
    GoogleSignInHelper.signOut(context)
    container.authRepository.logout("사용자가 로그아웃했습니다.")
}
