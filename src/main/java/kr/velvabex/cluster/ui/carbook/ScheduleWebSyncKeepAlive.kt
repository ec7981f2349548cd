/*
 * Forwards a Context to WebSyncDirectKeepAliveWorker.schedule so UI code can queue the keep-alive
 * work.
 */
package kr.velvabex.cluster.ui.carbook

import android.content.Context

import kr.velvabex.cluster.carbook.WebSyncDirectKeepAliveWorker

/** WebSync 직접 동기화 keep-alive 작업을 예약 */
internal fun scheduleWebSyncKeepAlive(context: Context) {
    WebSyncDirectKeepAliveWorker.schedule(context)
}
