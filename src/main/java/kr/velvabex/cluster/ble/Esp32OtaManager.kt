/*
 * Fetches ESP32 firmware metadata and the binary over HTTP, then streams the image to the board
 * through the BLE link's OTA channel and reports progress through a StateFlow. Two entry points,
 * startNasOtaUpdate and startLocalBinOta, each launch one job stored in activeJob, and a second
 * start is ignored while that job is active. Both end in flashFirmwareBytes. It validates the
 * image and sends a BEGIN packet. It then sends fixed-size windows as DATA chunks, each followed
 * by a COMMIT carrying the window's CRC-32, and advances only after the board's reply. Board
 * replies arrive as strings from bleLink.events and are buffered in a channel owned by one
 * transfer. The OTA-in-progress flag and high connection priority are set for the duration of a
 * transfer and restored in a finally block or by cancelOta.
 */
package kr.velvabex.cluster.ble

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.zip.CRC32
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kr.velvabex.cluster.core.model.BleLinkState
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * ESP32 보조 계기판 무선 펌웨어 업데이트(OTA) 관리자.
 *
 * 서버에서 펌웨어 정보와 바이너리를 받아 BleClusterLink 의 OTA 채널로
 * 윈도우 단위(CRC-32 커밋/ACK)로 전송하고, 진행 상태를 StateFlow 로 알립니다.
 */
