/*
 * Syncs the shared car book with the NAS once for each content hash, retrying with growing delays
 * until it succeeds. The hash is recorded only after a successful sync.
 */
package kr.velvabex.cluster.di

import kotlinx.coroutines.delay

import kotlin.jvm.internal.Ref

class SharedSyncWorker(
    private val lastSyncedHash: Ref.ObjectRef<Int?>,
    private val container: AppContainer,
) {
    suspend fun run(hash: Int) {
        if (hash == lastSyncedHash.element) return
        delay(2500)
        // The retry delay doubles after each failure, 30s, 60s, 120s and so on, and is capped at
        // 10 minutes.
        var backoffMs = 30_000L
        while (true) {
            val vin = container.vehicleRepository.profile.value.vin.trim()
            val nasUrl = container.settingsRepo.settings.value.activeBaseUrl
            // Returns without recording the hash, so the same hash is attempted again on a later
            // run.
            if (vin.length < 8 || nasUrl.isNullOrBlank()) return
            // authRepository is lateinit; no token while it is not initialized yet.
            val token = try {
                container.authRepository.currentToken
            } catch (e: UninitializedPropertyAccessException) {
                null
            }
            val ok = container.carBookRepository.syncSharedCarBookWithNas(nasUrl, vin, token)
            if (ok) break
            delay(backoffMs)
            backoffMs = (backoffMs * 2).coerceAtMost(10 * 60_000L)
        }
        lastSyncedHash.element = hash
    }
}
