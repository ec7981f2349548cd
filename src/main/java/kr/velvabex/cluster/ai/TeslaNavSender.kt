/*
 * Hands a destination or a prompt text off to outside targets, trying channels in a fixed order
 * and reporting the one that worked as a SendResult. sendDestinationToTeslaNav tries an HTTP share
 * command when both vin and key are given, then a text share to the TESLA_APP_PKG package, then
 * any map app through a geo URI. openExternalAiAppWithContext copies the prompt to the clipboard,
 * then shares to or launches the first installed app of CHATGPT_APP_PKG and GEMINI_APP_PKG. Every
 * failure is caught and turned into the next step.
 */
package kr.velvabex.cluster.ai

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object TeslaNavSender {
    private const val TESLA_APP_PKG = "com.teslamotors.tesla"
    private const val CHATGPT_APP_PKG = "com.openai.chatgpt"
    private const val GEMINI_APP_PKG = "com.google.android.apps.bard"

    /**
     * One client is shared by every call. Connects give up after 10 seconds and reads after 15, so
     * a hung request ends as an exception, which becomes false below.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * ok says whether any channel worked, method tags which one did, and message is the text to
     * show the user.
     */
    data class SendResult(
        val ok: Boolean,
        val method: String,
        val message: String,
    )

    suspend fun sendDestinationToTeslaNav(
        context: Context,
        name: String,
        lat: Double,
        lon: Double,
        vin: String = "",
        tessieApiKey: String = "",
    ): SendResult {
        // A blank or whitespace-only name becomes a fixed default label, so the messages below
        // never show empty brackets.
        val cleanName = name.trim().ifBlank { "내편 추천 경유지" }
        val mapsUrl = "https://maps.google.com/?q=$lat,$lon"

        // 1. Tessie 클라우드 API 호출
        if (vin.isNotBlank() && tessieApiKey.isNotBlank()) {
            // execute() blocks, so the request runs on the IO dispatcher. Any exception, such as a
            // timeout or a malformed URL, gives false through getOrDefault.
            val tessieSent = withContext(Dispatchers.IO) {
                runCatching {
                    // For example, "Cafe" at 37.5, 127.0 gives "Cafe (37.5,127.0)", which encodes
                    // to "Cafe+%2837.5%2C127.0%29".
                    val encodedName = URLEncoder.encode("$cleanName ($lat,$lon)", "UTF-8")
                    val tessieUrl = "https://api.tessie.com/${vin.trim()}/command/share?value=$encodedName"
                    val req = Request.Builder()
                        .url(tessieUrl)
                        .header("Authorization", "Bearer ${tessieApiKey.trim()}")
                        .post(ByteArray(0).toRequestBody(null))
                        .build()
                    // use closes the response. Any non-2xx status counts as false and falls
                    // through to the app share.
                    http.newCall(req).execute().use { it.isSuccessful }
                }.getOrDefault(false)
            }
            if (tessieSent) {
                return SendResult(
                    ok = true,
                    method = "TESSIE_API",
                    message = "[$cleanName]을(를) 테슬라 내비게이션으로 즉시 전송했습니다.",
                )
            }
        }

        // 2. Tesla 앱이 설치되어 있으면 전용 전송 메뉴 호출 (Fallback)
        val teslaInstalled = isPackageInstalled(context, TESLA_APP_PKG)
        if (teslaInstalled) {
            // startActivity throws if no activity in that package accepts text/plain SEND. That
            // counts as failure, and the geo step runs next.
            val ok = runCatching {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    setPackage(TESLA_APP_PKG)
                    putExtra(Intent.EXTRA_SUBJECT, cleanName)
                    putExtra(Intent.EXTRA_TEXT, "$cleanName\n$mapsUrl")
                    // The context may not be an Activity, and starting an activity from such a
                    // context needs FLAG_ACTIVITY_NEW_TASK.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                true
            }.getOrDefault(false)
            if (ok) {
                return SendResult(
                    ok = true,
                    method = "TESLA_APP",
                    message = "Tesla 앱을 통해 [$cleanName]을(를) 차량 내비로 전송합니다.",
                )
            }
        }

        // 3. 표준 지오 URI로 지도 앱 열기 (Fallback)
        val geoOk = runCatching {
            val encodedName = URLEncoder.encode(cleanName, "UTF-8")
            // For 37.5, 127.0 and "Cafe" this gives geo:37.5,127.0?q=37.5,127.0(Cafe).
            val geo = Uri.parse("geo:$lat,$lon?q=$lat,$lon($encodedName)")
            val intent = Intent(Intent.ACTION_VIEW, geo).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        }.getOrDefault(false)
        if (geoOk) {
            return SendResult(
                ok = true,
                method = "MAP_FALLBACK",
                message = "Tesla 앱이 없어 지도 앱으로 [$cleanName] 안내를 열었습니다.",
            )
        }

        return SendResult(
            ok = false,
            method = "NONE",
            message = "목적지 전송을 지원하는 앱을 찾지 못했습니다.",
        )
    }

    fun openExternalAiAppWithContext(context: Context, promptText: String): SendResult {
        // 1. 클립보드에 복사 시도
        runCatching {
            val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            clipboard?.setPrimaryClip(ClipData.newPlainText("내편 AI 질문", promptText))
        }

        // If both packages are installed, CHATGPT_APP_PKG wins.
        val targetPkg = when {
            isPackageInstalled(context, CHATGPT_APP_PKG) -> CHATGPT_APP_PKG
            isPackageInstalled(context, GEMINI_APP_PKG) -> GEMINI_APP_PKG
            else -> null
        }

        // 2. 대상 앱이 설치되어 있다면 SEND Intent를 시도
        if (targetPkg != null) {
            val sendSuccess = runCatching {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    setPackage(targetPkg)
                    putExtra(Intent.EXTRA_TEXT, promptText)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                true
            }.isSuccess

            // SEND 인텐트가 실패하면 앱 실행을 시도
            val launched = if (sendSuccess) {
                true
            } else {
                runCatching {
                    // This returns null when the package has no launcher activity, and that counts
                    // as not launched.
                    val launchIntent = context.packageManager.getLaunchIntentForPackage(targetPkg)
                    if (launchIntent != null) {
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(launchIntent)
                        true
                    } else {
                        false
                    }
                }.getOrDefault(false)
            }

            if (launched) {
                return SendResult(
                    ok = true,
                    method = targetPkg,
                    message = "${if (targetPkg == CHATGPT_APP_PKG) "ChatGPT" else "Gemini"} 앱으로 차량 상태와 질문을 전달했습니다. (클립보드 복사 완료)",
                )
            }
        }

        return SendResult(
            ok = false,
            method = "CLIPBOARD",
            message = "ChatGPT/Gemini 앱이 설치되어 있지 않아 질문을 클립보드에 복사했습니다.",
        )
    }

    private fun isPackageInstalled(context: Context, pkg: String): Boolean {
        return runCatching {
            // getPackageInfo throws when the package is absent, which runCatching turns into
            // false.
            context.packageManager.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES)
            true
        }.getOrDefault(false)
    }
}
