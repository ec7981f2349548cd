/*
 * Downloads an image over HTTP, writes the raw bytes to a cache file and decodes them for Compose;
 * any thrown error or bad response yields null.
 */
package kr.velvabex.cluster.ui.common

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.net.HttpURLConnection
import java.net.URL

/** Google 프로필 사진 URL에서 이미지를 다운로드하고 캐시 파일에 저장. 실패 시 null. */
suspend fun fetchGooglePhoto(googlePhotoUrl: String, context: Context): ImageBitmap? =
    runCatching {
        val conn = URL(googlePhotoUrl).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.instanceFollowRedirects = true
            // Any status other than 200 returns null before anything is cached.
            if (conn.responseCode != 200) return@runCatching null
            val bytes = conn.inputStream.use { it.readBytes() }
            // The inner runCatching stops a failed cache write from discarding the bitmap.
            runCatching { googlePhotoCacheFile(context, googlePhotoUrl).writeBytes(bytes) }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
        } finally {
            // This also runs on the early null return.
            conn.disconnect()
        }
    }.getOrNull()
