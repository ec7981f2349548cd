/*
 * Shares one process-wide flag, starting false, for whether the manual sheet is open.
 */
package kr.velvabex.cluster.ui.carbook

import kotlinx.coroutines.flow.MutableStateFlow

/** 웹 동기화 세션에서 in-memory 로 보관하는 런타임 신호. */
internal object WebSyncRuntimeBus {
    val manualSheetOpen = MutableStateFlow(false)
}
