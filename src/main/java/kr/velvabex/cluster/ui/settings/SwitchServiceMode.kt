/*
 * Applies one service-mode choice from the settings screen inside a coroutine.
 */
package kr.velvabex.cluster.ui.settings

import android.content.Context
import android.widget.Toast
import kr.velvabex.cluster.core.model.ServiceMode
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.di.AppContainer

/**
 * 서비스 모드를 저장한다. ESP32 모드로 바뀌면 폰 연동을 단독(STANDALONE) 역할로 재시작하고,
 * 그 외 모드에서는 BLE 연결을 중지한다.
 */
internal suspend fun switchServiceMode(
    container: AppContainer,
    nextMode: ServiceMode,
    wasDualPhone: Boolean,
    context: Context,
) {
    // The mode is saved before any link call, so the choice persists even if a later call fails.
    container.settingsRepo.update { it.withServiceMode(nextMode) }
    if (nextMode == ServiceMode.ESP32_BLE) {
        container.dualPhoneLink.forceRestart(PhoneRole.STANDALONE)
        // The toast shows only when the caller says dual-phone mode was on; the restart above runs
        // either way.
        if (wasDualPhone) {
            Toast.makeText(
                context, "투폰 모드가 해제되고 ESP32 보조 계기판 연동으로 전환되었습니다.", Toast.LENGTH_SHORT,
            ).show()
        }
    } else {
        container.bleLink.stop()
    }
}
