/*
 * Counts feature taps in memory and posts them to the NAS in batches, with each batch tied to a
 * per-install id kept in shared prefs. track() normalizes the key, bumps the per-key counter and
 * the shared pending total, then calls flushAsync() once 15 taps are pending or the flush interval
 * has passed. flushAsync() checks the role, the base URL, the pending total and the flushing flag,
 * then runs the POST on the IO dispatcher. If the POST fails, the counts go back into the same
 * maps for the next flush.
 */
package kr.velvabex.cluster.ops

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kr.velvabex.cluster.core.network.NasHttpClient
import kr.velvabex.cluster.core.settings.PhoneRole
import kr.velvabex.cluster.core.settings.SettingsRepository
import org.json.JSONObject

/**
 * In-app usage counter that batches anonymous feature-tap counts locally and
 * flushes them to the NAS when 15 taps are pending or at least 5 minutes have
 * passed since the last flush.
 *
 *  1. **Anonymous.** We own a per-install id stored in shared prefs and
 *     send only that id, the phone role, the app version and the counts.
 *  2. **Cheap.** Counting a tap is just an atomic increment in a
 *     [ConcurrentHashMap]; we don't write SQLite, we don't log. Flushes
 *     aggregate per-feature counts into a single POST.
 *  3. **Off-path.** All NAS I/O runs on the supplied [CoroutineScope] /
 *     [Dispatchers.IO]; call sites never block.
 *  4. **Self-healing.** If the POST fails we put the counts back in memory
 *     so the next flush retries them.
 *
 * If the current phone role is `CLUSTER_DISPLAY`, or no base URL is set,
 * nothing is flushed.
 */
class UsageStatsTracker(
    context: Context,
    private val scope: CoroutineScope,
    private val settingsRepo: SettingsRepository,
    private val httpClient: NasHttpClient,
) {
    private val prefs =
        context.getSharedPreferences("velvabex_usage_anon", Context.MODE_PRIVATE)

    /**
     * 영구 anonymous id. 처음 한 번만 UUID 로 만들고 prefs 에 박아둔다.
     */
    private val anonId: String by lazy {
        // The id is "u_" plus the first 16 hex characters of a dash-free UUID, so 18 characters in
        // all, and it is reused from prefs on every later start.
        val key = "anon_id"
        val saved = prefs.getString(key, null)
        if (!saved.isNullOrBlank()) return@lazy saved

        val fresh = UUID.randomUUID().toString().replace("-", "").take(16).let { "u_$it" }
        prefs.edit().putString(key, fresh).apply()
        fresh
    }

    private val counts = ConcurrentHashMap<String, AtomicInteger>()
    private val totalPending = AtomicInteger(0)
    private val lastFlushMs = AtomicLong(0L)
    private val flushing = AtomicBoolean(false)

    /**
     * 한 기능 사용을 기록한다. 동일 키는 in-memory 카운터에 합산되어 NAS 로
     * 한 번에 날라간다. 키 길이가 2..48 이 아니면 무시.
     */
    fun track(featureKey: String) {
        // Keys are trimmed and lower-cased, so " Map " and "map" share one counter; a key such as
        // "a" is dropped without counting.
        val k = featureKey.trim().lowercase()
        if (k.length in 2..48) {
            counts.computeIfAbsent(k) { AtomicInteger(0) }.incrementAndGet()
            val total = totalPending.incrementAndGet()
            val now = System.currentTimeMillis()
            // lastFlushMs starts at 0, so the first tap after start sees a huge gap and tries a
            // flush at once.
            if (total >= 15 || now - lastFlushMs.get() >= FLUSH_INTERVAL_MS) {
                flushAsync()
            }
        }
    }

    /**
     * 비동기 flush. 이미 flush 중이면 스킵해 동시 flush 를 차단.
     */
    fun flushAsync() {
        // 클러스터 디스플레이 폰은 스킵.
        val settings = settingsRepo.settings.value
        if (settings.phoneRole== PhoneRole.CLUSTER_DISPLAY) return
        if (settings.activeBaseUrl.isNullOrBlank()) return
        // All cheap checks come before the compareAndSet, so an early return never leaves the
        // flushing flag set; skipped taps stay pending in memory.
        if (totalPending.get() <= 0) return
        if (!flushing.compareAndSet(false, true)) return

        scope.launch(Dispatchers.IO) {
            try {
                // getAndSet(0) empties each counter as it is read, so taps that arrive later stay
                // for the next flush; keys left at zero are filtered out.
                val snapshot: Map<String, Int> = counts.entries.associate {
                    it.key to it.value.getAndSet(0)
                }.filterValues { it > 0 }

                val flushedTotal = snapshot.values.sum()
                // This return still passes through finally, so the flushing flag is cleared.
                if (flushedTotal <= 0) return@launch
                // Only the snapshot is subtracted, e.g. 17 pending minus 15 flushed leaves 2.
                totalPending.updateAndGet { (it - flushedTotal).coerceAtLeast(0) }
                // The time is set before the POST, so a failed POST also waits a full interval
                // before the time trigger fires again.
                lastFlushMs.set(System.currentTimeMillis())

                val eventsObj = JSONObject().apply {
                    snapshot.forEach { (k, v) -> put(k, v) }
                }
                val body = JSONObject().apply {
                    put("anonId", anonId)
                    // settings was read before launch, so the role sent is the one that passed the
                    // check.
                    put("phoneRole", settings.phoneRole.name)
                    put("appVersion", "1.6.62-debug")
                    put("events", eventsObj)
                }.toString()

                runCatching {
                    httpClient.postRaw("/api/v1/telemetry/usage", body)
                }.onFailure {
                    // 네트워크 실패 시 카운트를 복원 — 다음 flush 에서 재시도.
                    snapshot.forEach { (k, v) ->
                        counts.computeIfAbsent(k) { AtomicInteger(0) }.let {
                            // 안전 상한: 키 카운트가 500 이상이면 복원하지 않음
                            if (it.get() < 500) {
                                // Restoring both the key count and the pending total lets the
                                // 15-tap trigger see retried taps; a key already at 500 or more
                                // loses the snapshot value.
                                it.addAndGet(v)
                                totalPending.addAndGet(v)
                            }
                        }
                    }
                }
            } finally {
                // Runs on every path, including exceptions from JSON building, so later flushes
                // are never locked out.
                flushing.set(false)
            }
        }
    }

    companion object {
        /** 주기 flush 간격 — 5분. */
        private const val FLUSH_INTERVAL_MS = 5L * 60L * 1000L
    }
}
