/*
 * When the destination is blank, waits three seconds and then resets the low-battery dialog state.
 */
package kr.velvabex.cluster.ui.dashboard

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearLowBatDialogAfterDelay(
    activeDestName: String,
    lastShownLowBatDest: MutableState<String>,
    lowBatDialogActive: MutableState<Boolean>,
) {
    // A non-blank name returns at once and leaves both states untouched.
    if (activeDestName.isBlank()) {
        delay(3000L)
        lastShownLowBatDest.value = ""
        lowBatDialogActive.value = false
    }
}
