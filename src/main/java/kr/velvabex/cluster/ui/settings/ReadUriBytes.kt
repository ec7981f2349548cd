/*
 * Reads a content Uri's whole body into memory; a null stream or any exception gives null.
 */
package kr.velvabex.cluster.ui.settings

/** SAF Uri 의 모든 바이트를 읽는다. 실패 시 null. */
fun readUriBytes(context: android.content.Context, uri: android.net.Uri): ByteArray? = runCatching {
    context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
}.getOrNull()
