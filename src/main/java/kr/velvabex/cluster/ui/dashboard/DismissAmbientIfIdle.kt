/*
 * Clears a Compose-held dismissal flag only when both activity states are off.
 */
package kr.velvabex.cluster.ui.dashboard

import androidx.compose.runtime.MutableState

// 둘 다 false → ambient dismiss 해제.
internal fun dismissAmbientIfIdle(
    isDogActiveNow: Boolean,
    isChargingActiveNow: Boolean,
    ambientDismissed: MutableState<Boolean>,
) {
    // If either state is active, the flag stays as it was, whether true or false.
    if (isDogActiveNow || isChargingActiveNow) return
    ambientDismissed.value = false
}
