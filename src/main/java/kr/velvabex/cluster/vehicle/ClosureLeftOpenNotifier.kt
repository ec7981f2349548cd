/*
 * Posts and cancels a single high-importance notification warning that doors, trunk or windows
 * were left open. show checks the runtime notification permission, creates the channel if needed,
 * then posts under one fixed id, so each call replaces the previous alert and clear removes it.
 * Every system call is wrapped in runCatching, so failures are dropped silently and callers never
 * see an exception.
 */
package kr.velvabex.cluster.vehicle

import android.Manifest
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

/** 차량 문·창문 장시간 열림 알림 */
object ClosureLeftOpenNotifier {

    private const val CHANNEL_ID = "naepyeonc_closure_alert"
    private const val CHANNEL_NAME = "차량 문·창문 열림 알림"
    private const val NOTIF_ID = 77401

    /**
     * The channel is created only when absent, so the importance and description set here apply
     * only on first creation; the system keeps an existing channel's settings.
     */
    private fun ensureChannel(context: Context) {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "운전자 미탑승 시 문·트렁크·창문이 5분 이상 열려 있으면 알려줍니다."
                },
            )
        }
    }

    fun show(context: Context, title: String, body: String) {
        // On Android 13 and later, nothing is posted unless POST_NOTIFICATIONS is granted; earlier
        // versions need no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        runCatching {
            ensureChannel(context)
            val openMain = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK lets a non-activity context start the screen; CLEAR_TOP reuses an
                // existing MainActivity instead of stacking another.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // NOTIF_ID as request code makes repeated alerts reuse one PendingIntent; IMMUTABLE is
            // required when targeting Android 12+.
            val pending = PendingIntent.getActivity(
                context,
                NOTIF_ID,
                openMain,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // BigTextStyle shows the full body when expanded; auto-cancel removes it once tapped.
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pending)
                .build()
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(NOTIF_ID, notification)
        }
    }

    fun clear(context: Context) {
        runCatching {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(NOTIF_ID)
        }
    }
}
