/*
 * Writes the received wrap image to custom_wraps as ble_sync_<id>.webp and deletes older ble_sync_
 * files. It then publishes the name to the link state flows and to settings. Any failure clears
 * activeWrapDownloadId.
 */
package kr.velvabex.cluster.ble

import java.io.File

internal suspend fun DualPhoneClusterLink.handleWrapChunkReceivedBody(wid: String, allBytes: ByteArray) {
    runCatching {
        val safeWid = wid.trim()
        // Only 1 to 32 hex digits pass, so the id cannot add path separators to the file name.
        check(safeWid.matches(Regex("^[0-9a-fA-F]{1,32}$"))) { "Invalid BLE wrapId" }
        val storageDir = java.io.File(context.filesDir, "custom_wraps").apply { mkdirs() }
        val outName = "ble_sync_${safeWid}.webp"
        val tmpFile = java.io.File(storageDir, "${outName}.tmp")
        val dstFile = java.io.File(storageDir, outName)

        tmpFile.writeBytes(allBytes)
        if (dstFile.exists()) dstFile.delete()
        tmpFile.renameTo(dstFile)

        // 누적 방지: 이전 ble_sync_* 파일 삭제
        storageDir.listFiles()?.forEach { f ->
            if (f.name.startsWith("ble_sync_") && f.name != outName) {
                runCatching { f.delete() }
            }
        }

        _remoteCustomWrapFileName.value = outName
        _remoteWrapSynced.value = true
        _linkStatusText.value = "메인폰 실시간 수신 중 (랩핑 저장 완료)"

        // Skips the settings write when the name is already stored.
        if (settingsRepo.settings.value.customWrapFileName != outName) {
            settingsRepo.update { s -> s.copy(customWrapFileName = outName) }
        }
    }.onFailure {
        activeWrapDownloadId = null
    }
}
