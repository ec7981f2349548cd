package kr.velvabex.cluster.service

import android.graphics.Bitmap

/** 다른 앱에서 받은 푸시 알림 프리뷰. */
data class IncomingAppNotification(
    val id: Long,
    val packageName: String,
    val appLabel: String,
    val title: String?,
    val text: String,
    val iconBitmap: Bitmap?,
    val receivedAt: Long,
)
