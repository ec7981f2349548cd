/*
 * Checks the server for a newer app version, publishes the result through two state flows, and on
 * request downloads, verifies and hands the APK to the system installer. checkForUpdate compares
 * the server's AppVersionInfo against the current version code (BuildConfig.VERSION_CODE) and stores that info in
 * _uiState. downloadAndInstall then uses it by default, and its download step ends in
 * launchInstaller. If the install permission is missing, launchInstaller parks the file in the
 * pending fields until resumePendingInstallIfPermitted is called. Every step overwrites _state
 * with a lifecycle phase and patches _uiState, which the modal reads; the other flows never copy
 * it.
 */
package kr.velvabex.cluster.ota

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kr.velvabex.cluster.BuildConfig
import kr.velvabex.cluster.core.network.ApiException
import kr.velvabex.cluster.core.network.NasHttpClient
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OTA 업데이트 관리자.
 *
 * 정책
 *  - 자동 다운로드 금지. [downloadAndInstall] 호출 시에만 다운로드 시작.
 *  - 강제 업데이트(forceUpdate=true) 도 자동으로 다운로드를 시작하지 않고 모달 상태로만 머무름.
 *  - 강제 업데이트 모달은 dismiss 불가.
 *  - 에러는 [checkForUpdate] 를 silentIfLatest=false 로 호출했을 때만 UI 에 노출.
 */
