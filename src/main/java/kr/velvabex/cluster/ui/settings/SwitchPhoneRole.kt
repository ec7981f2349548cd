/*
 * Runs a role change in a fixed order: optional BLE stop, saved role update, link restart with the
 * new role, optional toast, then navigation back.
 */
package kr.velvabex.cluster.ui.settings

import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.di.AppContainer

/**
 * 폰 역할 전환.
 * ESP32 연결 중이었고 단독 모드로 가는 것이 아니면 BLE 연결을 먼저 해제한다.
 * 역할을 저장한 뒤 듀얼 폰 링크를 새 역할로 재시작하고, 연결 해제 + 전환 안내를 한 번에 알린다.
 * 클러스터 표시 역할로 바뀌면 이전 화면으로 돌아간다.
 */
suspend fun switchPhoneRole(
    wasEsp32: Boolean,
    role: PhoneRole,
    container: AppContainer,
    context: android.content.Context,
    onBack: () -> Unit
) {
    // The toast below uses the same condition, so it shows only when this stop ran; a STANDALONE
    // target never stops the BLE link.
    if (wasEsp32 && role != PhoneRole.STANDALONE) container.bleLink.stop()
    container.settingsRepo.update { it.withPhoneRole(role) }
    container.dualPhoneLink.forceRestart(role)
    if (wasEsp32 && role != PhoneRole.STANDALONE) {
        android.widget.Toast.makeText(
            context,
            "ESP32 연결이 해제되고 ${role.label}(으)로 전환되었습니다.",
            android.widget.Toast.LENGTH_SHORT
        ).show()
    }
    if (role == PhoneRole.CLUSTER_DISPLAY) onBack()
}
