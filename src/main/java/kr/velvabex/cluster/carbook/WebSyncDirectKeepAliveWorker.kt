/*
 * Keeps each web sync source's login session alive by sending its stored WebView cookies to a
 * fixed page and merging any Set-Cookie replies back into the shared CookieManager. schedule
 * enqueues one unique 15-minute periodic job that needs a network connection. WorkManager then
 * runs doWork on the IO dispatcher, which pings the sources one after another and records each
 * one's time and HTTP status in shared preferences. Missing cookies and failures are skipped or
 * logged, so every run reports success.
 */
package kr.velvabex.cluster.carbook

import android.content.Context
import android.util.Log
import android.webkit.CookieManager
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.velvabex.cluster.ui.carbook.WebSyncSource
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit

class WebSyncDirectKeepAliveWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // If the CookieManager cannot be obtained, the run ends as a success without pinging
        // anything.
        val cm = runCatching { CookieManager.getInstance() }.getOrNull() ?: return@withContext Result.success()
        val client = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .followRedirects(false)
            .build()

        // Pages requested with each source's stored cookies to keep its session alive.
        val targets = listOf(
            WebSyncSource.HIPASS to "https://www.hipass.co.kr/main.do",
            WebSyncSource.EV_OR_KR to "https://ev.or.kr/nportal/mngInqire/initBillSearchAction.do",
            WebSyncSource.NAVER_PAY to "https://pay.naver.com/pc/history"
        )

        val prefs = applicationContext.getSharedPreferences("naepyeon_web_sync_meta", 0)
        for ((src, pingUrl) in targets) {
            val cookie = runCatching { cm.getCookie(src.cookieDomain) }.getOrNull().orEmpty()
            // A source with no stored cookie has no session to refresh, so its preference entries
            // are left untouched.
            if (cookie.isBlank()) continue
            try {
                val request = Request.Builder()
                    .url(pingUrl)
                    .header("Cookie", cookie)
                    .header("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/126.0 Mobile Safari/537.36")
                    .get()
                    .build()
                client.newCall(request).execute().use { resp ->
                    resp.headers("Set-Cookie").forEach { raw ->
                        runCatching { cm.setCookie(src.cookieDomain, raw) }
                    }
                    // Flushing persists the merged cookies before the worker finishes.
                    runCatching { cm.flush() }
                    // Keys are built from the enum name, so HIPASS is stored under
                    // HIPASS_keepalive_ms and HIPASS_keepalive_code.
                    prefs.edit()
                        .putLong(src.name + "_keepalive_ms", System.currentTimeMillis())
                        .putInt(src.name + "_keepalive_code", resp.code)
                        .apply()
                    Log.d("WebSyncKeepAlive", "${src.name} ping HTTP ${resp.code}")
                }
            } catch (t: Throwable) {
                Log.w("WebSyncKeepAlive", "${src.name} ping skipped: ${t.message}")
            }
        }
        Result.success()
    }

    companion object {
        private const val UNIQUE_NAME = "naepyeonc_websync_keepalive_15m"

        fun schedule(context: Context) {
            val req = PeriodicWorkRequestBuilder<WebSyncDirectKeepAliveWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork(UNIQUE_NAME, ExistingPeriodicWorkPolicy.KEEP, req)
        }
    }
}
