/*
 * Posts one low-importance notification carrying a user keyword, as a trigger signal that
 * automation apps watching notifications can react to. `send` trims and caps the keyword. On
 * Android 13 and above it then checks the notification permission. After that it creates the
 * channel if needed, builds a tap intent back to `MainActivity` and posts under a fixed id. Each
 * new signal therefore replaces the previous one. Failures come back as a failed `Result` instead
 * of being thrown.
 */
package kr.velvabex.cluster.automation

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import kr.velvabex.cluster.MainActivity
import kr.velvabex.cluster.R

/**
 * 스마트홈 연동 신호를 알림으로 전송한다.
 * - 자동화 앱(모드 및 루틴 등)이 감지할 수 있는 트리거 신호를 제공.
 */
object SmartHomeSignalNotifier {
    /**
     * Changing this id makes `ensureChannel` create a fresh channel, and the existing channel with
     * its user settings stays registered.
     */
    private const val CHANNEL_ID = "velvabex_smarthome_signal"
    private const val CHANNEL_NAME = "스마트홈 연동 신호 (모드 및 루틴)"
    /**
     * Used as both the notification id and the `PendingIntent` request code, so every `send`
     * overwrites the last signal and its tap intent.
     */
    private const val NOTIF_ID = 4210

    private fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only on the first call; later calls find it and skip creation.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "집 출발·도착 등 자동화 실행 시 갤럭시 모드 및 루틴이 감지할 신호 알림을 보냅니다."
            }
            nm.createNotificationChannel(ch)
        }
    }

    /**
     * 키워드(앞뒤 공백 제거, 최대 40자)를 담은 신호 알림을 보낸다.
     */
    fun send(context: Context, rawKeyword: String): Result<String> {
        // Trim first, then cap at 40 characters: "  home  " becomes "home", and a 50-character
        // keyword keeps its first 40. A whitespace-only keyword becomes blank and fails below.
        val keyword = rawKeyword.trim().take(40)
        if (keyword.isBlank()) return Result.failure(IllegalArgumentException("신호 키워드를 입력해 주세요."))

        // `POST_NOTIFICATIONS` is a runtime permission only from API 33 (`TIRAMISU`), so older
        // versions skip the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
            if (!granted) {
                return Result.failure(IllegalStateException("알림 권한이 꺼져 있어 신호를 보낼 수 없습니다."))
            }
        }

        // Any exception from channel setup, intent creation or `notify` becomes `Result.failure`.
        // On success the result carries the status message.
        return runCatching {
            ensureChannel(context)
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // `FLAG_UPDATE_CURRENT` updates the existing `PendingIntent` for this request code in
            // place, and `FLAG_IMMUTABLE` keeps receivers from altering it.
            val pi = PendingIntent.getActivity(
                context,
                NOTIF_ID,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("🏠 스마트홈 신호: $keyword")
                .setContentText("모드 및 루틴 연동 신호 ($keyword)")
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pi)
                .build()

            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(NOTIF_ID, notification)
            "신호 알림 발송 완료 ($keyword)"
        }
    }
}
