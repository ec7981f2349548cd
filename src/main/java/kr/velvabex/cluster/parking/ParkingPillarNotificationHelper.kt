/*
 * Posts one tappable notification with the recognised floor/pillar label that opens MainActivity.
 * show creates the channel on first use, builds the text from the label and optional subtitle, and
 * always posts under one fixed ID, so each new label replaces the previous notification instead of
 * stacking. Errors while building or posting are swallowed.
 */
package kr.velvabex.cluster.parking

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
 * 주차장 주차 시 인식된 기둥번호/층을 사용자에게 알리는 알림.
 * 터치하면 앱을 연다.
 */
object ParkingPillarNotificationHelper {
    private const val CHANNEL_ID = "velvabex_parking_pillar"
    private const val CHANNEL_NAME = "주차 위치 자동 기록"
    private const val NOTIF_ID = 4209

    /**
     * Creates the channel only when it is missing, so repeated show calls keep any settings the
     * user has changed on the channel.
     */
    private fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            val ch = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_DEFAULT
            )
            ch.description = "지하주차장 주차 시 자동 인식된 층수·기둥번호를 알려줍니다."
            nm.createNotificationChannel(ch)
        }
    }

    fun show(context: Context, floorPillar: String, subtitle: String? = null) {
        val clean = floorPillar.trim()
        // A blank label posts nothing, since the title and body would carry no location.
        if (clean.isBlank()) return
        // On Android 13+ the notification is skipped silently when POST_NOTIFICATIONS has not been
        // granted; no permission request is made here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) return
        }
        // Any exception from channel setup, intent creation or notify is caught and dropped, so
        // callers never see a failure.
        runCatching {
            ensureChannel(context)
            val intent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // Reusing NOTIF_ID as the request code together with FLAG_UPDATE_CURRENT updates one
            // shared PendingIntent rather than creating a new one per call.
            val pi = PendingIntent.getActivity(
                context,
                NOTIF_ID,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val title = "🅿️ 주차 완료: $clean"
            // With a subtitle the body points to the logbook; without one it points to the parking
            // location and photo.
            val body = if (!subtitle.isNullOrBlank()) {
                "$clean · $subtitle (터치해서 차계부 확인)"
            } else {
                "$clean · 터치해서 주차 위치·사진을 확인하세요"
            }
            val notif = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pi)
                .build()
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // setOnlyAlertOnce makes a repost under this same ID update the text without sounding
            // again while it is still shown.
            manager.notify(NOTIF_ID, notif)
        }.onFailure { /* 알림 실패는 무시 */ }
    }
}
