/*
 * Runs a daily Google backup of the car book as a WorkManager job. scheduleDailyAutoBackup
 * enqueues or cancels the periodic request. Each run reads the current car-book and trip state
 * from the app container and fetches an access token without showing any UI. It then uploads
 * through GoogleDriveSheetsSync and writes the outcome back into the backup metadata, so the next
 * run reuses the same spreadsheet.
 */
package kr.velvabex.cluster.carbook

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.Scope
import kotlinx.coroutines.suspendCancellableCoroutine
import kr.velvabex.cluster.VelvaBexApp
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume

/**
 * 매일(24시간 주기) Google OAuth silent token으로 백업을 시도합니다.
 * 토큰이 없거나 만료/동의 필요하면 조용히 종료(다음 날 재시도).
 */
class CarBookBackupWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        // Any missing precondition (wrong application type, auto-backup off, no silent token) ends
        // with success, so WorkManager does not retry and the next attempt comes in the next daily
        // period.
        val app = applicationContext as? VelvaBexApp ?: return Result.success()
        val container = app.container
        val state = container.carBookRepository.state.value
        if (!state.googleBackup.autoBackupEnabled) return Result.success()
        val token = requestSilentAccessToken(applicationContext) ?: return Result.success()
        val parking = container.tripAndParkingRepo.state.value.recentTrips
        val result = GoogleDriveSheetsSync.uploadToGoogleSheets(
            accessToken = token,
            state = state,
            trips = parking,
            existingSpreadsheetId = state.googleBackup.spreadsheetId.ifBlank { null },
        )
        // A blank id or URL from the upload keeps the stored one, and the timestamp advances only
        // on success, while the message is always replaced; a failed upload keeps the old
        // lastBackupAtMs but records its own message.
        container.carBookRepository.updateGoogleBackupMeta { meta ->
            meta.copy(
                spreadsheetId = result.spreadsheetId.ifBlank { meta.spreadsheetId },
                spreadsheetUrl = result.spreadsheetUrl.ifBlank { meta.spreadsheetUrl },
                lastBackupAtMs = if (result.success) System.currentTimeMillis() else meta.lastBackupAtMs,
                lastBackupStatus = result.message,
            )
        }
        // Only an upload failure asks WorkManager to retry, with backoff, before the next period.
        return if (result.success) Result.success() else Result.retry()
    }

    companion object {
        private const val UNIQUE_WORK_NAME = "naepyeon_carbook_gdrive_daily_backup"

        fun scheduleDailyAutoBackup(context: Context, enabled: Boolean) {
            val wm = WorkManager.getInstance(context.applicationContext)
            if (!enabled) {
                wm.cancelUniqueWork(UNIQUE_WORK_NAME)
                return
            }
            val c = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val daily = PeriodicWorkRequestBuilder<CarBookBackupWorker>(24, TimeUnit.HOURS)
                .setConstraints(c)
                .build()
            // UPDATE keeps a single job under this unique name, so calling this again changes its
            // spec instead of adding a second daily backup.
            wm.enqueueUniquePeriodicWork(UNIQUE_WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, daily)
        }

        suspend fun requestSilentAccessToken(context: Context): String? = suspendCancellableCoroutine { cont ->
            val request = AuthorizationRequest.builder()
                .setRequestedScopes(listOf(Scope("https://www.googleapis.com/auth/drive.file")))
                .build()
            Identity.getAuthorizationClient(context).authorize(request)
                .addOnSuccessListener { result ->
                    val token = if (result.hasResolution()) null else result.accessToken
                    if (cont.isActive) cont.resume(token)
                }
                .addOnFailureListener {
                    if (cont.isActive) cont.resume(null)
                }
        }
    }
}
