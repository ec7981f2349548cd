/*
 * Repeatedly verifies the session until the calling scope is cancelled.
 */
package kr.velvabex.cluster.auth

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** 세션 감시 — 스코프가 살아 있는 동안 intervalMs 마다 세션 확인을 호출한다. */
internal suspend fun CoroutineScope.startSessionWatch(intervalMs: Long, repository: AuthRepository) {
    while (isActive) {
        // The delay comes first, so the first check runs one full interval after start.
        delay(intervalMs)
        repository.verifySession()
    }
}
