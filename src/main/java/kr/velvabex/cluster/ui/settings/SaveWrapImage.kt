/*
 * Imports a picked image as the only custom wrap: decode, shrink if needed, clear the folder,
 * write a PNG, and return the new name.
 */
package kr.velvabex.cluster.ui.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import kotlin.math.roundToInt

/**
 * 갤러리 이미지 Uri → 1024px 이하로 다운스케일해 `custom_wraps/wrap_<ts>.png` 로
 * 저장하고, `custom_wraps` 안의 기존 파일은 모두 정리. 성공 시 파일 이름, 실패 시 null.
 * 로컬 전용 - 어떤 외부 전송도 없다.
 */
suspend fun saveWrapImage(context: Context, uri: Uri): String? {
    return try {
        val src = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it)
        } ?: return null
        val scaled = if (src.width <= 1024 && src.height <= 1024) src else {
            // The longer side maps to 1024, so a 3000×2000 image scales by 0.3413 to 1024×683,
            // with at least 1 pixel per side.
            val scale = 1024f / maxOf(src.width, src.height)
            val w = (src.width * scale).roundToInt().coerceAtLeast(1)
            val h = (src.height * scale).roundToInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(src, w, h, true).also { if (it !== src) src.recycle() }
        }
        val dir = File(context.filesDir, "custom_wraps").apply { mkdirs() }
        // Old files are deleted before the write, so a later failure returns null with the
        // previous wraps already gone; delete errors are ignored.
        dir.listFiles()?.forEach { runCatching { it.delete() } }
        val name = "wrap_${System.currentTimeMillis()}.png"
        File(dir, name).outputStream().use { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }
        scaled.recycle()
        name
    } catch (_: Throwable) { null }
}
