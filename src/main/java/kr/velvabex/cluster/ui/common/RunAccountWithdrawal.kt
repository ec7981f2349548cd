/*
 * Withdraws the account, and only on success signs out of Google, clears the stored avatar, and
 * swaps the withdrawal dialog for a completion alert.
 */
package kr.velvabex.cluster.ui.common

import android.content.Context
import androidx.compose.runtime.MutableState
import kr.velvabex.cluster.auth.GoogleSignInHelper
import kr.velvabex.cluster.di.AppContainer

/** 회원 탈퇴 후 로그아웃 및 아바타 설정 초기화 */
internal suspend fun runAccountWithdrawal(
    container: AppContainer,
    finalReason: String,
    context: Context,
    withdrawBusy: MutableState<Boolean>,
    withdrawError: MutableState<String?>,
    showWithdrawDialog: MutableState<Boolean>,
    showWithdrawCompleteAlert: MutableState<Boolean>,
) {
    withdrawBusy.value = true
    // The previous error is cleared before the call, so a stale message never shows alongside a
    // new attempt.
    withdrawError.value = null
    val res = container.authRepository.withdrawAccount(finalReason)
    // The busy flag drops before the result is checked, so it resets on both success and failure.
    withdrawBusy.value = false
    if (res.isFailure) {
        withdrawError.value = res.exceptionOrNull()?.message ?: "탈퇴 처리 중 오류가 발생했습니다."
        // On failure the dialog stays open with the error shown, and no sign-out or avatar reset
        // happens.
        return
    }
    GoogleSignInHelper.signOut(context)
    container.settingsRepo.update {
        it.copy(
            profileAvatarPreset = "",
            profilePhotoFileName = null,
        )
    }
    showWithdrawDialog.value = false
    showWithdrawCompleteAlert.value = true
}
