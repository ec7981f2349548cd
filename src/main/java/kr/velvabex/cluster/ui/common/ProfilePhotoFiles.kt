/*
 * Files behind the profile photo: a picked image is copied into app storage under its own name
 * (the name settings keep as profilePhotoFileName), and a Google profile picture is cached by URL.
 */
package kr.velvabex.cluster.ui.common

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 선택한 이미지를 앱 저장소 profile/ 에 복사하고 파일 이름을 반환한다. 실패 시 null. */
suspend fun saveProfilePhotoFromUri(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
    runCatching {
        val dir = File(context.filesDir, "profile").apply { mkdirs() }
        val name = "profile_${System.currentTimeMillis()}.jpg"
        context.contentResolver.openInputStream(uri)!!.use { input ->
            File(dir, name).outputStream().use { input.copyTo(it) }
        }
        // Only the newest photo is kept.
        dir.listFiles()?.forEach { if (it.name != name) it.delete() }
        name
    }.getOrNull()
}

/** Google 프로필 사진 URL 의 캐시 파일. */
fun googlePhotoCacheFile(context: Context, url: String): File =
    File(context.cacheDir, "google_photo_${url.hashCode().toUInt()}.img")
