/*
 * Keeps per-persona voice audio on the device: offline clip packs under filesDir/persona_packs,
 * and a hash-named cache of synthesized lines under cacheDir/persona_tts. Filling a pack walks
 * PersonaVoiceCatalog.CLIP_KEYS in order. Clips already on disk are kept, then a prebaked server
 * download is tried. For built-in personas only, synthesis follows: Gemini interactions TTS, then
 * an OpenAI-compatible speech endpoint, then the server's neural TTS. Progress, ready counts and
 * status text all flow through one MutableStateFlow that each long operation copies and replaces.
 * Pack runs are refused while isGenerating is set, previews are cancelled and replaced through
 * previewJob, and BLE sync moves single clips addressed by their index in CLIP_KEYS.
 */
package kr.velvabex.cluster.ai

import kr.velvabex.cluster.alert.normalizeKoreanTtsText
import android.content.Context
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kr.velvabex.cluster.alert.AlertSoundPlayer
import kr.velvabex.cluster.core.settings.AiPersona
import kr.velvabex.cluster.core.settings.AiProviderMode
import kr.velvabex.cluster.core.settings.AppSettings
import kr.velvabex.cluster.core.settings.SettingsRepository
// The fuller rewrite (either connected LLM, Gemini's fallback chain); the private member below is Gemini-only.
import kr.velvabex.cluster.ai.maybeRewriteScriptsWithConnectedLlm as rewriteScriptsWithConnectedLlm
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 페르소나 오프라인 음성팩(`persona_packs`)과 즉석 TTS 캐시(`persona_tts`)를 관리하는 매니저.
 */
