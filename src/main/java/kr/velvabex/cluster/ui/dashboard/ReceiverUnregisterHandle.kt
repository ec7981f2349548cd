/*
 * A Compose DisposableEffect result that unregisters a broadcast receiver from the given context
 * when the effect leaves composition or restarts.
 */
package kr.velvabex.cluster.ui.dashboard

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

// dispose 시 리시버 해제 (해제 실패는 무시).
class ReceiverUnregisterHandle(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        // This covers a receiver that was already unregistered or never registered on this
        // context.
        runCatching { context.unregisterReceiver(receiver) }
    }
}