class OtaUpdateManager(
    private val context: Context,
    private val httpClient: NasHttpClient,
    private val baseUrlProvider: () -> String,
) {
    /**
     * Coarse lifecycle phase; every public entry point overwrites it, so it reflects only the most
     * recent step.
     */
    private val _state = MutableStateFlow<OtaState>(OtaState.Idle)
    val state: StateFlow<OtaState> = _state.asStateFlow()

    /**
     * Combined modal flags (checking, downloading, progress, mandatory, open, error). Each write
     * copies the previous value, so fields not named in a given copy carry over.
     */
    private val _uiState = MutableStateFlow(OtaUiState())
    val uiState: StateFlow<OtaUiState> = _uiState.asStateFlow()

    /** 마지막으로 확인한 versionCode 저장소. */
    private val prefs = context.getSharedPreferences("velvabex_ota_prefs", Context.MODE_PRIVATE)
    /**
     * A stored 0 means nothing has been recorded yet, and checkForUpdate treats that as a first
     * run.
     */
    private fun getLastSeenVersionCode(): Int = prefs.getInt(KEY_LAST_SEEN_VERSION, 0)
    private fun setLastSeenVersionCode(code: Int) {
        // apply persists in the background, but the in-memory value changes at once, so the next
        // getLastSeenVersionCode already sees the new code.
        prefs.edit().putInt(KEY_LAST_SEEN_VERSION, code).apply()
    }

    /**
     * "출처를 알 수 없는 앱 설치" 권한 부여 후 재시도할 수 있도록 보관하는 APK 파일과 대체 URL.
     */
    @Volatile private var pendingInstallApkFile: File? = null
    /**
     * An empty string means nothing is pending; it is always set and cleared together with
     * pendingInstallApkFile.
     */
    @Volatile private var pendingInstallFallbackUrl: String = ""

    /**
     * A separate client used only for APK bodies; OkHttp's read timeout limits each read, not the
     * whole transfer, so a slow but steady download is not cut off after 90 s.
     */
    private val downloadClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(90, TimeUnit.SECONDS)
        .build()

    // 같은 APK 가 동시에 두 번 다운로드되지 않도록 막는 플래그.
    private val downloadInFlight = AtomicBoolean(false)

    /**
     * 자동/명시 업데이트 확인.
     *
     * @param silentIfLatest  true 면 UP_TO_DATE 또는 에러 시 UI 에 메시지를 노출하지 않음 (자동 호출용).
     * @param deferModalIfDriving  true 면 비-강제 모달을 띄우지 않음. 강제는 그대로 띄움.
     */
    suspend fun checkForUpdate(
        silentIfLatest: Boolean = false,
        deferModalIfDriving: Boolean = false,
    ) {
        // baseUrl 이 없으면 확인하지 않는다
        if (baseUrlProvider().isBlank()) {
            // A non-silent call reports the missing server as an error; a silent call returns
            // without touching either flow.
            if (!silentIfLatest) {
                val msg = "목업 모드에서는 NAS 업데이트를 확인할 수 없습니다. 서버를 NAS 또는 로컬로 전환하세요."
                _state.value = OtaState.Error(msg)
                _uiState.update { it.copy(isChecking = false, errorMessage = msg) }
            }
            return
        }
        _state.value = OtaState.Checking
        // isChecking is cleared on every exit path below; checkOnForegroundResume skips while it
        // stays true.
        _uiState.update { it.copy(isChecking = true, errorMessage = null) }
        try {
            // Any failure to decode the body is rethrown as ApiException.Parse, so it reaches the
            // outer catch like a network error.
            val rawBody = httpClient.getRaw("/api/app/version", emptyMap())
            val remote = try {
                httpClient.json.decodeFromString(AppVersionInfo.serializer(), rawBody)
            } catch (e: Exception) {
                throw ApiException.Parse(e)
            }
            val currentCode = BuildConfig.VERSION_CODE
            val lastSeen = getLastSeenVersionCode()
            // Example: remote versionCode 460 with minVersionCode 0 gives hasNewer true, belowMin
            // false, an optional update. Remote 453 with min 455 gives hasNewer false but belowMin
            // true, so the update is mandatory even when forceUpdate is false. A minVersionCode of
            // 0 disables the minimum check.
            val hasNewer = remote.versionCode > currentCode
            val belowMin = remote.minVersionCode > 0 && currentCode < remote.minVersionCode
            val mandatory = (remote.forceUpdate && hasNewer) || belowMin
            val updateAvailable = hasNewer || belowMin

            // "What's New" 케이스: 새 버전이 없지만 lastSeen < current → 단순 안내 (변경사항)
            val isWhatsNew = !updateAvailable && lastSeen > 0 && lastSeen < currentCode

            // 첫 실행(lastSeen=0) 이고 최신 버전이면 현재 버전을 기록
            if (lastSeen == 0 && !updateAvailable) {
                // Recording the current code on a first run means a later build with a higher code
                // sees lastSeen < current and gets the What's New case.
                setLastSeenVersionCode(currentCode)
            }

            val effectiveMandatory = mandatory
            // The forceUpdate flag the UI sees is the computed one: a server forceUpdate with no
            // newer build becomes false, and a below-minimum client becomes true.
            val infoView = remote.copy(forceUpdate = effectiveMandatory)

            val newState: OtaState = when {
                updateAvailable -> OtaState.UpdateAvailable(infoView)
                // A silent check that finds nothing newer settles on Idle instead of UpToDate, so
                // automatic checks leave no status behind.
                silentIfLatest -> OtaState.Idle
                else -> OtaState.UpToDate(BuildConfig.VERSION_NAME)
            }
            _state.value = newState

            // 주행 중에는 비-강제 모달을 띄우지 않음.
            val canShow = !silentIfLatest || effectiveMandatory || (!deferModalIfDriving && (updateAvailable || isWhatsNew))

            // The status text names the remote versionName only when an update exists.
            val statusText = if (updateAvailable) "새 버전(v${remote.versionName}) 사용 가능" else "최신 버전(v${BuildConfig.VERSION_NAME})"
            // canShow: a non-silent call always opens the modal, and a mandatory update always
            // does. A silent call opens it for an optional update or What's New only when
            // deferModalIfDriving is false; with it true, the optional modal stays closed. A modal
            // already open for a pending mandatory update stays open whatever this check found.
            _uiState.update { st ->
                st.copy(
                    isChecking = false,
                    isUpdateAvailable = updateAvailable,
                    isMandatory = effectiveMandatory,
                    info = infoView,
                    // 이미 강제 업데이트 모달이 열린 상태면 유지
                    isModalOpen = canShow || (st.isMandatory && st.isUpdateAvailable),
                    errorMessage = null,
                    statusText = statusText,
                )
            }
        } catch (e: CancellationException) {
            _state.value = OtaState.Idle
            _uiState.update { it.copy(isChecking = false) }
            throw e
        } catch (e: Exception) {
            // Silent failures clear isChecking but leave any previous errorMessage, info and modal
            // flags as they were.
            if (silentIfLatest) {
                // 자동 호출은 실패해도 UI 에 아무것도 노출하지 않는다 — Idle 로 정착.
                _state.value = OtaState.Idle
                _uiState.update { it.copy(isChecking = false) }
            } else {
                val msg = "업데이트 확인 실패: ${e.message}"
                _state.value = OtaState.Error(msg)
                _uiState.update { it.copy(isChecking = false, errorMessage = msg) }
            }
        }
    }

    /**
     * Foreground 복귀 — 쿨타임 60s. 강제 업데이트 대기 중이면 쿨타임 없이 재확인.
     */
    suspend fun checkOnForegroundResume(isDrivingFast: Boolean) {
        val now = System.currentTimeMillis()
        // This is a snapshot; a check started concurrently after this read is not seen.
        val curState = _uiState.value
        // 이미 다운로드/체크 진행 중이면 중복 호출 backpressure
        if (curState.isDownloading || curState.isChecking) return
        // 강제 업데이트 대기 중이면 쿨타임 없음
        val throttleMs = if (curState.isMandatory && curState.isUpdateAvailable) 0L else 60_000L
        // Example: last check at 100000 ms and now 130000 gives 30000 < 60000, so the call is
        // skipped. With a mandatory update pending the threshold is 0, so the call proceeds. The
        // first call compares against 0 and always proceeds.
        if (now - lastForegroundCheckMs < throttleMs) return
        // The timestamp is taken before the check, so a failed check still starts the 60 s window.
        lastForegroundCheckMs = now
        checkForUpdate(silentIfLatest = true, deferModalIfDriving = isDrivingFast)
    }

    /**
     * HTTP 426 응답 처리 — 업데이트 체크 트리거.
     * 5s 쿨타임.
     */
    suspend fun triggerFromServer426() {
        val now = System.currentTimeMillis()
        // Repeated 426 responses within 5 s trigger only one check.
        if (now - last426TriggerMs < 5_000L) return
        last426TriggerMs = now
        // This check is non-silent, so errors are shown and the modal opens even when the app is
        // up to date.
        checkForUpdate(silentIfLatest = false, deferModalIfDriving = false)
    }

    @Volatile private var lastForegroundCheckMs: Long = 0L
    @Volatile private var last426TriggerMs: Long = 0L

    /**
     * 모달 dismiss — 강제 업데이트는 닫기 불가.
     * markSeen=true 이면 현재 versionCode 를 lastSeenVersionCode 로 저장.
     */
    fun dismissModal(markSeen: Boolean = true) {
        val st = _uiState.value
        // A close request while a download runs is ignored.
        if (st.isDownloading) return  // 다운로드 중에는 닫기 차단.
        // A pending mandatory update cannot be closed, and in that case the flows are left
        // unchanged.
        if (st.isMandatory && st.isUpdateAvailable) return
        // Storing the current code makes the next check's isWhatsNew false.
        if (markSeen) setLastSeenVersionCode(BuildConfig.VERSION_CODE)
        _uiState.update { it.copy(isModalOpen = false, errorMessage = null) }
        // Closing the modal also returns the lifecycle flow to Idle.
        _state.value = OtaState.Idle
    }

    /**
     * 모달 닫기 (하위호환). lastSeenVersionCode 는 갱신하지 않는다.
     */
    fun dismiss() {
        // Closes like dismissModal but keeps the stored last-seen code, so What's New can appear
        // again.
        dismissModal(markSeen = false)
    }

    /**
     * APK 다운로드 → 설치 인텐트 발행.
     *
     * 강제 업데이트라고 자동으로 다운로드를 시작하지 않음 — 명시적 호출로만 진입.
     */
    suspend fun downloadAndInstall(info: AppVersionInfo? = _uiState.value.info) {
        // A second concurrent call returns at once without waiting or reporting anything. The
        // finally block clears the flag even when the download throws or the coroutine is
        // cancelled.
        if (!downloadInFlight.compareAndSet(false, true)) return
        try {
            downloadAndInstallOnce(info)
        } finally {
            downloadInFlight.set(false)
        }
    }

    private suspend fun downloadAndInstallOnce(info: AppVersionInfo?) {
        // This is a second guard on the UI flag, covering a download still marked as running in
        // _uiState.
        if (_uiState.value.isDownloading) return
        // With no info, the target is the default APK path with the current version values. The
        // version check in verifyDownloadedApk still demands a build newer than 453.
        val target = info ?: AppVersionInfo(
            versionCode = BuildConfig.VERSION_CODE,
            versionName = BuildConfig.VERSION_NAME,
            apkUrl = "/api/app/apk",
        )
        // A rejected URL reports an error before isDownloading is ever set, so no progress is
        // shown.
        val fullUrl = buildApkUrl(target.apkUrl)
            ?: run {
                val msg = "APK 다운로드 주소가 올바르지 않습니다."
                _state.value = OtaState.Error(msg)
                _uiState.update { it.copy(errorMessage = msg) }
                return
            }
        _state.value = OtaState.Downloading(target, 0)
        _uiState.update { it.copy(isDownloading = true, downloadProgress = 0, errorMessage = null) }
        try {
            val apkFile = withContext(Dispatchers.IO) {
                // The file names are fixed, so each download replaces the previous one in the
                // cache.
                val dir = File(context.cacheDir, "ota").apply { mkdirs() }
                val finalFile = File(dir, "velvabex-latest.apk")
                val tmpFile = File(dir, "velvabex-download.apk.tmp")
                val req = Request.Builder().url(fullUrl).get().build()
                // execute blocks, which is why this runs on Dispatchers.IO; use closes the
                // response on every path.
                downloadClient.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) throw IllegalStateException("APK 다운로드 실패 (HTTP ${resp.code})")
                    if (tmpFile.exists()) tmpFile.delete()
                    val body = resp.body ?: throw IllegalStateException("응답 본문이 비어 있습니다.")
                    // contentLength is -1 when the server sends no length; the server's sizeBytes
                    // is then used. If both are 0 or below, no progress is published until the
                    // end.
                    val totalBytes = body.contentLength().takeIf { it > 0 } ?: target.sizeBytes
                    var downloaded = 0L
                    var lastEmittedPct = -1
                    val buffer = ByteArray(16 * 1024)
                    body.byteStream().use { input ->
                        FileOutputStream(tmpFile).use { output ->
                            while (true) {
                                val read = input.read(buffer)
                                // read returns -1 at end of stream; 0 is treated the same way and
                                // ends the loop.
                                if (read <= 0) break
                                output.write(buffer, 0, read)
                                downloaded += read
                                if (totalBytes > 0) {
                                    // Example: 1,000,000 of 4,000,000 bytes gives 25. The cap of
                                    // 99 keeps 100 for the moment after verification passes, and
                                    // it also clamps overshoot when sizeBytes is smaller than the
                                    // real body.
                                    val pct = ((downloaded * 100) / totalBytes).toInt().coerceIn(0, 99)
                                    // Publishing only on change limits updates to at most 100 per
                                    // download.
                                    if (pct != lastEmittedPct) {
                                        lastEmittedPct = pct
                                        _state.value = OtaState.Downloading(target, pct)
                                        _uiState.update { it.copy(downloadProgress = pct) }
                                    }
                                }
                            }
                        }
                    }
                }
                // The body goes to the temp file and only then replaces the final name, so an
                // interrupted transfer never sits at velvabex-latest.apk.
                if (finalFile.exists()) finalFile.delete()
                tmpFile.renameTo(finalFile)
                // Verification deletes the file and throws on any mismatch; the catch below turns
                // that into an error state.
                verifyDownloadedApk(finalFile, target)
                finalFile
            }
            // Progress reaches 100 and the modal closes only after verification, just before the
            // installer opens.
            _uiState.update { it.copy(isDownloading = false, isModalOpen = false, downloadProgress = 100) }
            launchInstaller(target, apkFile, fallbackDownloadUrl = fullUrl)
        } catch (e: CancellationException) {
            _state.value = OtaState.Idle
            _uiState.update { it.copy(isDownloading = false, downloadProgress = 0) }
            throw e
        } catch (e: Exception) {
            val msg = e.message ?: "APK 다운로드 중 오류가 발생했습니다."
            _state.value = OtaState.Error(msg)
            _uiState.update { it.copy(isDownloading = false, downloadProgress = 0, errorMessage = msg) }
        }
    }

    /**
     * FileProvider 콘텐츠 URI 로 ACTION_VIEW 발행.
     *
     * “출처를 알 수 없는 앱 설치” 권한이 없으면 설정 화면으로 유도하고
     * [pendingInstallApkFile] 에 다운로드 파일을 보관 → 권한 부여 후
     * [resumePendingInstallIfPermitted] 호출로 재시도.
     */
    fun launchInstaller(info: AppVersionInfo, apkFile: File, fallbackDownloadUrl: String = buildApkUrl(info.apkUrl) ?: "") {
        // A missing file goes straight to the error path.
        if (!apkFile.exists()) {
            openBrowserApkFallback(fallbackDownloadUrl)
            return
        }

        // 1) canRequestPackageInstalls 체크 (API 26+)
        if (!context.packageManager.canRequestPackageInstalls()) {
            // The file and URL are kept so resumePendingInstallIfPermitted can retry after the
            // user returns from settings.
            pendingInstallApkFile = apkFile
            pendingInstallFallbackUrl = fallbackDownloadUrl
            _state.value = OtaState.PermissionNeeded(info, apkFile)
            // Any failure to show the toast is ignored so the settings screen still opens.
            runCatching {
                Toast.makeText(
                    context,
                    "드라이브메이트 자동 업데이트를 위해 '출처를 알 수 없는 앱 설치' 권한을 허용해주세요.",
                    Toast.LENGTH_LONG,
                ).show()
            }
            // The package: URI opens the permission page for this app. FLAG_ACTIVITY_NEW_TASK is
            // needed because the context may not be an Activity.
            val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            runCatching { context.startActivity(settingsIntent) }
            return
        }

        // 2) FileProvider URI 로 ACTION_VIEW.
        val install = runCatching {
            val apkUri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                apkFile,
            )
            Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(apkUri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // The read grant lets the installer open the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }.getOrNull()
        val launched = install?.let {
            runCatching {
                // ReadyToInstall is set before starting the activity; if startActivity throws, the
                // error path overwrites it.
                _state.value = OtaState.ReadyToInstall(info, apkFile)
                context.startActivity(it)
            }.isSuccess
        } ?: false
        if (!launched) openBrowserApkFallback(fallbackDownloadUrl)
    }

    /**
     * "출처를 알 수 없는 앱 설치" 권한 부여 후 보류된 설치를 재시도.
     */
    fun resumePendingInstallIfPermitted() {
        // Without a pending file or the permission, this returns and keeps the pending values for
        // a later call.
        val file = pendingInstallApkFile ?: return
        if (!context.packageManager.canRequestPackageInstalls()) return
        val fallback = pendingInstallFallbackUrl
        // Clearing first prevents a second call from relaunching the same file; launchInstaller
        // stores the values again if the permission is still missing.
        pendingInstallApkFile = null
        pendingInstallFallbackUrl = ""
        // The version info only labels the resulting state; the file was already verified when it
        // was downloaded.
        val info = _uiState.value.info ?: AppVersionInfo(
            versionCode = BuildConfig.VERSION_CODE,
            versionName = BuildConfig.VERSION_NAME,
        )
        launchInstaller(info, file, fallbackDownloadUrl = fallback)
    }

    /**
     * Reports the failure through both flows; the user sees only errorMessage.
     */
    private fun openBrowserApkFallback(fallbackDownloadUrl: String) {
        val msg = "APK 설치 화면을 열 수 없습니다. 앱 설정에서 '출처를 알 수 없는 앱 설치' 권한을 확인해 주세요."
        _state.value = OtaState.Error(msg)
        _uiState.update { it.copy(errorMessage = msg) }
    }

    /**
     * 로컬/사설망 주소인지 판단한다. 이런 호스트에서만 https 가 아닌 다운로드를 허용한다.
     */
    private fun isLocalLanHost(host: String): Boolean = when (val h = host.lowercase(Locale.ROOT)) {
        "localhost", "127.0.0.1", "10.0.2.2" -> true
        else -> (h.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}")) && (h.startsWith("192.168.") || h.startsWith("10."))) || h.endsWith(".local")
    }

    /**
     * `baseUrlProvider()` 의 서버 주소를 기준으로 APK URL 을 만든다.
     * 절대 URL이 와도 그 호스트가 기존 서버 호스트와 같아야만 채택하고,
     * 상대 URL은 기존 주소에 붙인다. https이거나 로컬 LAN 서버만 허용하고
     * 일반 http는 거부한다.
     */
    private fun buildApkUrl(rawPath: String): String? {
        // A trailing slash is trimmed so joining a path that starts with "/" never produces "//".
        val base = baseUrlProvider().trimEnd('/')
        val baseUri = runCatching { Uri.parse(base) }.getOrNull() ?: return null
        // A base URL without a host makes every APK URL invalid.
        val baseHost = baseUri.host?.lowercase(Locale.ROOT) ?: return null
        // An absolute URL is kept as is, and a relative one is joined to the base; "api/app/apk"
        // gains a leading slash first.
        val candidate = if (rawPath.startsWith("https://") || rawPath.startsWith("http://")) {
            rawPath
        } else {
            base + if (rawPath.startsWith("/")) rawPath else "/$rawPath"
        }
        val candidateUri = runCatching { Uri.parse(candidate) }.getOrNull() ?: return null
        val host = candidateUri.host?.lowercase(Locale.ROOT) ?: return null
        val scheme = candidateUri.scheme?.lowercase(Locale.ROOT) ?: return null
        // Only the host is compared, so a different port or scheme on the same host is accepted
        // here.
        if (host != baseHost) return null
        if (scheme != "https" && !isLocalLanHost(host)) return null
        return candidate
    }

    /**
     * 다운로드한 파일이 서버가 준 SHA-256 메타데이터와 일치하는지, 같은 패키지명과 서명
     * 인증서를 가졌는지, 현재 설치된 버전보다 높은지 확인한다. 실패 시 파일을 지우고 예외.
     */
    private fun verifyDownloadedApk(apkFile: File, info: AppVersionInfo) {
        val expectedHash = info.sha256.trim().lowercase(Locale.ROOT)
        // The hash is compared only when the server value is exactly 64 hex digits after trimming
        // and lowercasing; otherwise the check is skipped and the package checks still run.
        if (expectedHash.matches(Regex("^[0-9a-f]{64}$"))) {
            val actual = sha256Hex(apkFile)
            if (actual != expectedHash) {
                apkFile.delete()
                throw IllegalStateException("APK 파일 해시가 서버 정보와 달라 설치를 차단했습니다. 다시 시도해 주세요.")
            }
        }

        val pm = context.packageManager
        // From Android P onward signing info comes from GET_SIGNING_CERTIFICATES; older versions
        // use the deprecated signatures field.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        }
        // getPackageArchiveInfo returns null for a file it cannot parse as an APK.
        val archiveInfo = pm.getPackageArchiveInfo(apkFile.absolutePath, flags)
            ?: run {
                apkFile.delete()
                throw IllegalStateException("손상되었거나 유효하지 않은 APK 파일입니다.")
            }
        if (archiveInfo.packageName != context.packageName) {
            apkFile.delete()
            throw IllegalStateException("APK 패키지명이 일치하지 않아 설치를 차단했습니다.")
        }

        // The download's signer set must equal the installed app's, compared as sets of
        // certificate SHA-256 digests so order does not matter. Both sets must be non-empty.
        val installedInfo = pm.getPackageInfo(context.packageName, flags)
        val archiveSigners = extractCertDigests(archiveInfo)
        val installedSigners = extractCertDigests(installedInfo!!)
        if (archiveSigners.isEmpty() || installedSigners.isEmpty() || archiveSigners != installedSigners) {
            apkFile.delete()
            throw IllegalStateException("APK 서명 인증서가 현재 설치된 앱과 일치하지 않아 설치를 차단했습니다.")
        }

        val archiveVersion = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            archiveInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION") archiveInfo.versionCode.toLong()
        }
        // The archive must be strictly newer; an APK with code 453 is rejected.
        if (archiveVersion <= BuildConfig.VERSION_CODE) {
            apkFile.delete()
            throw IllegalStateException("받은 APK(버전 ${archiveVersion})가 현재 버전(${BuildConfig.VERSION_CODE})보다 높지 않아 설치하지 않았습니다.")
        }
    }

    /**
     * The file is hashed in 64 KB chunks, so it is never loaded whole.
     */
    private fun sha256Hex(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read <= 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte becomes two lowercase hex digits, giving the 64-character form the regex in
        // verifyDownloadedApk expects.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private fun extractCertDigests(pkgInfo: PackageInfo): Set<String> {
        // apkContentsSigners is used first and signingCertificateHistory is the fallback when it
        // is absent.
        val signers: Array<Signature>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pkgInfo.signingInfo
            info?.apkContentsSigners ?: info?.signingCertificateHistory
        } else {
            @Suppress("DEPRECATION") pkgInfo.signatures
        }
        if (signers == null) return emptySet()
        // One digester serves every signer because digest() resets it after each call.
        val digester = MessageDigest.getInstance("SHA-256")
        return signers.map { sig ->
            digester.digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
        }.toSet()
    }

    /**
     * Tries the market: scheme first and opens the web store page only if that startActivity
     * throws.
     */
    private fun openPlayStore() {
        val pkg = context.packageName
        val marketIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("market://details?id=$pkg"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val webIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=$pkg"),
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(marketIntent) }
            .onFailure { runCatching { context.startActivity(webIntent) } }
    }

    companion object {
        /**
         * This SharedPreferences key holds the last seen version code.
         */
        private const val KEY_LAST_SEEN_VERSION = "last_seen_version_code"
    }
}
