/*
 * Clears WebSyncRuntimeBus.manualSheetOpen when the owning DisposableEffect is disposed.
 */
package kr.velvabex.cluster.ui.carbook

import androidx.compose.runtime.DisposableEffectResult

/** 수동 WebSync 시트가 닫힐 때 버스의 시트 열림 플래그를 내린다. */
class ManualSheetCloseEffect : DisposableEffectResult {
    override fun dispose() {
        WebSyncRuntimeBus.manualSheetOpen.value = false
    }
}
