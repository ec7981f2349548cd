/*
 * Reads a picked firmware file on the IO dispatcher, then shows a short toast if the read failed
 * or passes the bytes to the ESP32 OTA manager.
 */
package kr.velvabex.cluster.ui.settings

suspend fun pickEsp32Bin(
    context: android.content.Context,
    container: kr.velvabex.cluster.di.AppContainer,
    uri: android.net.Uri,
) {
    val bytes = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        readUriBytes(context, uri)
    }
    if (bytes == null) {
        android.widget.Toast.makeText(
            context, "펌웨어 파일을 읽지 못했습니다.",
            android.widget.Toast.LENGTH_SHORT,
        ).show()
    } else {
        container.esp32OtaManager.startLocalBinOta(bytes, "로컬 .bin")
    }
}
