/*
 * Writes a parking pillar photo to the app's private parking directory, keeps only the newest
 * pillar file and records its path in the trip and parking repository.
 */
package kr.velvabex.cluster.di

import java.io.File

/**
 * 주차 기둥 사진 파일 저장 + 저장소 기록 작업.
 */
internal class ParkingPhotoSaver(
    private val container: AppContainer,
    private val jpegBytes: ByteArray,
) {
    /**
     * 받은 JPEG bytes 를 임시 파일에 쓴 뒤 `parking/pillar_<ts>.jpg` 로 이름을 바꿔 저장하고,
     * 이전 기둥 사진을 지운 다음 [AppContainer.tripAndParkingRepo] 에 경로를 기록한다.
     * 실패는 무시한다.
     */
    suspend fun run() {
        runCatching {
            val dir = File(container.appContext.filesDir, "parking").apply { mkdirs() }
            val now = System.currentTimeMillis()
            // Both names share one timestamp, so the temporary file and its final name pair up.
            val tmp = File(dir, "pillar_$now.tmp")
            val dst = File(dir, "pillar_$now.jpg")
            tmp.writeBytes(jpegBytes)
            // If the rename fails, the bytes are written directly to the final file and the
            // temporary file is removed.
            if (!tmp.renameTo(dst)) { dst.writeBytes(jpegBytes); tmp.delete() }
            // 새 사진 외의 pillar_* 파일과 last_pillar.jpg 삭제.
            dir.listFiles()?.forEach { if (it.name != dst.name && (it.name.startsWith("pillar_") || it.name == "last_pillar.jpg")) runCatching { it.delete() } }
            container.tripAndParkingRepo.recordDetectedPillarPhoto(dst.absolutePath)
        }
    }
}
