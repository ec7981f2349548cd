/*
 * Keeps one offline PMTiles map file per region under the app's files directory, and publishes
 * which regions are installed and how downloads are going through two StateFlows. start launches
 * an IO coroutine that runs download. download resumes into a `.part` file, checks it, then moves
 * it into place. Every way the coroutine ends (success, failure or cancel) updates the downloads
 * map, and refresh then rebuilds the installed set from what is on disk. The jobs map, keyed by
 * region id, blocks duplicate downloads and lets cancel and delete stop a running one. init
 * removes leftover files and seeds the installed set, so it comes first.
 */
package kr.velvabex.cluster.ui.cluster

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import kotlin.text.Charsets

/**
 * 클러스터 오프라인 지도 저장소: 지역별 PMTiles 파일의 다운로드·검증·설치·삭제를 관리한다.
 */
object OfflineMapStore {
    /** 지역별 파일명 `{region}_v1.pmtiles`에 붙는 지도 버전. */
    private const val VERSION = "v1"
    private const val TAG = "OfflineMap"

    /** 다운로드 전 남은 받을 크기 외에 추가로 남겨둘 디스크 여유 공간. */
    private const val MIN_FREE_MARGIN = 200L * 1024 * 1024

    /** 예전 버전이 남긴 폐기 파일. */
    private val OBSOLETE_FILES = listOf("seoul_v1.pmtiles", "seoul_v1.pmtiles.part", "korea_v1.pmtiles.part")

    /** 다운로드 가능한 지도 지역 목록. */
    val REGIONS: List<OfflineMapRegion> = listOf(
        OfflineMapRegion("korea", "전국", "대한민국 전체 · 제주 · 울릉도/독도", 272_999_866L),
        OfflineMapRegion("capital", "수도권", "서울 · 인천 · 경기", 89_159_330L),
        OfflineMapRegion("gangwon", "강원", "춘천 · 원주 · 강릉 · 속초", 60_751_978L),
        OfflineMapRegion("chungcheong", "충청", "대전 · 세종 · 청주 · 천안", 80_950_177L),
        OfflineMapRegion("jeolla", "전라", "광주 · 전주 · 여수 · 목포", 71_466_467L),
        OfflineMapRegion("gyeongbuk", "경북", "대구 · 포항 · 구미 · 울릉도", 66_073_722L),
        OfflineMapRegion("gyeongnam", "경남", "부산 · 울산 · 창원 · 진주", 54_929_716L),
        OfflineMapRegion("jeju", "제주", "제주도 · 추자도", 5_682_474L),
    )

    /**
     * Region ids whose final file exists and is over 1,000,000 bytes. Only refresh writes it, so
     * it always reflects the disk, never the download state.
     */
    private val _installed = MutableStateFlow<Set<String>>(emptySet())
    val installed: StateFlow<Set<String>> = _installed
    /**
     * An entry exists while a region is downloading, or after it failed (with a message). Success
     * or cancel removes it.
     */
    private val _downloads = MutableStateFlow<Map<String, OfflineMapDownload>>(emptyMap())
    val downloads: StateFlow<Map<String, OfflineMapDownload>> = _downloads
    /**
     * Written both by callers and by the finally block of IO coroutines, hence a concurrent map.
     */
    private val jobs = ConcurrentHashMap<String, Job>()

    /**
     * Only download creates this directory (via mkdirs). Before that, lookups just find no files.
     */
    private fun dir(context: Context) = File(context.filesDir, "offline_maps")

    /** 지역 id의 설치 파일 경로. */
    fun regionFile(context: Context, id: String) = File(dir(context), "${id}_$VERSION.pmtiles")

    /** 예전 폐기 파일 정리 + 설치 목록 계산. */
    fun init(context: Context) {
        val d = dir(context)
        // delete returns false for missing files, so calling init again is harmless.
        OBSOLETE_FILES.forEach { File(d, it).delete() }
        refresh(context)
    }

    /** 크기가 충분한 `{id}_v1.pmtiles` 파일이 있는 지역으로 설치 목록을 갱신한다. */
    private fun refresh(context: Context) {
        // Files of 1,000,000 bytes or less don't count, which is the same minimum download
        // enforces after validation.
        _installed.value = REGIONS.map { it.id }
            .filter { val f = regionFile(context, it); f.isFile && f.length() > 1_000_000L }
            .toSet()
    }

    /** 설치된 지역 파일 경로들(전국 있으면 korea만, 아니면 전부). */
    fun installedPaths(context: Context, ids: Set<String>): List<String> =
        (if ("korea" in ids) listOf("korea") else ids.sorted()).map { regionFile(context, it).absolutePath }

