/*
 * Loads an installed app's icon as a Compose ImageBitmap, returning null on any failure.
 */
package kr.velvabex.cluster.ui.settings

import android.content.Context
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

/** 패키지 이름으로 앱 아이콘을 ImageBitmap 으로 로드. 실패 시 null. */
fun loadAppIcon(context: Context, pkg: String): androidx.compose.ui.graphics.ImageBitmap? = runCatching {
    val drawable = context.packageManager.getApplicationIcon(pkg)
    // Always rasterized at 96x96 pixels, whatever the drawable's own size.
    drawable.toBitmap(96, 96).asImageBitmap()
}.getOrNull()
