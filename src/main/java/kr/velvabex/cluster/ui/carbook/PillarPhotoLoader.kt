/*
 * Decodes a parking record's pillar photo on the IO dispatcher into a Compose ImageBitmap. It
 * first does a bounds-only decode to read the size, then a real decode at a power-of-two sample
 * size, and every failure returns null.
 */
package kr.velvabex.cluster.ui.carbook

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.velvabex.cluster.trip.ParkingRecord

// 주차 기둥 사진을 디스크에서 비동기로 로드한다.
// 표준 BitmapFactory를 inSampleSize로 다운샘플해서, 약 640x480 이하 크기로 디코드한다.
internal suspend fun loadPillarPhoto(parked: ParkingRecord): ImageBitmap? = withContext(Dispatchers.IO) {
    val path = parked.pillarPhotoPath.trim()
    if (path.isBlank()) return@withContext null
    try {
        val file = File(path)
        if (!file.exists() || file.length() <= 0L) return@withContext null

        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)

        var sample = 1
        val maxTargetW = 640
        val maxTargetH = 480
        // Doubles sample until both scaled sides fit in 640x480. For example, 4032x3024 tries 1, 2
        // and 4, then stops at 8 (504x378).
        while (bounds.outWidth / sample > maxTargetW || bounds.outHeight / sample > maxTargetH) {
            sample *= 2
        }

        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        // A file that is not a decodable image gives a null bitmap, which is returned as null.
        val bitmap = BitmapFactory.decodeFile(file.absolutePath, options) ?: return@withContext null
        bitmap.asImageBitmap()
    } catch (_: Throwable) {
        null
    }
}
