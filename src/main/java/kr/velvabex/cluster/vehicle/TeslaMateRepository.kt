/*
 * Keeps a snapshot of vehicle state from a TeslaMate server by polling it in a loop whose pace
 * follows the car's state. A settings collector starts when the object is built and turns each
 * relevant settings change into a restart of the loop. Each round does a full fetch at most once a
 * minute and a lighter fetch the rest of the time, passing the current snapshot into the lighter
 * call. Both fetch paths publish to the shared state flow. On failure they keep the last snapshot
 * but mark it disconnected, which drives the error backoff.
 */
package kr.velvabex.cluster.vehicle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.core.settings.SettingsRepository

/**
 * TeslaMate REST API 폴링 레포지토리.
 *
 * 설계:
 *  - 설정(Settings Screen)에서 활성화 토글이 켜져 있을 때만 폴링 시작.
 *  - 설정이 바뀌면(URL 변경, 토글 ON/OFF, carId 변경) 폴링 즉시 재시작.
 *  - 연결 실패 시 지수 백오프(15s → 30s → 60s).
 */
class TeslaMateRepository(
    private val settingsRepo: SettingsRepository,
    private val scope: CoroutineScope,
    /**
     * BLE가 실제로 차량 상태를 들고 있는 활발한 상태인지 판별하는 콜백.
     * - true  : 차량이 BLE로 실시간 전송 중. TeslaMate는 보조 역할로 폴링 주기를 낮춘다.
     * - false : BLE 연결 없음/끊김. 정상 폴링 유지.
     */
    private val isBleLiveProvider: () -> Boolean = { false },
    val apiClient: TeslaMateApiClient = TeslaMateApiClient()
) {
    // The polling loop picks one of these intervals each round. Intervals are longer while BLE is
    // live.
    companion object {
        /** 그 밖의 경우 폴링 주기. */
        private const val NORMAL_INTERVAL_MS = 45_000L

        /** BLE 없이 주행 중일 때 폴링 주기. */
        private const val DRIVING_INTERVAL_MS = 3_000L

        /** BLE 없이 충전 중일 때 폴링 주기. */
        private const val CHARGING_INTERVAL_MS = 4_000L

        /** BLE 없이 온라인이거나, BLE가 살아있고 충전 중일 때 폴링 주기. */
        private const val ONLINE_INTERVAL_MS = 8_000L

        /**
         * 전체 fetch 최소 주기 — 이 간격 안에서는 경량 fetch만 수행.
         */
        private const val FULL_FETCH_INTERVAL_MS = 60_000L

        /** 연결 실패 시 지수 백오프 초기값. */
        private const val ERROR_BACKOFF_BASE_MS = 15_000L

        /** BLE 활발 상태에서 주행 중일 때 폴링 주기. */
        private const val BLE_LIVE_DRIVING_INTERVAL_MS = 30_000L
    }

    // Every fetch path, including refreshNow, writes here. A quick result is dropped if the
    // snapshot changed while it was in flight.
    private val _snapshot = MutableStateFlow(TeslaMateSnapshot())
    val snapshot: StateFlow<TeslaMateSnapshot> = _snapshot.asStateFlow()

    // restartPolling cancels this job before launching a new one, so one settings change never
    // leaves two loops running.
    private var pollJob: Job? = null
    // Counts failed rounds in a row and sets the backoff exponent. Any connected round resets it
    // to zero.
    @Volatile
    private var consecutiveFailures = 0

    /** 마지막으로 성공한 전체 fetch 시각. */
    private var lastFullFetchMs = 0L

    init {
        // 설정 변경 감시 — 토글·역할·URL·토큰·carId 어느 하나라도 바뀌면 폴링 재시작.
        scope.launch {
            // Settings that are not part of ConfigKey map to an equal key, so distinctUntilChanged
            // drops them and they never restart polling.
            settingsRepo.settings
                .map { s ->
                    val enabled = s.teslaMateEnabled && s.phoneRole != PhoneRole.CLUSTER_DISPLAY
                    // Values are trimmed so that edits which only add or remove whitespace compare
                    // equal and do not restart the loop.
                    ConfigKey(enabled, s.teslaMateBaseUrl.trim(), s.teslaMateApiToken.trim(), s.teslaMateCarId)
                }
                .distinctUntilChanged()
                .collect { cfg ->
                    restartPolling(cfg)
                }
        }
    }

    // Its data-class equality is what distinctUntilChanged compares.
    private data class ConfigKey(
        val enabled: Boolean,
        val url: String,
        val token: String,
        val carId: Int
    )

    /**
     * 즉시 1회 전체 fetch. 폴링 루프 결과를 기다리지 않는다.
     */
    fun refreshNow() {
        /**
         * Reads the current settings value directly, so it repeats the role, toggle and blank-URL
         * checks that the collector applies.
         */
        val s = settingsRepo.settings.value
        if (s.phoneRole == PhoneRole.CLUSTER_DISPLAY) return
        if (!s.teslaMateEnabled || s.teslaMateBaseUrl.isBlank()) return
        /**
         * Runs alongside any poll loop. A successful result here also postpones the loop's next
         * full fetch.
         */
        scope.launch {
            fetchFull(s.teslaMateBaseUrl.trim(), s.teslaMateApiToken.trim(), s.teslaMateCarId)
        }
    }

    private fun restartPolling(cfg: ConfigKey) {
        pollJob?.cancel()
        pollJob = null
        // 설정이 바뀌면 전체 fetch를 다시 시작하기 위해 마지막 full fetch 시각을 리셋.
        lastFullFetchMs = 0L
        consecutiveFailures = 0

        // A disabled config or a blank URL resets the snapshot to its defaults and leaves no loop
        // running.
        if (!cfg.enabled || cfg.url.isBlank()) {
            _snapshot.value = TeslaMateSnapshot()
            return
        }

        pollJob = scope.launch {
            while (isActive) {
                val now = System.currentTimeMillis()
                // BLE liveness is sampled once per round, before the fetch, and is used only to
                // choose the delay.
                val bleLive = isBleLiveProvider()

                // 마지막 전체 fetch 후 FULL_FETCH_INTERVAL_MS가 지나지 않았으면 경량 fetch만 수행한다.
                val snap = if (lastFullFetchMs == 0L || now - lastFullFetchMs >= FULL_FETCH_INTERVAL_MS) {
                    // A zero lastFullFetchMs, as right after a restart, forces a full fetch. The
                    // time is updated only when a full fetch connects, so a failed full fetch is
                    // tried again as a full fetch next round.
                    fetchFull(cfg.url, cfg.token, cfg.carId)
                } else {
                    // A quick fetch never moves lastFullFetchMs. With 8 s delays, rounds at about
                    // 8 through 56 s are quick and the round near 64 s is full.
                    fetchQuick(cfg.url, cfg.token, cfg.carId)
                }

                val isDriving = snap.state.equals("driving", ignoreCase = true)
                val isCharging = snap.isCharging

                if (snap.connected) {
                    consecutiveFailures = 0
                } else {
                    consecutiveFailures++
                }

                val delayMs = when {
                    // The shift is failures minus one, capped at 2. The first failure waits 15 s,
                    // the second 30 s, and every later one 60 s.
                    !snap.connected -> {
                        // 연결 실패 — 지수 백오프 적용.
                        ERROR_BACKOFF_BASE_MS shl (consecutiveFailures - 1).coerceIn(0, 2)
                    }
                    // Branch order matters here. Without BLE, driving wins over charging. With BLE
                    // live, a charging car polls every 8 s, a driving one waits 30 s, and one that
                    // is only online falls through to 45 s.
                    !bleLive && isDriving -> DRIVING_INTERVAL_MS
                    !bleLive && isCharging -> CHARGING_INTERVAL_MS
                    (!bleLive && snap.state.equals("online", ignoreCase = true)) || (bleLive && isCharging) -> ONLINE_INTERVAL_MS
                    bleLive && isDriving -> BLE_LIVE_DRIVING_INTERVAL_MS
                    else -> NORMAL_INTERVAL_MS
                }
                delay(delayMs)
            }
        }
    }

    // Builds on the current snapshot so last-known values survive an outage. Its connected flag is
    // false, which makes the loop count a failure and back off.
    private fun disconnectedSnapshot(err: Throwable): TeslaMateSnapshot {
        val current = _snapshot.value
        // 연결을 끊고, 7·10·11·12·37·38번째 값은 비우며 나머지는 현재 값을 유지한다.
        return current.copy(
            false,
            current.component2(), current.component3(), current.component4(), current.component5(),
            current.component6(),
            null,
            current.component8(), current.component9(),
            null, null, null,
            current.component13(), current.component14(), current.component15(), current.component16(),
            current.component17(), current.component18(), current.component19(), current.component20(),
            current.component21(), current.component22(), current.component23(), current.component24(),
            current.component25(), current.component26(), current.component27(), current.component28(),
            current.component29(), current.component30(), current.component31(), current.component32(),
            current.component33(), current.component34(), current.component35(), current.component36(),
            null, null,
            errorDetail = err.message ?: "연결 실패"
        )
    }

    /** 전체 fetch. 성공 시 lastFullFetchMs 갱신. */
    private suspend fun fetchFull(url: String, token: String, carId: Int): TeslaMateSnapshot {
        val next = apiClient.fetchSnapshot(url, token, carId)
            .getOrElse { disconnectedSnapshot(it) }
        // Only a connected result restarts the 60-second window.
        if (next.connected) lastFullFetchMs = System.currentTimeMillis()
        _snapshot.value = next
        return next
    }

    /** 경량 fetch. 현재 스냅샷을 함께 넘긴다. */
    private suspend fun fetchQuick(url: String, token: String, carId: Int): TeslaMateSnapshot {
        val current = _snapshot.value
        val next = apiClient.fetchQuickStatus(url, token, carId, current)
            .getOrElse { disconnectedSnapshot(it) }
        // The quick result replaces the whole snapshot only if no other fetch published meanwhile.
        if (!_snapshot.compareAndSet(current, next)) return _snapshot.value
        return next
    }
}
