/*
 * Each run delegates to WebSyncSessionKeeper.pingAllConnectedSessions and reports success even if
 * that throws, so WorkManager never retries it.
 */
package kr.velvabex.cluster.carbook

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class WebSyncKeepAliveWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        runCatching {
            WebSyncSessionKeeper.pingAllConnectedSessions(applicationContext)
        }
        return Result.success()
    }
}