class PersonaVoicePackManager(
    context: Context,
    private val scope: CoroutineScope,
    internal val settingsRepo: SettingsRepository,
) {
    /**
     * Every file path below resolves against this application context's filesDir or cacheDir. It
     * must be declared before _uiState, because property initializers run in declaration order and
     * the initial scan below already calls packDir.
     */
    private val appContext: Context = context.applicationContext
    /**
     * The initial counts come from a synchronous disk scan during construction, so building the
     * manager does file I/O on the constructing thread. After that, counts change only when later
     * code copies fresh scans into this state.
     */
    internal val _uiState = MutableStateFlow(VoicePackUiState(
        readyCounts = scanReadyCounts(),
        customReadyCounts = scanCustomReadyCounts(),
    ))
    /**
     * Read-only view for observers. All writes go through _uiState by copying the current value,
     * so fields a caller does not name keep their previous values.
     */
    val uiState: StateFlow<VoicePackUiState> = _uiState.asStateFlow()

    /**
     * One client is shared by downloads and every TTS call. Calls use the blocking execute(), so
     * callers must be off the main thread, as the coroutine paths here are on Dispatchers.IO. The
     * 10 s connect and 25 s read limits apply per request.
     */
    internal val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * Holds at most one preview coroutine. Each new preview cancels the previous one before
     * storing its own. Volatile so a cancel issued from one thread sees a job stored from another.
     */
    @Volatile private var previewJob: Job? = null

    internal val clipIoLock = Any()

    /**
     * Built-in packs use the enum name exactly as declared as the folder name. packDirById maps
     * any case variant of that name back here, so both lookups reach the same folder.
     */
    private fun packDir(persona: AiPersona): File =
        File(appContext.filesDir, "persona_packs").resolve(persona.name)

    /** String personaId 기반 팩 디렉터리 (맞춤 페르소나 포함) */
    internal fun packDirById(personaId: String): File {
        // Ids are trimmed and lowercased, so " Foo " and "foo" share one folder. Matching against
        // enum names ignores case, so an id spelled like a built-in persona always resolves to
        // that persona's enum-named folder.
        val norm = personaId.trim().lowercase()
        // 내장 페르소나는 AiPersona enum 경로 사용
        val aiPersona = AiPersona.entries.firstOrNull { it.name.equals(norm, ignoreCase = true) }
        // Ids that are not built-in become folder names directly under persona_packs.
        return if (aiPersona != null) packDir(aiPersona) else File(appContext.filesDir, "persona_packs").resolve(norm)
    }

    /**
     * Same lookup rules as resolveOfflineClipInDir, applied to the built-in persona's folder.
     */
    fun resolveOfflineClip(persona: AiPersona, clipKey: String): File? {
        return resolveOfflineClipInDir(packDir(persona), clipKey)
    }

    /** 맞춤 페르소나 포함: personaId 기반 오프라인 팩 조회 */
    fun resolveOfflineClipById(personaId: String, clipKey: String): File? {
        val norm = personaId.trim().lowercase()
        // Blank ids and "default" have no pack, so they return null without touching the disk.
        return if (norm.isNotBlank() && norm != "default") {
            resolveOfflineClipInDir(packDirById(norm), clipKey)
        } else null
    }

    /**
     * A missing folder short-circuits to null. Otherwise "<clipKey>.wav" wins over a file named
     * exactly clipKey. A file counts only when it is larger than 500 bytes, so truncated or
     * near-empty writes look absent and get fetched again. Example: a 320-byte key.wav next to a
     * 12 KB key returns the 12 KB file.
     */
    internal fun resolveOfflineClipInDir(dir: File, clipKey: String): File? {
        if (!dir.exists()) return null
        val wav = File(dir, "$clipKey.wav")
        if (wav.exists() && wav.length() > 500L) return wav
        val mp3 = File(dir, clipKey)
        if (mp3.exists() && mp3.length() > 500L) return mp3
        return null
    }

    /**
     * Produces one count per enum entry, DEFAULT included. Each count checks up to two files per
     * catalog key.
     */
    fun scanReadyCounts(): Map<AiPersona, Int> = AiPersona.entries.associateWith { persona ->
        PersonaVoiceCatalog.CLIP_KEYS.count { clipKey -> resolveOfflineClip(persona, clipKey) != null }
    }

    /** 내장 페르소나 외 커스텀 페르소나 오프라인 팩 준비 수 */
    fun scanCustomReadyCounts(): Map<String, Int> {
        // When the root folder is missing or unreadable, listFiles returns null and the result is
        // an empty map.
        val root = File(appContext.filesDir, "persona_packs")
        val dirs = root.listFiles()?.filter { it.isDirectory } ?: return emptyMap()
        // Lowercased built-in names are excluded below, so a folder created by packDir for an enum
        // persona never shows up as a custom pack.
        val builtIn = AiPersona.entries.map { it.name.lowercase() }.toSet()
        return dirs
            .filter { it.name.trim().lowercase().let { n -> n.isNotBlank() && n !in builtIn } }
            .map { dir ->
                val name = dir.name.trim().lowercase()
                // Counts ready clips per custom folder. The next filter drops folders that hold no
                // ready clip, so empty leftover folders do not appear as custom packs.
                name to PersonaVoiceCatalog.CLIP_KEYS.count { resolveOfflineClipInDir(dir, it) != null }
            }
            .filter { it.second > 0 }
            .toMap()
    }

    /**
     * Re-scans both built-in and custom folders. saveBleSyncedClip calls this after each stored
     * clip.
     */
    fun refreshCounts() {
        _uiState.value = _uiState.value.copy(
            readyCounts = scanReadyCounts(),
            customReadyCounts = scanCustomReadyCounts(),
        )
    }

    /**
     * 사용자에게 진행 상태를 비추지 않고 빠진 음성팩 파일만 조용히 받아온다.
     */
    suspend fun downloadMissingFromNasSilent(persona: AiPersona): Int {
        // DEFAULT has no server pack, so it returns 0 before any network work.
        if (persona == AiPersona.DEFAULT) return 0
        return downloadMissingFromNasSilentById(persona.name.lowercase())
    }

    /**
     * Runs on Dispatchers.IO and reads the settings snapshot once. It never touches _uiState. It
     * returns how many clips were written in this call. Clips already present are skipped, and
     * keys the server cannot supply are passed over silently.
     */
    suspend fun downloadMissingFromNasSilentById(personaId: String): Int = withContext(Dispatchers.IO) {
        val norm = personaId.trim().lowercase()
        if (norm.isBlank() || norm == "default") return@withContext 0
        val settings = settingsRepo.settings.value
        // The folder is created up front, even if no download ends up succeeding.
        val dir = packDirById(norm).also { it.mkdirs() }
        var saved = 0
        for (clipKey in PersonaVoiceCatalog.CLIP_KEYS) {
            if (resolveOfflineClipInDir(dir, clipKey) != null) continue
            val pair = tryDownloadNasPrebakedClipById(norm, clipKey, settings) ?: continue
            val (ext, bytes) = pair
            // Bytes go to a .tmp sibling first and are then renamed. The name that
            // resolveOfflineClipInDir looks for therefore never points at a half-written file.
            val tmp = File(dir, "$clipKey.$ext.tmp")
            val out = File(dir, "$clipKey.$ext")
            if (runCatching {
                tmp.writeBytes(bytes)
                tmp.renameTo(out)
            }.isSuccess) {
                // Counts only blocks that finished without throwing.
                saved++
            }
        }
        saved
    }

    /**
     * personaId 기반 페르소나 패키지에서 누락된 첫 번째 파일의 클립 인덱스를 반환합니다. 없으면 -1.
     */
    fun nextMissingClipIndexById(personaId: String): Int {
        // Returns the first catalog index with no ready clip. It returns -1 when every key is
        // present or the id is blank or "default". Example: keys [a, b, c] with only a present
        // gives 1.
        val norm = personaId.trim().lowercase()
        if (norm.isBlank() || norm == "default") return -1
        return PersonaVoiceCatalog.CLIP_KEYS.indexOfFirst { resolveOfflineClipById(norm, it) == null }
    }

    /**
     * 스마트폰에 저장된 페르소나 음성 패키지 파일의 오디오 바이너리를 로드하여
     * (wav 여부, 바이트 배열) 형태로 반환합니다.
     */
    fun readOfflineClipForBle(persona: AiPersona, clipIndex: Int): Pair<Boolean, ByteArray>? {
        // DEFAULT and indexes outside CLIP_KEYS yield null, so the BLE side can treat null as
        // "nothing to send".
        if (persona == AiPersona.DEFAULT) return null
        val clipKey = PersonaVoiceCatalog.CLIP_KEYS.getOrNull(clipIndex) ?: return null
        val file = resolveOfflineClip(persona, clipKey) ?: return null

        // Only the .wav variant reports true. The extensionless variant is reported as not-wav.
        val isWav = file.extension.equals("wav", ignoreCase = true)
        // Read failures turn into null instead of throwing into the BLE caller.
        return runCatching { isWav to file.readBytes() }.getOrNull()
    }

    /**
     * BLE로 전송받은 페르소나 음성 파일을 로컬 팩 폴더에 저장합니다.
     */
    fun saveBleSyncedClip(persona: AiPersona, clipIndex: Int, isWav: Boolean, bytes: ByteArray): Boolean {
        // Rejects DEFAULT and payloads shorter than 500 bytes before any file is created.
        if (persona == AiPersona.DEFAULT || bytes.size < 500) return false
        // An index outside CLIP_KEYS means the sender and receiver disagree on the catalog, so
        // nothing is stored.
        val clipKey = PersonaVoiceCatalog.CLIP_KEYS.getOrNull(clipIndex) ?: return false
        val dir = packDir(persona).also { it.mkdirs() }
        val ext = if (isWav) "wav" else ""

        return runCatching {
            val targetFile = File(dir, "$clipKey.$ext")
            val tmpFile = File(dir, "$clipKey.$ext.tmp")

            // 임시 파일에 먼저 쓴 후 교체합니다
            tmpFile.writeBytes(bytes)

            // Any existing target is removed first so the rename lands on a free name.
            if (targetFile.exists()) targetFile.delete()
            tmpFile.renameTo(targetFile)

            // Counts are refreshed inside the same block, so the UI sees the new clip only after
            // the write has been attempted.
            refreshCounts() // 보유 수 UI 갱신
            true
        }.getOrElse { false }
    }

    fun nextMissingClipIndex(persona: AiPersona): Int {
        if (persona == AiPersona.DEFAULT) return -1
        // The enum-based counterpart of nextMissingClipIndexById, following the same -1 rules.
        // DEFAULT always gives -1.
        return PersonaVoiceCatalog.CLIP_KEYS.indexOfFirst { resolveOfflineClip(persona, it) == null }
    }

    /**
     * Runs asynchronously on Dispatchers.IO, so the deletion and state update happen after this
     * returns. If the cleared persona is the active built-in selection (no custom id set),
     * settings fall back to DEFAULT. The counts are re-scanned only after the folder is gone.
     */
    fun clearPack(persona: AiPersona) {
        scope.launch(Dispatchers.IO) {
            runCatching { packDir(persona).deleteRecursively() }
            settingsRepo.update { s ->
                if (s.customPersonaId.isBlank() && s.aiPersona == persona) {
                    s.copy(aiPersona = AiPersona.DEFAULT)
                } else s
            }
            _uiState.value = _uiState.value.copy(
                statusMessage = "${persona.label} 오프라인 음성팩을 초기화했습니다.",
                readyCounts = scanReadyCounts(),
                customReadyCounts = scanCustomReadyCounts(),
            )
        }
    }

    /** 맞춤 페르소나 오프라인 팩 초기화 */
    fun clearCustomPack(personaId: String, label: String) {
        // A blank id is ignored. The selection is reset to DEFAULT, and the custom id cleared,
        // only when the cleared id matches the selected custom id, ignoring case.
        val norm = personaId.trim().lowercase()
        if (norm.isBlank()) return
        scope.launch(Dispatchers.IO) {
            runCatching { packDirById(norm).deleteRecursively() }
            settingsRepo.update { s ->
                if (s.customPersonaId.equals(norm, ignoreCase = true))
                    s.copy(aiPersona = AiPersona.DEFAULT, customPersonaId = "")
                else s
            }
            _uiState.value = _uiState.value.copy(
                statusMessage = "$label 오프라인 음성팩을 초기화했습니다.",
                readyCounts = scanReadyCounts(),
                customReadyCounts = scanCustomReadyCounts(),
            )
        }
    }

    /** 맞춤 페르소나 오프라인 팩 다운로드 (서버 전용 — TTS 없음) */
    fun generatePackForCustomPersona(personaId: String, label: String) {
        // Refuses a blank id or any run while another generation is active. This path has no
        // synthesis fallback, so keys the server lacks stay missing.
        val norm = personaId.trim().lowercase()
        if (norm.isBlank() || _uiState.value.isGenerating) return
        scope.launch(Dispatchers.IO) {
            val settings = settingsRepo.settings.value
            val total = PersonaVoiceCatalog.CLIP_KEYS.size
            // A null generatingPersona together with isGenerating marks a custom-persona run in
            // the state.
            _uiState.value = _uiState.value.copy(
                isGenerating = true, generatingPersona = null, activeActionLabel = "", progress = 0, total = total,
                statusMessage = "$label 서버 음성팩 확인 중...",
            )
            val dir = packDirById(norm).also { it.mkdirs() }
            var ok = 0; var downloaded = 0
            var done = 0
            for (clipKey in PersonaVoiceCatalog.CLIP_KEYS) {
                // Clips already on disk count as both ok and done without a network call.
                if (resolveOfflineClipInDir(dir, clipKey) != null) {
                    ok++; done++
                    _uiState.value = _uiState.value.copy(progress = done,
                        statusMessage = "기존 음성 유지 · 추가 항목 확인 중 ($done / $total)",
                        activeActionLabel = "", customReadyCounts = scanCustomReadyCounts())
                    continue
                }
                // On a successful download both older variants are deleted. Otherwise a stale
                // .wav, which the lookup prefers, could hide the freshly written file.
                val synth = tryDownloadNasPrebakedClipById(norm, clipKey, settings)
                if (synth != null) {
                    val (ext, bytes) = synth
                    runCatching { File(dir, clipKey).delete() }
                    runCatching { File(dir, "$clipKey.wav").delete() }
                    val out = File(dir, "$clipKey.$ext"); val tmp = File(dir, "$clipKey.$ext.tmp")
                    // ok and downloaded rise only if writing the temp file and renaming did not
                    // throw.
                    runCatching { tmp.writeBytes(bytes); tmp.renameTo(out); ok++; downloaded++ }
                }
                // done advances even when the download failed. Progress therefore always reaches
                // total, while ok can stay lower.
                done++
                _uiState.value = _uiState.value.copy(progress = done,
                    statusMessage = "서버 음성팩 다운로드 중 ($done / $total)",
                    activeActionLabel = "", customReadyCounts = scanCustomReadyCounts())
            }
            // Message order matters. Example with total 20: 19 ready gives the first branch. 18
            // kept plus 2 downloaded gives the download message. 20 already present gives the last
            // branch.
            val doneMsg = when {
                ok < total -> "$label$ok/$total 완료 (서버 또는 네트워크 상태를 확인해 주세요)"
                downloaded > 0 -> "$label$ok/$total 다운로드 완료! 이제 주행 알림에 즉시 적용됩니다."
                else -> "$label$ok/$total 이미 준비 완료!"
            }
            // Clearing isGenerating here is what lets the next generate call start. The final
            // counts are re-scanned for both maps.
            _uiState.value = _uiState.value.copy(isGenerating = false, generatingPersona = null, activeActionLabel = "",
                progress = done, statusMessage = doneMsg,
                readyCounts = scanReadyCounts(), customReadyCounts = scanCustomReadyCounts())
        }
    }

    /** 맞춤 페르소나 미리듣기 (TTS 없음) */
    fun previewCustomPersona(personaId: String, label: String,
                             previewUrl: String?, soundPlayer: AlertSoundPlayer) {
        val norm = personaId.trim().lowercase()
        if (norm.isBlank()) return
        // Any running preview is cancelled before the new job replaces it in previewJob.
        previewJob?.cancel()
        previewJob = scope.launch(Dispatchers.IO) {
            val cachedFile = resolveOfflineClipById(norm, "")
            // A preview clip found in the local pack is played directly, skipping the network.
            if (cachedFile != null) {
                _uiState.value = _uiState.value.copy(statusMessage = "$label 미리듣기 재생 중")
                soundPlayer.playFileImmediateForPreview(cachedFile); return@launch
            }
            _uiState.value = _uiState.value.copy(statusMessage = "$label 미리듣기 음성 불러오는 중...")
            val settings = settingsRepo.settings.value
            // The base address prefers activeBaseUrl, then nasBaseUrl, and only then a built-in
            // default.
            val baseUrl = (settings.activeBaseUrl ?: settings.nasBaseUrl.ifBlank { "https://nas-server.example" }).trimEnd(*charArrayOf())
            // Candidate order: the caller's preview URL (used as given when it starts with "http",
            // otherwise appended to the base), then the /preview route, then the pack root.
            // distinct() avoids requesting the same address twice.
            val tryUrls = buildList {
                if (!previewUrl.isNullOrBlank())
                    add(if (previewUrl.startsWith("http")) previewUrl else baseUrl + previewUrl)
                add("$baseUrl/api/v1/voicepacks/$norm/preview")
                add("$baseUrl/api/v1/voicepacks/$norm")
            }.distinct()

            // The first URL returning a successful response over 500 bytes wins. Exceptions on one
            // URL become null, so the next one is tried.
            val fetched = tryUrls.firstNotNullOfOrNull { url ->
                runCatching {
                    val req = Request.Builder().url(url).get().build()
                    http.newCall(req).execute().use { resp ->
                        if (!resp.isSuccessful) return@use null
                        val bytes = resp.body?.bytes() ?: return@use null
                        if (bytes.size <= 500) return@use null
                        val ct = resp.header("Content-Type").orEmpty().lowercase()
                        val ext = if (ct.contains("mpeg") || ct.contains("")) "" else "wav"
                        ext to bytes
                    }
                }.getOrNull()
            }
            // If stopPreview or a newer preview cancelled this job during the fetches, nothing is
            // written or played.
            if (!isActive) return@launch
            if (fetched != null) {
                val (ext, bytes) = fetched
                // The preview goes to the persona_tts cache under preview_<id>, not into the pack
                // folder, so it never counts as a ready pack clip.
                val out = File(File(appContext.cacheDir, "persona_tts").also { it.mkdirs() },
                    "preview_$norm.$ext")
                val tmp = File(out.parentFile, "preview_$norm.$ext.tmp")
                if (runCatching { tmp.writeBytes(bytes); if (out.exists()) out.delete(); tmp.renameTo(out) }.isSuccess) {
                    _uiState.value = _uiState.value.copy(statusMessage = "$label 미리듣기 재생 중")
                    soundPlayer.playFileImmediateForPreview(out); return@launch
                }
            }
            // Reached when no URL produced audio or the cache write threw.
            _uiState.value = _uiState.value.copy(statusMessage = "⚠️ 미리듣기 재생 실패 (네트워크 상태를 확인해 주세요)")
        }
    }

    fun generatePackForPersona(persona: AiPersona) {
        // The same isGenerating guard as the custom-persona run, so only one pack run updates
        // progress at a time.
        if (_uiState.value.isGenerating) return
        scope.launch(Dispatchers.IO) {
            val settings = settingsRepo.settings.value

            // The label is computed with the persona swapped in, so it describes the engine for
            // the persona being generated, not the currently selected one.
            val engineLabel = PersonaVoiceCatalog.activeTtsEngineLabel(settings.copy(aiPersona = persona))
            val total = PersonaVoiceCatalog.CLIP_KEYS.size
            _uiState.value = _uiState.value.copy(
                isGenerating = true,
                generatingPersona = persona,
                activeActionLabel = "",
                progress = 0,
                total = total,
                statusMessage = "${persona.label} 서버 음성팩 확인 중...",
            )

            val builtInScripts = PersonaVoiceCatalog.builtInScriptsFor(persona)
            // The rewrite is fetched lazily, only when the first clip needs synthesis. A pack
            // served entirely from the server therefore never calls the LLM.
            var rewrittenScripts: Map<String, String>? = null
            val dir = packDir(persona).also { it.mkdirs() }
            var ok = 0
            var generated = 0
            var downloaded = 0
            var done = 0

            for (clipKey in PersonaVoiceCatalog.CLIP_KEYS) {
                // The same two-variant, over-500-byte readiness check as resolveOfflineClipInDir,
                // written inline here.
                val existing = File(dir, "$clipKey.wav")
                val existingMp3 = File(dir, clipKey)
                if ((existing.exists() && existing.length() > 500L) ||
                    (existingMp3.exists() && existingMp3.length() > 500L)
                ) {
                    ok++
                    done++
                    _uiState.value = _uiState.value.copy(
                        progress = done,
                        statusMessage = "기존 음성 유지 · 추가 항목 확인 중 ($done / $total)",
                        activeActionLabel = "",
                        readyCounts = scanReadyCounts(),
                    )
                    continue
                }

                val prebaked = tryDownloadNasPrebakedClip(persona, clipKey, settings)
                // This flag decides both which counter rises and which status text is shown for
                // this clip.
                val fromServerDownload = prebaked != null
                val synth: Pair<String, ByteArray>? = if (prebaked != null) {
                    prebaked
                } else {
                    if (rewrittenScripts == null) {
                        _uiState.value = _uiState.value.copy(
                            statusMessage = "${persona.label} 대사 준비 및 음성 생성 중 ($done / $total)",
                            activeActionLabel = "",
                        )
                        // Called at most once per run. It resolves to the imported top-level
                        // function, because the import alias shadows the private member of the
                        // same base name.
                        rewrittenScripts = rewriteScriptsWithConnectedLlm(persona, builtInScripts, settings)
                    } else {
                        _uiState.value = _uiState.value.copy(
                            statusMessage = "$engineLabel$done / $total)",
                            activeActionLabel = "",
                        )
                    }
                    // Falls back to the built-in line for this key when the rewrite lacks it.
                    val script = rewrittenScripts?.get(clipKey) ?: builtInScripts[clipKey] ?: ""
                    // Synthesis runs with the persona swapped into the settings, and gender prefix
                    // as the fallback voice. allowGeminiCloudTts is left at its default of true,
                    // so the slow cloud engine may be used here.
                    synthesizeBytesBlocking(script, settings.copy(aiPersona = persona), settings.voiceGender.prefix)
                }

                if (synth != null) {
                    val (ext, bytes) = synth
                    // Both old variants are removed so the lookup's .wav preference cannot pick a
                    // stale file over the new one.
                    runCatching { File(dir, clipKey).delete() }
                    runCatching { File(dir, "$clipKey.wav").delete() }
                    val out = File(dir, "$clipKey.$ext")
                    val tmp = File(dir, "$clipKey.$ext.tmp")
                    val saved = runCatching {
                        tmp.writeBytes(bytes)
                        tmp.renameTo(out)
                    }.isSuccess
                    if (saved) {
                        ok++
                        if (fromServerDownload) downloaded++ else generated++
                    }
                }

                // done counts every key whatever the outcome, matching the progress bar's total.
                done++
                _uiState.value = _uiState.value.copy(
                    progress = done,
                    statusMessage = if (fromServerDownload)
                        "서버 음성팩 다운로드 중 ($done / $total)"
                    else
                        "$engineLabel$done / $total)",
                    activeActionLabel = "",
                    readyCounts = scanReadyCounts(),
                )
            }

            // Example with total 20: ok 19 gives the first branch. Downloaded 5 and generated 0
            // gives "download complete". Downloaded 5 and generated 15 gives the mixed message
            // with both counts. Generated 20 gives "generated". Nothing new gives "already ready".
            val doneMsg = when {
                ok < total -> "${persona.label}$ok/$total 완료 (서버 또는 네트워크 상태를 확인해 주세요)"
                downloaded > 0 && generated == 0 -> "${persona.label}$ok/$total 다운로드 완료! 이제 주행 알림에 즉시 적용됩니다."
                downloaded > 0 && generated > 0 -> "${persona.label}$ok/$total 준비 완료 (다운로드 $downloaded$generated)"
                generated > 0 -> "${persona.label}$ok/$total 생성 완료! 이제 주행 알림에 즉시 적용됩니다."
                else -> "${persona.label}$ok/$total 이미 준비 완료!"
            }
            // This final state refreshes only readyCounts, unlike the custom-persona run, which
            // refreshes both maps.
            _uiState.value = _uiState.value.copy(
                isGenerating = false,
                generatingPersona = null,
                progress = done,
                activeActionLabel = "",
                statusMessage = doneMsg,
                readyCounts = scanReadyCounts(),
            )
        }
    }

    fun stopPreview(soundPlayer: AlertSoundPlayer) {
        // Cancelling first means a download still in flight stops at its isActive check instead of
        // starting playback after the stop.
        previewJob?.cancel(); previewJob = null
        soundPlayer.stopPreviewImmediate()
        val current = _uiState.value
        if (current.statusMessage?.contains("") == true) {
            _uiState.value = current.copy(statusMessage = null)
        }
    }

    fun previewPersona(persona: AiPersona, soundPlayer: AlertSoundPlayer) {
        previewJob?.cancel()
        // Follows the same cancel-and-replace pattern as previewCustomPersona.
        previewJob = scope.launch(Dispatchers.IO) {

            val cachedFile = resolveOfflineClip(persona, "")
            // Audio found in the persona's local pack plays immediately without a download.
            if (cachedFile != null) {
                _uiState.value = _uiState.value.copy(statusMessage = "${persona.label} 미리듣기 재생 중")
                soundPlayer.playFileImmediateForPreview(cachedFile)
                return@launch
            }

            _uiState.value = _uiState.value.copy(
                statusMessage = "${persona.label} 미리듣기 음성 불러오는 중...",
            )
            val settings = settingsRepo.settings.value
            // Goes through the prebaked helper, so DEFAULT or a base URL not starting with "http"
            // yields null and ends in the failure message.
            val fetched = tryDownloadNasPrebakedClip(persona, "", settings)
            // Stops without writing or playing if a newer preview or stopPreview cancelled this
            // job while the download ran.
            if (!isActive) return@launch

            if (fetched != null) {
                val (ext, bytes) = fetched
                val outFile = File(
                    File(appContext.cacheDir, "persona_tts").also { it.mkdirs() },
                    "preview_${persona.name}.$ext",
                )
                val tmpFile = File(outFile.parentFile, "preview_${persona.name}.$ext.tmp")
                // The block returns the file itself, so saved is null whenever writing, deleting
                // or renaming threw.
                val saved = runCatching {
                    tmpFile.writeBytes(bytes)
                    if (outFile.exists()) outFile.delete()
                    tmpFile.renameTo(outFile)
                    outFile
                }.getOrNull()
                if (saved != null) {
                    _uiState.value = _uiState.value.copy(statusMessage = "${persona.label} 미리듣기 재생 중")
                    soundPlayer.playFileImmediateForPreview(saved)
                    return@launch
                }
            }

            _uiState.value = _uiState.value.copy(
                statusMessage = "⚠️ 미리듣기 재생 실패 (네트워크 상태를 확인해 주세요)",
            )
        }
    }

    /**
     * 주어진 멘트를 즉석에서 TTS로 생성해 파일로 반환한다.
     *
     * 오프라인 팩 캐시(`persona_packs`)가 아닌 별도 캐시
     * (`cacheDir/persona_tts`)에 해시 이름으로 저장해, 같은 멘트는 다시 합성하지 않고 재사용한다.
     */
    fun synthesizeDynamicTtsBlocking(text: String, fallbackVoicePrefix: String): File? {
        // Uses the live settings and never allows Gemini cloud TTS. Callers on this path get the
        // custom endpoint or the server engine only, with their own voice prefix as the fallback.
        return synthesizeCachedForPersona(text, settingsRepo.settings.value, false, fallbackVoicePrefix)
    }

    internal fun synthesizeCachedForPersona(
        text: String,
        lockedSettings: AppSettings,
        allowSlowCloudTts: Boolean,
        fallbackVoicePrefixOverride: String? = null,
    ): File? {
        // Text is trimmed and capped at 240 characters. Example: a 300-character line is both
        // spoken and hashed as its first 240 characters. Whitespace-only input returns null.
        val clean = text.trim().take(240)
        if (clean.isBlank()) return null

        val settings = lockedSettings
        val fallbackVoicePrefix = fallbackVoicePrefixOverride ?: settings.voiceGender.prefix

        val profile = PersonaVoiceCatalog.profileFor(settings.aiPersona, fallbackVoicePrefix)
        // Gemini is used only when the caller allows slow cloud TTS, the mode is Gemini and a key
        // is set.
        val useGeminiTts = allowSlowCloudTts &&
            settings.aiProviderMode == AiProviderMode.GEMINI_API &&
            settings.aiApiKey.isNotBlank()
        // The engine tag folds the voice parameters into the cache key. Changing the Gemini voice,
        // the acting instruction, the OpenAI voice, or the server voice, rate or pitch yields a
        // new file name instead of reusing old audio.
        val engineTag = when {
            useGeminiTts -> "${profile.geminiVoiceName}_${profile.actingInstruction.hashCode()}"
            settings.aiProviderMode == AiProviderMode.CUSTOM_OPENAI && settings.aiCustomBaseUrl.isNotBlank() ->
                "${profile.openAiVoice}"
            else -> "${profile.nasVoiceKey}_${profile.nasRate}_${profile.nasPitch}"
        }
        val dir = File(appContext.cacheDir, "persona_tts").also { it.mkdirs() }
        // The cache file name is a SHA-1 digest of engine tag, persona name and cleaned text.
        // Identical lines under identical settings map to one file.
        val hash = MessageDigest.getInstance("SHA-1")
            .digest("$engineTag:${settings.aiPersona.name}:$clean".toByteArray(Charsets.UTF_8))
            .joinToString("") { "".format(it) }

        // The same .wav-first, over-500-byte lookup as the pack folders, so cache hits skip
        // synthesis entirely.
        val wav = File(dir, "$hash.wav")
        if (wav.exists() && wav.length() > 500L) return wav
        val mp3 = File(dir, hash)
        if (mp3.exists() && mp3.length() > 500L) return mp3

        // When every engine fails, nothing is cached and null is returned, so the next call tries
        // again.
        val synth = synthesizeBytesBlocking(clean, settings, fallbackVoicePrefix, useGeminiTts) ?: return null

        val (ext, bytes) = synth
        val out = File(dir, "$hash.$ext")
        val tmp = File(dir, "$hash.$ext.tmp")
        // Same temp-then-rename write as the packs. Exceptions turn into null.
        return runCatching {
            tmp.writeBytes(bytes)
            tmp.renameTo(out)
            out
        }.getOrNull()
    }

    private fun synthesizeBytesBlocking(
        text: String,
        settings: AppSettings,
        fallbackVoicePrefix: String,
        allowGeminiCloudTts: Boolean = true,
    ): Pair<String, ByteArray>? {
        // The profile supplies each engine's voice settings. fallbackVoicePrefix is passed to
        // profileFor along with the persona.
        val profile = PersonaVoiceCatalog.profileFor(settings.aiPersona, fallbackVoicePrefix)
        // 1순위: Gemini 클라우드 TTS
        if (allowGeminiCloudTts && settings.aiProviderMode == AiProviderMode.GEMINI_API && settings.aiApiKey.isNotBlank()) {
            callGeminiNativeTts(text, profile, settings.aiApiKey.trim())?.let { return it }
        }
        // 2순위: OpenAI 호환 커스텀 서버
        if (settings.aiProviderMode == AiProviderMode.CUSTOM_OPENAI && settings.aiCustomBaseUrl.isNotBlank()) {
            // The key is added only when non-blank, and the base URL is trimmed before use.
            callOpenAiSpeechEndpoint(
                baseUrl = settings.aiCustomBaseUrl.trim().trimEnd(*charArrayOf()),
                apiKey = settings.aiCustomApiKey.trim(),
                text = text,
                profile = profile,
            )?.let { return it }
        }
        // 3순위: NAS 페르소나 Neural TTS 폴백
        return callNasPersonaNeuralTts(text, profile, settings)
    }

    /**
     * NAS 서버에 미리 생성된 음성팩 클립을 내려받는다. DEFAULT 페르소나는 대상이 아니다.
     */
    private fun tryDownloadNasPrebakedClip(
        persona: AiPersona,
        clipKey: String,
        settings: AppSettings,
    ): Pair<String, ByteArray>? {
        // DEFAULT never has a server pack.
        if (persona == AiPersona.DEFAULT) return null
        return tryDownloadNasPrebakedClipById(persona.name.lowercase(), clipKey, settings)
    }

    /**
     * 맞춤 페르소나 포함 — personaId 기반 NAS 음성 다운로드 (내부 공통 구현)
     *
     * 서버 API: GET /api/v1/voicepacks/{personaId}/{clipKey}
     */
    internal fun tryDownloadNasPrebakedClipById(
        personaId: String,
        clipKey: String,
        settings: AppSettings,
    ): Pair<String, ByteArray>? {
        val norm = personaId.trim().lowercase()
        // Blank ids and "default" return null before any request is made.
        if (norm.isBlank() || norm == "default") return null
        val baseUrl = (settings.activeBaseUrl ?: settings.nasBaseUrl.ifBlank { "https://nas-server.example" }).trimEnd(*charArrayOf())
        // A base address not starting with "http" skips the network and returns null.
        if (!baseUrl.startsWith("http")) return null

        // Both built-in and custom personas use the lowercased id as the path segment.
        val url = "$baseUrl/api/v1/voicepacks/$norm/$clipKey"

        return runCatching {
            val req = Request.Builder().url(url).get().build()
            // Inside the inline use block, "return null" returns from the whole function, and use
            // still closes the response. Non-2xx responses, a missing body, and bodies of 500
            // bytes or fewer give null. Thrown errors become null through getOrNull.
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return null
                val bytes = resp.body?.bytes() ?: return null
                if (bytes.size <= 500) return null
                val contentType = resp.header("Content-Type").orEmpty().lowercase()
                val ext = if (contentType.contains("mpeg") || contentType.contains("")) "" else "wav"
                ext to bytes
            }
        }.getOrNull()
    }

    /** 한 번 성공한 Gemini TTS 모델은 캐시해 재사용. */
    @Volatile private var resolvedGeminiTtsModel: String? = null

    /**
     * Gemini native TTS — 프로필의 voice와 연기 지시(prompt)를 적용해 WAV를 반환.
     */
    private fun callGeminiNativeTts(text: String, profile: PersonaVoiceProfile, apiKey: String): Pair<String, ByteArray>? {
        // The model that last succeeded is tried first, followed by the fixed list. distinct()
        // stops the remembered model from being tried twice.
        val candidates = listOfNotNull(resolvedGeminiTtsModel).toMutableList().apply {
            add("gemini-3.8-flash-tts")
            add("gemini-3.8-flash-lite-tts")
            add("gemini-3.1-flash-tts-preview")
        }.distinct()
        // Interactions API(v1beta/interactions, audio 스텝 반환) 사용 — 모델별 재시도 + 429 백오프.
        val interactionsUrl = "https://generativelanguage.googleapis.com/v1beta/interactions?key=${URLEncoder.encode(apiKey, "UTF-8")}"
        // Each model gets its own payload, because the model id is part of the request JSON.
        for (mid in candidates) {
            val payload = geminiTtsInteractionJson(mid, profile.actingInstruction, profile.geminiVoiceName, text)
            // At most two attempts per model. The second exists only for the 429 retry.
            for (attempt in 0..1) {
                // A thrown network error breaks out to the next model instead of retrying the same
                // one.
                val (code, raw) = runCatching {
                    val req = Request.Builder().url(interactionsUrl)
                        .post(payload.toRequestBody("application/json".toMediaType())).build()
                    http.newCall(req).execute().use { Pair(it.code, it.body?.string().orEmpty()) }
                }.getOrNull() ?: break   // 이 모델 네트워크 실패 → 다음 모델
                // 429(일시 초과) → 3.5s 백오프 1회 후 재시도. 일일 쿼터면 즉시 포기.
                if (code == 429 && attempt == 0 && !raw.contains("per day", ignoreCase = true)) {
                    // Thread.sleep blocks the calling thread for 3.5 s. This happens only on the
                    // first attempt, and only when the body does not mention a per-day limit.
                    // Example: a 429 whose body says "per day" skips the wait, fails the 2xx check
                    // and moves to the next model.
                    Thread.sleep(3500); continue
                }
                // Any other non-2xx status moves on to the next model.
                if (code !in 200..299) break
                val wav = runCatching { extractInteractionAudio(raw) }.getOrNull()
                if (wav != null) {
                    // The successful model is remembered, so later calls try it first.
                    resolvedGeminiTtsModel = mid
                    return "wav" to wav
                }
                break   // 2xx 인데 오디오 추출 실패 → 다음 모델
            }
        }
        // When every model fails, synthesizeBytesBlocking falls through to the next provider.
        return null
    }

    /**
     * Interactions API 응답(steps[].content[] type=="audio" data=base64)
     * → WAV(44-byte header 포함) 바이트. 오디오 스텝 없으면 null.
     */
    private fun extractInteractionAudio(raw: String): ByteArray? {
        // Unparseable JSON throws here and is turned into null by the caller's runCatching. A
        // response with no steps array returns null.
        val steps = org.json.JSONObject(raw).optJSONArray("steps") ?: return null
        for (i in 0 until steps.length()) {
            // Steps and content entries are scanned in order, and the first usable audio entry is
            // returned.
            val content: org.json.JSONArray = steps.optJSONObject(i)?.optJSONArray("content") ?: continue
            for (j in 0 until content.length()) {
                val c = content.optJSONObject(j) ?: continue
                if (c.optString("type") != "audio") continue
                // Invalid base64 throws, which the caller also turns into null.
                val pcm = Base64.getDecoder().decode(c.optString("data", ""))
                // Audio payloads of 400 bytes or fewer are skipped, and the search continues with
                // the next entry.
                if (pcm.size <= 400) continue
                // 이미 WAV 면 그대로, raw PCM 이면 24kHz mono 16-bit WAV 로 감싸 반환
                val isWav = pcm.size > 4 && String(pcm, 0, 4, Charsets.US_ASCII) == "RIFF"
                return if (isWav) pcm else pcm24kMonoToWav(pcm)
            }
        }
        return null
    }

    /** 16-bit mono raw PCM → 44-byte 헤더 WAV 컨테이너. */
    private fun pcm24kMonoToWav(pcm: ByteArray, sampleRate: Int = 24000): ByteArray {
        val channels = 1
        val bitsPerSample = 16
        // For the default 24000 Hz, 1 channel and 16 bits: byteRate = 24000 × 1 × 16 / 8 = 48000
        // bytes/s, and blockAlign = 2 bytes per frame.
        val byteRate = sampleRate * channels * bitsPerSample / 8
        val blockAlign = channels * bitsPerSample / 8
        val dataSize = pcm.size
        // The RIFF size counts everything after its own 8-byte header. Example: 48000 bytes of PCM
        // (one second) give a chunkSize of 48036 and a 48044-byte file.
        val chunkSize = 36 + dataSize
        val out = ByteArray(44 + dataSize)
        fun ascii(off: Int, s: String) { for (i in s.indices) out[off + i] = s[i].code.toByte() }
        // Multi-byte WAV fields are little-endian, so the low byte is written first.
        fun le32(off: Int, v: Int) {
            out[off] = (v and 0xff).toByte(); out[off + 1] = (v ushr 8 and 0xff).toByte()
            out[off + 2] = (v ushr 16 and 0xff).toByte(); out[off + 3] = (v ushr 24 and 0xff).toByte()
        }
        fun le16(off: Int, v: Int) {
            out[off] = (v and 0xff).toByte(); out[off + 1] = (v ushr 8 and 0xff).toByte()
        }
        ascii(0, "RIFF"); le32(4, chunkSize); ascii(8, "WAVE")
        // From offset 16: fmt chunk length 16, audio format 1 (integer PCM), channel count, then
        // sample rate.
        ascii(12, ""); le32(16, 16); le16(20, 1); le16(22, channels); le32(24, sampleRate)
        le32(28, byteRate); le16(32, blockAlign); le16(34, bitsPerSample)
        // The data chunk header and its length, which equals the PCM size.
        ascii(36, "data"); le32(40, dataSize)
        // The samples are copied unchanged after the 44-byte header.
        System.arraycopy(pcm, 0, out, 44, dataSize)
        return out
    }

    /** OpenRouter audio TTS — chat/completions 오디오 출력(wav)을 사용하는 경로. */
    private fun callOpenRouterAudioTts(text: String, profile: PersonaVoiceProfile, apiKey: String): Pair<String, ByteArray>? {
        return runCatching {
            val payload = JSONObject().apply {
                put("model", "openai/gpt-audio-mini")
                put("modalities", JSONArray().put("text").put("audio"))
                put("audio", JSONObject().apply { put("voice", profile.openAiVoice); put("format", "wav") })
                put("messages", JSONArray().apply {
                    put(JSONObject().put("role", "system").put("content", profile.actingInstruction + " 사용자가 보낸 문장만 군더더기 없이 그대로 자연스럽게 읽어주세요."))
                    put(JSONObject().put("role", "user").put("content", text))
                })
                put("max_tokens", 240)
            }
            val req = Request.Builder().url("https://openrouter.ai/api/v1/chat/completions")
                .post(payload.toString().toRequestBody("application/json".toMediaType()))
                .header("Authorization", "Bearer $apiKey")
                .header("HTTP-Referer", "https://cluster-app.example")
                .header("X-Title", "Cluster Persona TTS")
                .build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val b64 = JSONObject(resp.body?.string().orEmpty())
                    .optJSONArray("choices")?.optJSONObject(0)
                    ?.optJSONObject("message")?.optJSONObject("audio")
                    ?.optString("data", "").orEmpty()
                if (b64.isBlank()) return@use null
                val bytes = Base64.getDecoder().decode(b64)
                if (bytes.size > 500) "wav" to bytes else null
            }
        }.getOrNull()
    }

    private fun callOpenAiSpeechEndpoint(
        baseUrl: String,
        apiKey: String,
        text: String,
        profile: PersonaVoiceProfile,
    ): Pair<String, ByteArray>? {
        // Any exception, a non-2xx response or a body of 500 bytes or fewer gives null, so the
        // chain moves on to the server engine.
        return runCatching {
            val payload = JSONObject().apply {
                put("model", "")
                // The persona's OpenAI voice and acting instruction are sent along with the text.
                put("voice", profile.openAiVoice)
                put("input", text)
                put("instructions", profile.actingInstruction)
                put("response_format", "")
            }
            val builder = Request.Builder()
                .url("$baseUrl/audio/speech")
                .post(payload.toString().toRequestBody("application/json".toMediaType()))
            // The Authorization header is sent only when a key is set, so servers that need no key
            // receive no header.
            if (apiKey.isNotBlank()) builder.header("Authorization", "Bearer $apiKey")
            http.newCall(builder.build()).execute().use { resp ->
                if (!resp.isSuccessful) return@use null
                val bytes = resp.body?.bytes() ?: return@use null
                if (bytes.size > 500) "" to bytes else null
            }
        }.getOrNull()
    }

    private fun callNasPersonaNeuralTts(text: String, profile: PersonaVoiceProfile, settings: AppSettings): Pair<String, ByteArray>? {
        return runCatching {
            // The same base-address precedence as the downloads. A base not starting with "http"
            // gives null without a request.
            val baseUrl = (settings.activeBaseUrl ?: settings.nasBaseUrl.ifBlank { "https://nas-server.example" }).trimEnd(*charArrayOf())
            if (!baseUrl.startsWith("http")) return@runCatching null
            val payload = JSONObject().apply {
                put("voice", profile.nasVoiceKey)
                put("rate", profile.nasRate)
                put("pitch", profile.nasPitch)
                put("persona", profile.persona.name)
                put("text", text)
            }
            // The request goes to the base address itself, with the server voice, rate, pitch,
            // persona name and text.
            val req = Request.Builder().url("$baseUrl").post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
            http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@runCatching null
                val bytes = resp.body?.bytes() ?: return@runCatching null
                if (bytes.size > 500) "" to bytes else null
            }
        }.getOrNull()
    }

    /** 연결된 LLM으로 내장 대사를 다듬는다. 사용할 수 없거나 실패하면 내장 대사를 그대로 돌려준다. */
    private suspend fun maybeRewriteScriptsWithConnectedLlm(
        persona: AiPersona,
        builtInScripts: Map<String, String>,
        settings: AppSettings,
    ): Map<String, String> = withContext(Dispatchers.IO) {
        // Only Gemini mode with a key triggers a rewrite. Every other configuration returns the
        // built-in lines unchanged.
        if (settings.aiProviderMode != AiProviderMode.GEMINI_API || settings.aiApiKey.isBlank()) {
            return@withContext builtInScripts
        }
        // The key order is captured once, so the prompt and the merge below use the same set of
        // keys.
        val clipKeys = builtInScripts.keys.toList()
        val seedJson = JSONObject().apply {
            put("persona", persona.label)
            put("style", PersonaVoiceCatalog.profileFor(persona).actingInstruction)
            put("clip_texts", JSONObject().apply {
                clipKeys.forEach { key -> put(key, builtInScripts[key].orEmpty()) }
            })
        }
        // The prompt asks for one JSON object that keeps the same keys. The parse below relies on
        // that.
        val prompt = buildString {
            appendLine("너는 페르소나 음성팩 스크립트 편집자다.")
            appendLine("아래 JSON의 clip_texts를 같은 의미를 유지한 채 한국어로 자연스럽게 다듬어줘.")
            appendLine("조건:")
            appendLine("1) 각 대사는 짧고 TTS 친화적인 구어체로")
            appendLine("2) 페르소나 스타일이 반드시 드러나도록")
            appendLine("3) 과격 표현/비속어 금지")
            appendLine("4) key는 유지하고 같은 개수/순서로 돌려줘")
            appendLine("출력은 JSON 하나만. 설명 금지.")
            appendLine("입력 JSON:")
            append(seedJson.toString())
        }
        // Any failure becomes an empty string. That fails to parse, and the built-in lines are
        // returned.
        val raw = runCatching {
            GeminiRuntime.generateText(
                prompt = prompt,
                apiKey = settings.aiApiKey.trim(),
            )
        }.getOrNull().orEmpty()
        // 코드 블록 표시를 걷어낸 뒤 JSON 객체 부분만 파싱
        val body = raw.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
        // If direct parsing fails, the text between the first '{' and the last '}' is tried.
        // Example: "Here you go {…} done" still parses the inner object.
        val parsed = runCatching { JSONObject(body) }.getOrElse {
            val start = body.indexOf('{')
            val end = body.lastIndexOf('}')
            if (start < 0 || end <= start) null else runCatching { JSONObject(body.substring(start, end + 1)) }.getOrNull()
        } ?: return@withContext builtInScripts
        // An answer without clip_texts falls back to the built-in lines.
        val fromGemini = parsed.optJSONObject("clip_texts") ?: return@withContext builtInScripts
        // The merge starts from a copy of the built-in lines. Keys the model left out or returned
        // blank keep their original text.
        val out = builtInScripts.toMutableMap()
        clipKeys.forEach { key ->
            val v = fromGemini.optString(key, "").trim()
            // 음성 엔진이 읽을 수 있도록 정리
            if (v.isNotEmpty()) out[key] = normalizeKoreanTtsText(v)
        }
        // The result always holds every built-in key, so callers can look up any clip key.
        out
    }
}
