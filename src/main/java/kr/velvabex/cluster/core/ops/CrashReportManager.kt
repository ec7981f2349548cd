/*
 * Keeps at most one crash report, under a fixed file name in app-private storage. The handler set
 * by install fills the file and the suspend upload call reads it, so the two share only that file
 * and never call each other. install has to run before a crash for anything to be saved. A newer
 * crash replaces an unsent report, so only the latest one is uploaded.
 */
package kr.velvabex.cluster.core.ops

import android.content.Context
import android.os.Build
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.coroutines.cancellation.CancellationException
import kr.velvabex.cluster.core.network.NasHttpClient
import org.json.JSONObject

/**
 * Crash reporting without third-party SDKs.
 *
 * How it works:
 * 1) [install] sets a default uncaught exception handler.
 * 2) On crash, we write a small JSON blob into app-private storage.
 * 3) [uploadPendingIfAny] uploads it to NAS and deletes it.
 *
 * NAS endpoint: POST /api/v1/app/crash-reports
 */
object CrashReportManager {
    private const val CRASH_FILE_NAME = "pending_crash_report.json"

    @Volatile private var installed: Boolean = false

    fun install(context: Context) {
        // Later calls return here, so the handler is not wrapped around itself and prev stays the
        // handler that existed before the first install.
        if (installed) return
        installed = true

        // The application context keeps the long-lived handler from holding on to a short-lived
        // Activity context.
        val appCtx = context.applicationContext
        // Captured before the replacement so each crash is still handed on to it after the report
        // is written.
        val prev = Thread.getDefaultUncaughtExceptionHandler()

        Thread.setDefaultUncaughtExceptionHandler { t: Thread, e: Throwable ->
            try {
                val sw = StringWriter()
                e.printStackTrace(PrintWriter(sw))
                val trace = sw.toString()

                val payload = JSONObject().apply {
                    put("appVersion", "1.6.62-debug")
                    put("versionCode", 453)
                    put("androidVersion", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                    put("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}".trim())

                    put("threadName", t.name)
                    // Anonymous classes have a blank simpleName, so they fall back to "Exception".
                    put("errorType", e::class.java.simpleName.ifBlank { "Exception" })
                    // The caps of 500 characters for the message and 8000 for the trace keep the
                    // blob small, for example a 12000-character trace keeps only its first 8000
                    // characters.
                    put("message", (e.message ?: e.toString()).take(500))
                    put("stacktrace", trace.take(8000))
                }

                val f = File(appCtx.filesDir, CRASH_FILE_NAME)
                // writeText overwrites, which is why only the latest crash survives.
                f.writeText(payload.toString())
            } catch (_: Throwable) {
                // MUST NOT throw from crash handler
            }

            // Chain to previous handler
            prev?.uncaughtException(t, e)
        }
    }

    suspend fun uploadPendingIfAny(context: Context, httpClient: NasHttpClient, username: String?) {
        val appCtx = context.applicationContext
        val f = File(appCtx.filesDir, CRASH_FILE_NAME)
        // Without a pending file there is no read and no network call.
        if (!f.exists()) return

        try {
            val raw = f.readText()
            if (raw.isBlank()) {
                f.delete()
                return
            }

            val json = JSONObject(raw)
            // The username is added only at upload time, because the crash handler has no access
            // to it, and a null or blank value leaves the field out.
            if (!username.isNullOrBlank()) json.put("username", username)

            // Upload; if it fails we keep the file so we can retry next launch.
            httpClient.postRaw("/api/v1/app/crash-reports", json.toString())

            // Delete only on success.
            f.delete()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            // Network error or corrupt file; keep for next attempt.
        }
    }
}