class Esp32OtaManager(
    private val bleLink: BleClusterLink,
    private val httpClient: OkHttpClient,
    private val baseUrlProvider: () -> String,
    private val scope: CoroutineScope,
) {
    /**
     * Holds the job launched by a start call; it is checked before launching so only one transfer
     * runs at a time, and cancelOta cancels it.
     */
    private var activeJob: Job? = null

    /** ESP32 업그레이드 현황 실시간 관측 플로우 */
    private val _state = MutableStateFlow<Esp32OtaState>(Esp32OtaState.Idle)
    /**
     * Read-only view for observers; every transition is written through _state inside this class.
     */
    val state: StateFlow<Esp32OtaState> = _state.asStateFlow()

    /** 서버에 등록된 최신 ESP32 펌웨어 정보 플로우 */
    private val _latestInfo = MutableStateFlow<Esp32FirmwareInfo?>(null)
    /**
     * Stays null until checkLatestFirmware succeeds once; a failed check leaves the previous value
     * in place.
     */
    val latestInfo: StateFlow<Esp32FirmwareInfo?> = _latestInfo.asStateFlow()

    /**
     * 현재 ESP32 에 설치된 펌웨어 버전 정보를 요청합니다.
     */
    fun queryBoardVersion() {
        // Sends nothing unless the link is connected and reports OTA support; a null supportsOta
        // counts as unsupported.
        if (bleLink.state.value != BleLinkState.CONNECTED || bleLink.supportsOta.value != true) return
        // Sends one-byte command 0 without a write response; this method returns at once and reads
        // no reply itself.
        bleLink.sendOta(byteArrayOf(0), false)
    }

    /**
     * 서버에 등록된 최신 ESP32 펌웨어 정보를 가져옵니다.
     */
    suspend fun checkLatestFirmware(): Result<Esp32FirmwareInfo> = withContext(Dispatchers.IO) {
        val cur = _state.value
        // Only Idle, Error and Completed count as resting states, and only from them is Checking
        // shown and later cleared, so a check made mid-transfer leaves the progress state
        // untouched.
        val wasIdle = cur is Esp32OtaState.Idle || cur is Esp32OtaState.Error || cur is Esp32OtaState.Completed
        if (wasIdle) _state.value = Esp32OtaState.Checking

        // Network, HTTP and JSON errors become a failed Result instead of being thrown to the
        // caller.
        val result = runCatching {
            val base = baseUrlProvider().trimEnd(*charArrayOf())
            val url = "$base/api/esp32/firmware/version"
            val req = Request.Builder().url(url).get().build()
            // execute() blocks, which is why the whole function runs on Dispatchers.IO; use closes
            // the response on every path.
            httpClient.newCall(req).execute().use { r ->
                if (!r.isSuccessful) {
                    throw IllegalStateException("서버에 ESP32 펌웨어 API가 아직 활성화되지 않았습니다 (HTTP ${r.code})")
                }
                val body = r.body?.string().orEmpty()
                // A body that is not a JSON object makes this throw, and runCatching turns that
                // into a failure.
                val obj = JSONObject(body)
                // Missing fields fall back to defaults. versionCode becomes 0, which
                // startNasOtaUpdate rejects, and a blank versionName becomes "1.0.0". binUrl
                // becomes a relative path, and sha256 is trimmed and lowercased for comparison.
                Esp32FirmwareInfo(
                    versionCode = obj.optInt("versionCode", 0),
                    versionName = obj.optString("versionName", "").ifBlank { "1.0.0" },
                    releaseNotes = obj.optString("releaseNotes", ""),
                    binUrl = obj.optString("binUrl", "/api/esp32/firmware/bin"),
                    sha256 = obj.optString("sha256", "").trim().lowercase(),
                    sizeBytes = obj.optLong("sizeBytes", 0L),
                )
            }
        }
        if (result.isSuccess) {
            // Only a successful fetch replaces the cached info.
            _latestInfo.value = result.getOrNull()
            if (wasIdle) _state.value = Esp32OtaState.Idle
        } else {
            val e = result.exceptionOrNull()
            // A failure is shown as Error only when the check began from a resting state; the
            // returned Result carries the exception either way.
            if (e is Throwable && wasIdle) _state.value = Esp32OtaState.Error(e.message.orEmpty())
        }
        result
    }

    /**
     * 서버의 최신 펌웨어를 받아 ESP32 로 무선 전송합니다.
     */
    fun startNasOtaUpdate() {
        // Ignores the call while an earlier transfer is still running; a finished or cancelled job
        // allows a new start.
        if (activeJob?.isActive == true) return
        // Runs on IO because the job performs a blocking HTTP download and long BLE waits.
        activeJob = scope.launch(Dispatchers.IO) {
            try {
                // flashFirmwareBytes repeats this check, but failing here avoids a needless server
                // request.
                if (bleLink.state.value != BleLinkState.CONNECTED) {
                    _state.value = Esp32OtaState.Error("ESP32 보조 계기판이 블루투스로 연결되어 있지 않습니다.")
                    return@launch
                }
                if (bleLink.supportsOta.value != true) {
                    _state.value = Esp32OtaState.Error("")
                    return@launch
                }
                // 1) 최신 펌웨어 정보를 가져옵니다.
                val fwRes = checkLatestFirmware()
                val fwInfoEx = fwRes.exceptionOrNull()
                if (fwInfoEx != null) {
                    _state.value = Esp32OtaState.Error(fwInfoEx.message.orEmpty())
                    return@launch
                }
                val fwInfo = fwRes.getOrThrow()
                // 0 is the parser's default for a missing versionCode, so a response without one
                // stops here.
                if (fwInfo.versionCode <= 0) {
                    _state.value = Esp32OtaState.Error("유효한 ESP32 펌웨어 정보가 없습니다.")
                    return@launch
                }

                // 2) 보드에 설치된 버전이 같거나 더 높다면 업데이트를 생략합니다.
                val currentBoardVcode = bleLink.firmwareVersionCode.value
                // An unknown board version (null) never skips the update; for example, with the
                // server at 12, a board reporting 12 or 13 ends Idle without downloading.
                if (currentBoardVcode != null && currentBoardVcode >= fwInfo.versionCode) {
                    _state.value = Esp32OtaState.Idle
                    return@launch
                }

                // 3) 서버에서 펌웨어를 메모리로 다운로드합니다.
                _state.value = Esp32OtaState.Downloading(0)
                val base = baseUrlProvider().trimEnd(*charArrayOf())
                // A binUrl starting with "http" is used as is; a relative path such as the default
                // /api/esp32/firmware/bin is appended to the base URL.
                val binAbsoluteUrl = if (fwInfo.binUrl.startsWith("http")) fwInfo.binUrl else "$base${fwInfo.binUrl}"
                
                // The whole image is held in memory; the callback fires only when the whole
                // percentage changes.
                val buffer = downloadBytesWithProgress(binAbsoluteUrl, fwInfo.sizeBytes) { percent ->
                    _state.value = Esp32OtaState.Downloading(percent)
                }

                // 4) 64자리 SHA-256 값만 무결성 검증에 사용합니다.
                val expectedShaHex = fwInfo.sha256.takeIf { it.length == 64 }

                // 5) 윈도우 단위 BLE 펌웨어 전송을 시작합니다.
                flashFirmwareBytes(buffer, expectedShaHex, fwInfo.versionCode, fwInfo.versionName)
            } catch (ce: CancellationException) {
                // Cancellation sends command byte 5, the same byte cancelOta sends, returns to
                // Idle and rethrows so the coroutine still ends as cancelled.
                bleLink.sendOta(byteArrayOf(5), false)
                _state.value = Esp32OtaState.Idle
                throw ce
            } catch (t: Throwable) {
                // Other exceptions, such as a failed download, end as Error with the exception
                // message or a fallback text.
                _state.value = Esp32OtaState.Error(t.message ?: "무선 업데이트 중 오류가 발생했습니다.")
            }
        }
    }

    /**
     * 주어진 펌웨어 바이트를 서버 다운로드 없이 바로 ESP32 로 무선 전송합니다.
     */
    fun startLocalBinOta(firmwareBytes: ByteArray, label: String = "") {
        if (activeJob?.isActive == true) return
        activeJob = scope.launch(Dispatchers.IO) {
            try {
                // Local images carry no expected hash and target version 0, so only the size and
                // first-byte checks in flashFirmwareBytes apply, and the BEGIN packet announces
                // version 0.
                flashFirmwareBytes(
                    firmwareBytes = firmwareBytes,
                    expectedSha256Hex = null,
                    targetVersionCode = 0,
                    targetVersionName = label,
                )
            } catch (ce: CancellationException) {
                bleLink.sendOta(byteArrayOf(5), false)
                _state.value = Esp32OtaState.Idle
                throw ce
            } catch (t: Throwable) {
                _state.value = Esp32OtaState.Error(t.message ?: "로컬 펌웨어 전송 실패")
            }
        }
    }

    /** 진행 중인 펌웨어 무선 전송을 중지하고 대기 상태로 되돌립니다. */
    fun cancelOta() {
        // The job's own cancel handler and finally block run later; resetting flags and state here
        // takes effect immediately, even when no job exists.
        activeJob?.cancel()
        activeJob = null
        bleLink.sendOta(byteArrayOf(5), false)
        bleLink.isOtaInProgress = false
        bleLink.requestHighPriority(false)
        _state.value = Esp32OtaState.Idle
    }

    /** 진행 중인 작업이 없으면 상태를 대기로 초기화합니다. */
    fun resetStatus() {
        // A running transfer keeps its state, so only Completed, Error or other leftovers from a
        // finished job are cleared.
        if (activeJob?.isActive != true) {
            _state.value = Esp32OtaState.Idle
        }
    }

    // ==========================================
    // 펌웨어 무선 전송
    // ==========================================

    /**
     * 펌웨어 바이트 배열을 윈도우 단위로 ESP32 에 순차 전송합니다.
     */
    internal suspend fun flashFirmwareBytes(
        firmwareBytes: ByteArray,
        expectedSha256Hex: String?,
        targetVersionCode: Int,
        targetVersionName: String,
        initialPacingMs: Long = 3L,
        ackTimeoutMs: Long = 8000L,
    ): Boolean {
        // Returns true only when the board confirms the final check; every handled failure sets
        // Error and returns false instead of throwing.
        val totalSize = firmwareBytes.size

        // 연결 및 적합성 검증
        if (bleLink.state.value != BleLinkState.CONNECTED) {
            _state.value = Esp32OtaState.Error("ESP32가 연결되어 있지 않습니다.")
            return false
        }
        if (bleLink.supportsOta.value != true) {
            _state.value = Esp32OtaState.Error("연결된 보드가 무선 OTA를 지원하지 않습니다.")
            return false
        }
        // Accepts 65,536 to 3,145,728 bytes inclusive; for example, a 1.5 MB image passes and a 40
        // KB file is rejected.
        if (totalSize < 65536 || totalSize > MAX_BIN_BYTES) {
            _state.value = Esp32OtaState.Error("펌웨어 파일 크기가 올바르지 않습니다 (" + totalSize / 1024 + "")
            return false
        }
        // ESP32 이미지의 첫 바이트(0xE9) 확인
        if (firmwareBytes[0] != 0xE9.toByte()) {
            _state.value = Esp32OtaState.Error("")
            return false
        }

        // The raw 32-byte digest goes into the BEGIN packet; the hex form is only for comparison
        // with the server value.
        val fwSha = sha256(firmwareBytes)
        val fwShaHex = fwSha.joinToString("") { "".format(it) }

        if (!expectedSha256Hex.isNullOrBlank() && !fwShaHex.equals(expectedSha256Hex, ignoreCase = true)) {
            _state.value = Esp32OtaState.Error("다운로드된 펌웨어 무결성(SHA-256) 검증에 실패했습니다.")
            return false
        }

        // OTA 응답 이벤트를 모으는 채널
        val eventCh = Channel<String>(capacity = 32)
        // Started UNDISPATCHED so collection has begun before BEGIN is sent; trySend drops events
        // once 32 are buffered instead of blocking the collector.
        val inCollectorJob = scope.launch(Dispatchers.IO, start = CoroutineStart.UNDISPATCHED) {
            bleLink.events.collect { ev ->
                eventCh.trySend(ev)
            }
        }
        // Both settings are undone in the finally block on every exit, including early returns and
        // exceptions.
        bleLink.isOtaInProgress = true
        bleLink.requestHighPriority(true)

        try {
            // A short settling pause before BEGIN, only when pacing is enabled.
            if (initialPacingMs > 0L) delay(150L)

            // BEGIN 패킷 전송
            if (!sendWithBackpressure(
                    buildBeginPacket(totalSize, fwSha, targetVersionCode),
                    withResponse = false,
                )
            ) {
                _state.value = Esp32OtaState.Error("")
                return false
            }

            // Waits up to ackTimeoutMs (8 s by default); null means no matching reply arrived in
            // time.
            val readyMsg = awaitOtaEvent(eventCh, ackTimeoutMs, ::isReadyResponse)
            if (readyMsg == null) {
                _state.value = Esp32OtaState.Error("")
                return false
            }
            if (readyMsg.startsWith("")) {
                _state.value = Esp32OtaState.Error("" + readyMsg.removePrefix(""))
                return false
            }
            
            // OTA:READY:<윈도우 크기>:<최대 조각 크기>
            val rField = readyMsg.split(":")
            // Field 2 gives the window size clamped to 4096..16384, and a missing or non-numeric
            // value gives 16384; for example, a reply of OTA:READY:32768:512 yields window 16384
            // and device chunk 480.
            val currentWindowSize = rField.getOrNull(2)?.toIntOrNull()?.coerceIn(4096, 16384) ?: 16384
            // 기기가 알려준 최대 조각 크기
            val devicePayloadMax = rField.getOrNull(3)?.toIntOrNull()
                ?.coerceIn(16, 480)
                ?: 480
            // 링크의 최대 페이로드에서 헤더 3바이트를 뺀 값으로도 제한합니다.
            val currentChunkSize = minOf(devicePayloadMax, (bleLink.maxPayload - 3).coerceAtLeast(16))
                .coerceIn(16, 480)
            // Absolute position confirmed by the board; it moves only on a matching commit reply
            // or a resync offset.
            var offset = 0
            var totalRetries = 0
            // Starts at initialPacingMs (3 ms by default), grows by 2 ms per timeout or resync
            // reply, is capped at 15 ms and never shrinks during a transfer.
            var adaptiveDelayMs = initialPacingMs
            
            // Speed is measured from the start of the whole transfer, so retries lower the
            // reported rate.
            val windowCommitTimeBegin = System.currentTimeMillis()
            _state.value = Esp32OtaState.Transferring(
                sentBytes = 0,
                totalBytes = totalSize.toLong(),
                speedKbps = 0,
                retries = 0,
            )

            // 윈도우 전송 루프
            while (offset < totalSize) {
                // For example, a 100,000-byte image with 16,384-byte windows sends six full
                // windows, then 1,696 bytes.
                var wLen = minOf(currentWindowSize, totalSize - offset) // 마지막 윈도우는 남은 크기만큼
                // Covers exactly the window bytes and must be recomputed whenever offset or window
                // length changes.
                var wCrc32 = crc32(firmwareBytes, offset, wLen)
                
                // 현재 윈도우 재시도 루프
                var winAttempt = 1
                var committed = false
                while (!committed) {
                    // Each window gets up to MAX_WINDOW_RETRIES (6) attempts; the counter starts
                    // again at 1 for every new window.
                    if (winAttempt > MAX_WINDOW_RETRIES) {
                        bleLink.sendOta(byteArrayOf(5), false)
                        _state.value = Esp32OtaState.Error("BLE 패킷 손실이 반복되어 중단되었습니다. 보드 가까이에서 다시 시도해 주세요.")
                        return false
                    }

                    // Stops before sending when the link drops between attempts.
                    if (bleLink.state.value != BleLinkState.CONNECTED) {
                        _state.value = Esp32OtaState.Error("전송 중 블루투스 연결이 끊어졌습니다. 기존 펌웨어는 안전하게 유지됩니다.")
                        return false
                    }

                    // 이전에 쌓인 응답을 비웁니다.
                    while (eventCh.tryReceive().isSuccess) {}

                    // 윈도우 데이터 조각 전송
                    var relOff = 0
                    while (relOff < wLen) {
                        val cLen = minOf(currentChunkSize, wLen - relOff)
                        // The relative offset is written in 16 bits, which holds because a window
                        // is at most 16,384 bytes.
                        val dataChunk = buildDataPacket(relOff, firmwareBytes, offset + relOff, cLen)
                        
                        // A chunk refused for all send retries ends the transfer instead of
                        // leaving a gap in the window.
                        if (!sendWithBackpressure(dataChunk, withResponse = false)) {
                            _state.value = Esp32OtaState.Error("" + offset / 1024 + "")
                            return false
                        }
                        // Pacing between chunks; a higher delay slows sending after lost commits.
                        if (adaptiveDelayMs > 0L) delay(adaptiveDelayMs)
                        relOff += cLen
                    }

                    // 커밋 전 잠시 대기 (최대 15ms)
                    if (adaptiveDelayMs > 0L) delay(minOf(adaptiveDelayMs * 2, 15L))

                    // 커밋 전송 후 기기의 윈도우 검증 응답(ACK/NAK) 대기
                    val cmtPkt = buildCommitPacket(offset, wLen, wCrc32)
                    // The commit carries the absolute start, length and CRC so the board can check
                    // the window it received.
                    if (!sendWithBackpressure(cmtPkt, withResponse = false)) {
                        _state.value = Esp32OtaState.Error("")
                        return false
                    }

                    val commitResp = awaitOtaEvent(eventCh, ackTimeoutMs, ::isAckResponse)
                    // A timeout resends the same window with a longer inter-chunk delay.
                    if (commitResp == null) {
                        // 응답이 없으면 간격을 늘려 같은 윈도우를 다시 보냅니다.
                        totalRetries++
                        adaptiveDelayMs = minOf(adaptiveDelayMs + 2L, 15L)
                    } else if (commitResp.startsWith("")) {
                        _state.value = Esp32OtaState.Error("" + commitResp.removePrefix(""))
                        return false
                    } else if (commitResp.startsWith("")) {
                        val newCommittedTotal = commitResp.removePrefix("").toIntOrNull()
                        // The reply must report the new committed total, e.g. offset 32,768 with a
                        // 16,384-byte window expects 49,152; any other number counts as a retry
                        // and the window is resent.
                        if (newCommittedTotal != null && newCommittedTotal == offset + wLen) {
                            committed = true
                            offset = newCommittedTotal
                            
                            // Clamped to 1 ms to avoid dividing by zero; e.g. 49,152 bytes after
                            // 6,000 ms gives 49,152,000 / 6,144,000 = 8 KB/s.
                            val elapsedMs = maxOf(System.currentTimeMillis() - windowCommitTimeBegin, 1L)
                            val currentSpeedKbps = ((offset * 1000L) / (1024L * elapsedMs)).toInt()
                            _state.value = Esp32OtaState.Transferring(
                                sentBytes = offset.toLong(),
                                totalBytes = totalSize.toLong(),
                                speedKbps = currentSpeedKbps,
                                retries = totalRetries,
                            )
                        } else {
                            // 기대한 오프셋이 아니면 재시도합니다.
                            totalRetries++
                        }
                    } else if (commitResp.startsWith("")) {
                        totalRetries++
                        adaptiveDelayMs = minOf(adaptiveDelayMs + 2L, 15L)
                        val nakParams = commitResp.removePrefix("")
                        val resyncOffset = nakParams.toIntOrNull()
                        // An in-range offset restarts from where the board asks, which may move
                        // backwards or off window boundaries; later windows then follow that new
                        // alignment.
                        if (resyncOffset != null && resyncOffset >= 0 && resyncOffset < totalSize) {
                            // 기기가 요청한 오프셋에서 다시 전송
                            offset = resyncOffset 
                            // Length and CRC are rebuilt for the new start before the next
                            // attempt.
                            wLen = minOf(currentWindowSize, totalSize - offset)
                            wCrc32 = crc32(firmwareBytes, offset, wLen)
                        }
                    }

                    // A resync does not reset the attempt counter, so its attempts count toward
                    // the window that follows.
                    if (!committed) {
                        winAttempt++
                    }
                }
            }

            // 모든 윈도우 전송 후 최종 검증 요청
            _state.value = Esp32OtaState.Verifying
            // Command byte 4 is sent only after every window is committed.
            if (!sendWithBackpressure(byteArrayOf(4), withResponse = false)) {
                _state.value = Esp32OtaState.Error("")
                return false
            }

            // The final wait gets 4 extra seconds, 12 s with the defaults.
            val finishResp = awaitOtaEvent(eventCh, ackTimeoutMs + 4000L, ::isFinalResponse)
            if (finishResp == "") {
                _state.value = Esp32OtaState.Completed(targetVersionName)
                return true
            } else if (finishResp != null && finishResp.startsWith("")) {
                _state.value = Esp32OtaState.Error("" + finishResp.removePrefix(""))
                return false
            } else {
                _state.value = Esp32OtaState.Error("최종 검증 응답 시간 초과. 보드 재부팅 상태를 확인해 주세요.")
                return false
            }

        } finally {
            // Stops collecting link events and closes the channel so nothing from this transfer
            // reaches a later one.
            inCollectorJob.cancel()
            eventCh.close()
            // OTA 진행 플래그와 연결 우선순위를 원래대로 되돌립니다.
            bleLink.isOtaInProgress = false
            bleLink.requestHighPriority(false)
        }
    }

    // ---- 수신 이벤트 판별 필터 ---------------------------------------------------

    private fun isReadyResponse(msg: String) = msg.startsWith("OTA:READY:") || msg.startsWith("")
    private fun isAckResponse(msg: String) = msg.startsWith("") || msg.startsWith("") || msg.startsWith("")
    private fun isFinalResponse(msg: String) = msg == "" || msg.startsWith("")

    /**
     * 전송이 실패하면 연결이 유지되는 동안 6ms 간격으로 최대 40회 다시 시도합니다.
     */
    private suspend fun sendWithBackpressure(payload: ByteArray, withResponse: Boolean): Boolean {
        // With 40 tries 6 ms apart, the waits add up to about 240 ms before giving up; a
        // disconnect stops the loop at once.
        val maxRetry = 40
        repeat(maxRetry) {
            if (bleLink.state.value != BleLinkState.CONNECTED) return false
            if (bleLink.sendOta(payload, withResponse)) return true
            delay(6L)
        }
        // Both a disconnect and exhausted retries return false, so callers cannot tell them apart.
        return false
    }

    /**
     * 조건에 맞는 OTA 응답을 시간 제한 안에서 기다립니다. 시간 초과 시 null.
     */
    private suspend fun awaitOtaEvent(
        ch: Channel<String>,
        timeoutMs: Long,
        predicate: (String) -> Boolean,
    ): String? = withTimeoutOrNull(timeoutMs) { awaitOtaEventBody(ch, predicate) }

    /**
     * 펌웨어를 내려받으며 진행률(%)이 바뀔 때마다 알립니다.
     */
    private fun downloadBytesWithProgress(url: String, expectedSize: Long, onProgress: (Int) -> Unit): ByteArray {
        val req = Request.Builder().url(url).get().build()
        // Blocking call; it is reached only from the IO job in startNasOtaUpdate.
        httpClient.newCall(req).execute().use { r ->
            if (!r.isSuccessful) throw IllegalStateException("펌웨어 다운로드 실패 (HTTP ${r.code})")
            val body = r.body ?: throw IllegalStateException("빈 펌웨어 응답")
            val contentLen = body.contentLength()
            // Prefers Content-Length and falls back to the server-reported size; when neither is
            // positive, no progress is reported.
            val totalBytes = if (contentLen > 0L) contentLen else expectedSize
            // Only an initial capacity; the stream grows if more bytes arrive.
            val baos = ByteArrayOutputStream(if (totalBytes > 0L) totalBytes.toInt() else 1_900_000)
            val chunk = ByteArray(16384)
            var read: Int
            var downloaded = 0L
            var lastPct = -1
            body.byteStream().use { input ->
                while (input.read(chunk).also { read = it } >= 0) {
                    baos.write(chunk, 0, read)
                    downloaded += read
                    if (totalBytes > 0L) {
                        // For example, 600,000 of 1,200,000 bytes gives 50; the clamp keeps it at
                        // 100 if more bytes arrive than expected.
                        val pct = ((downloaded * 100L) / totalBytes).toInt().coerceIn(0, 100)
                        if (pct != lastPct) {
                            lastPct = pct
                            onProgress(pct)
                        }
                    }
                }
            }
            return baos.toByteArray()
        }
    }

    companion object {
        /**
         * Upper image size limit of 3 MiB (3 × 1024 × 1024 bytes).
         */
        const val MAX_BIN_BYTES = 3145728
        const val MAX_WINDOW_RETRIES = 6

        /**
         * 윈도우 구간의 CRC-32 값을 계산합니다.
         */
        fun crc32(data: ByteArray, offset: Int, length: Int): Long {
            val c = CRC32()
            c.update(data, offset, length)
            // The CRC is an unsigned 32-bit value returned in a Long, so it fits writeU32LE
            // without sign problems.
            return c.value
        }

        /**
         * SHA-256 다이제스트를 계산합니다.
         */
        fun sha256(data: ByteArray): ByteArray =
            MessageDigest.getInstance("SHA-256").digest(data)

        /**
         * 32비트 값을 리틀 엔디언으로 기록합니다.
         */
        private fun writeU32LE(buf: ByteArray, offset: Int, v: Long) {
            // Lowest byte first; e.g. 0x12345678 is written as 78 56 34 12.
            buf[offset] = (v and 0xFF).toByte()
            buf[offset + 1] = ((v shr 8) and 0xFF).toByte()
            buf[offset + 2] = ((v shr 16) and 0xFF).toByte()
            buf[offset + 3] = ((v shr 24) and 0xFF).toByte()
        }

        /**
         * 시작(BEGIN) 패킷: 전체 크기, SHA-256, 목표 버전 코드.
         */
        fun buildBeginPacket(totalSize: Int, sha256Bytes: ByteArray, targetVersionCode: Int): ByteArray {
            require(sha256Bytes.size == 32) { "SHA-256 must be 32 bytes" }
            // Layout of 39 bytes: command 1, 4-byte size, 32-byte digest at 5..36, then the
            // version code in 2 bytes.
            val buf = ByteArray(39)
            buf[0] = 1
            writeU32LE(buf, 1, totalSize.toLong())
            System.arraycopy(sha256Bytes, 0, buf, 5, 32)
            // Only the low 16 bits of the version code are sent, little-endian.
            buf[37] = (targetVersionCode and 0xFF).toByte()
            buf[38] = ((targetVersionCode shr 8) and 0xFF).toByte()
            return buf
        }

        /**
         * 데이터(DATA) 패킷: 윈도우 내 상대 오프셋과 조각 데이터.
         */
        fun buildDataPacket(relOffset: Int, src: ByteArray, srcOffset: Int, length: Int): ByteArray {
            // A 3-byte header (command 2 and a 16-bit relative offset) precedes the data, which is
            // why the chunk size subtracts 3 from maxPayload.
            val buf = ByteArray(3 + length)
            buf[0] = 2
            buf[1] = (relOffset and 0xFF).toByte()
            buf[2] = ((relOffset shr 8) and 0xFF).toByte()
            System.arraycopy(src, srcOffset, buf, 3, length)
            return buf
        }

        /**
         * 커밋(COMMIT) 패킷: 윈도우 시작, 길이, CRC-32.
         */
        fun buildCommitPacket(winStart: Int, winLen: Int, crc32Value: Long): ByteArray {
            // Layout of 11 bytes: command 3, 4-byte window start, 2-byte length, 4-byte CRC-32,
            // all little-endian.
            val buf = ByteArray(11)
            buf[0] = 3
            writeU32LE(buf, 1, winStart.toLong())
            buf[5] = (winLen and 0xFF).toByte()
            buf[6] = ((winLen shr 8) and 0xFF).toByte()
            writeU32LE(buf, 7, crc32Value)
            return buf
        }
    }
}
