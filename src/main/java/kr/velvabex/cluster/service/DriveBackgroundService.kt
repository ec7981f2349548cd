/*
 * Keeps the app running in the background while a drive or a dual-phone link waits, as a
 * foreground service with one ongoing notification that shows the given status text. start
 * (re)starts it with a new text, stop ends it.
 */
package kr.velvabex.cluster.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kr.velvabex.cluster.R

/** 주행/대기 중 앱을 살려 두는 포그라운드 서비스. */
class DriveBackgroundService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val status = intent?.getStringExtra(EXTRA_STATUS) ?: "백그라운드 대기"
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "주행 백그라운드", NotificationManager.IMPORTANCE_LOW),
            )
        }
        val open = PendingIntent.getActivity(
            this,
            NOTIF_ID,
            packageManager.getLaunchIntentForPackage(packageName),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(status)
            .setOngoing(true)
            .setContentIntent(open)
            .build()
        startForeground(NOTIF_ID, notification)
        return START_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "velvabex_drive_background"
        private const val NOTIF_ID = 77301
        private const val EXTRA_STATUS = "status"

        fun start(context: Context, statusText: String) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, DriveBackgroundService::class.java).putExtra(EXTRA_STATUS, statusText),
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, DriveBackgroundService::class.java))
        }
    }
}