    /** 종량제 네트워크인지 여부. 판단할 수 없으면 종량제로 본다. */
    fun isMeteredNetwork(context: Context): Boolean = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, no capabilities, or any exception (through getOrDefault) all yield
        // true, so unknown networks are treated as metered.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return@runCatching true)
            ?: return@runCatching true
        !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }.getOrDefault(true)

    /** 검증된 인터넷 연결이 있는지 여부. 판단할 수 없으면 없다고 본다. */
    fun hasInternet(context: Context): Boolean = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The same lookup as isMeteredNetwork, but every unknown case yields false.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return@runCatching false)
            ?: return@runCatching false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }.getOrDefault(false)

    /**
     * 지역 지도 다운로드를 백그라운드에서 시작한다.
     * 이미 받는 중이면 무시한다.
     */
    fun start(context: Context, scope: CoroutineScope, baseUrl: String, region: OfflineMapRegion) {
        // A finished job is removed in finally, so only a live job blocks a restart.
        if (jobs[region.id]?.isActive == true) return
        val prev = jobs[region.id]
        val app = context.applicationContext
        // Progress is seeded with 0 of the expected size before launching, so observers see the
        // download at once. The application context is kept because the coroutine outlives the
        // caller.
        _downloads.value = _downloads.value + (region.id to OfflineMapDownload(0L, region.sizeBytes))
        jobs[region.id] = scope.launch(Dispatchers.IO) {
            try {
                prev?.join()
                download(app, baseUrl, region)
                _downloads.value = _downloads.value - region.id
            } catch (c: CancellationException) {
                _downloads.value = _downloads.value - region.id // 취소는 .part 보존(재시도 시 이어받기)
                throw c
            } catch (e: Exception) {
                Log.w(TAG, "offline map ${region.id} failed: ${e.message}")
                // The last reported byte count is kept and the error message attached. The entry
                // stays until the next start or a cancel.
                val cur = _downloads.value[region.id]
                _downloads.value = _downloads.value +
                    (region.id to OfflineMapDownload(cur?.downloaded ?: 0L, region.sizeBytes, e.message ?: "실패"))
            } finally {
                // This runs on every outcome, including cancellation, so the installed set is
                // recomputed from disk each time.
                jobs.remove(region.id, coroutineContext.job)
                refresh(app)
            }
        }
    }

    /** 다운로드 취소 — .part는 보존해 재시도 시 이어받기. */
    fun cancel(id: String) {
        // Cancellation is cooperative: download checks it between buffer reads, and the `.part`
        // file is left in place.
        jobs[id]?.cancel()
        _downloads.value = _downloads.value - id
    }

    /** 설치된 지도 삭제(.part 포함). */
    fun delete(context: Context, id: String) {
        cancel(id)
        // The job is cancelled first, then both the final file and the partial file are removed.
        regionFile(context, id).delete()
        File(dir(context), "${id}_$VERSION.pmtiles.part").delete()
        refresh(context)
    }

    /** .part 파일에 Range로 이어받은 뒤 PMTiles 형식을 검증하고 설치 파일로 교체한다. */
    private suspend fun download(context: Context, baseUrl: String, region: OfflineMapRegion) {
        val name = "${region.id}_$VERSION.pmtiles"
        val dest = regionFile(context, region.id)
        val d = dir(context).apply { mkdirs() }
        val part = File(d, "$name.part")
        val free = d.usableSpace
        // Example: korea is 272,999,866 bytes. With 100,000,000 already in `.part`, 172,999,866
        // remain; adding the 209,715,200 margin gives 382,715,066, and free space must exceed
        // that.
        if (free <= region.sizeBytes - part.length() + MIN_FREE_MARGIN)
            error("저장 공간이 부족합니다")
        val client = OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build()
        // A non-zero length sends `Range: bytes=N-` to ask only for the rest.
        val resumeFrom = part.length()
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/v1/maps/${region.id}_$VERSION")
            .apply { if (resumeFrom > 0) header("Range", "bytes=$resumeFrom-") }
            .build()
        // A 416 reply with a non-empty `.part` is taken to mean the file is already complete, so
        // the code skips straight to validation.
        client.newCall(req).execute().use { resp ->
            if (resp.code == 416 && part.length() > 0) {
                // 이어받을 범위가 없음 → .part가 이미 끝까지 받아진 것으로 보고 검증/교체만 한다.
            } else {
                if (!resp.isSuccessful) error("서버 응답 ${resp.code}")
                val body = resp.body ?: error("빈 응답")
                // A 206 means the server honoured the range, so bytes are appended. A 200 means a
                // full body, and opening without append truncates `.part`.
                val appending = resp.code == 206
                var downloaded = if (appending) part.length() else 0L
                // Example for a 206: 100,000,000 bytes on disk plus a content length of
                // 172,999,866 gives a total of 272,999,866. For a 200, a missing length falls back
                // to the region's listed size.
                val total = if (appending && body.contentLength() >= 0) downloaded + body.contentLength() else body.contentLength().takeIf { it > 0 } ?: region.sizeBytes
                FileOutputStream(part, appending).use { out ->
                    val buf = ByteArray(64 * 1024)
                    val input = body.byteStream()
                    var lastReport = 0L
                    while (true) {
                        // Throws CancellationException between reads, ending the loop after at
                        // most one 64 KiB buffer.
                        coroutineContext.ensureActive()
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        downloaded += n
                        // Progress is published only once more than 1,000,000 new bytes have
                        // arrived, which limits StateFlow updates.
                        if (downloaded - lastReport > 1_000_000) {
                            lastReport = downloaded
                            _downloads.value = _downloads.value + (region.id to OfflineMapDownload(downloaded, total))
                        }
                    }
                }
            }
        }
        // PMTiles 매직 7바이트와 최소 크기로 잘린 응답이나 HTML 오응답을 걸러낸다.
        val magic = FileInputStream(part).use { s -> ByteArray(7).also { s.read(it) } }
        // On failure `.part` is deleted, so the next attempt starts from zero instead of resuming
        // bad data.
        if (String(magic, Charsets.US_ASCII) != "PMTiles" || part.length() < 1_000_000L) {
            part.delete()
            error("지도 파일이 올바르지 않습니다")
        }
        // Rename is tried first. If it fails, the file is copied over dest with overwrite and
        // `.part` is deleted, and failing either step raises an error.
        if (!part.renameTo(dest) && !(part.copyTo(dest, overwrite = true).exists() && part.delete()))
            error("파일 저장 실패")
        Log.i(TAG, "offline map ${region.id} ready: ${dest.length()} bytes")
    }

}
