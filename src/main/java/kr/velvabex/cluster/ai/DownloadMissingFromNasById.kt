/*
 * Fills in a persona's missing voice clips from the NAS, one catalog key at a time, and returns
 * how many new clips it saved. Keys that already resolve to a local clip are skipped. Each
 * download is written under clipIoLock. The loop stops as soon as generation starts, and the
 * counts are refreshed only if something was written.
 */
package kr.velvabex.cluster.ai

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** NAS에서 누락된 클립만 받아 페르소나 ID 폴더에 저장하고, 새로 받은 개수를 반환. */
internal suspend fun PersonaVoicePackManager.downloadMissingFromNasSilentById(personaId: String): Int =
    withContext(Dispatchers.IO) {
        val normalized = personaId.trim().lowercase()
        // A blank or "default" ID, or generation already running, returns 0 before any directory
        // is created.
        if (normalized.isBlank() || normalized == "default" || _uiState.value.isGenerating) return@withContext 0
        val settings = settingsRepo.settings.value
        val dir = packDirById(normalized)
        dir.mkdirs()
        var downloaded = 0
        for (key in PersonaVoiceCatalog.CLIP_KEYS) {
            // This is re-checked for every key, so a generation that starts mid-loop stops further
            // downloads.
            if (_uiState.value.isGenerating) break
            if (resolveOfflineClipInDir(dir, key) != null) continue
            val remote = tryDownloadNasPrebakedClipById(normalized, key, settings) ?: continue
            val (ext, bytes) = remote
            // The write takes clipIoLock, which it shares with other clip I/O, so the
            // delete-and-rename is not interleaved with another writer of the same file.
            synchronized(clipIoLock) {
                runCatching {
                    // 임시 파일에 먼저 쓴 뒤 기존 파일을 교체
                    val target = File(dir, "$key.$ext")
                    val tmp = File(dir, "$key.$ext.tmp")
                    tmp.writeBytes(bytes)
                    if (target.exists()) target.delete()
                    tmp.renameTo(target)
                    // The counter is incremented only if the block above threw nothing; a write
                    // failure is swallowed and that clip is not counted.
                    downloaded++
                }
            }
        }
        if (downloaded > 0) refreshCounts()
        downloaded
    }
