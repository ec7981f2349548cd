/*
 * Writes out the queued record writes of a map database in one transaction (MeshCacheDatabase's
 * flushQueue); failures are only printed there.
 */
package com.brisavik.knsdk.actor

import kotlinx.coroutines.CoroutineScope

class DatabaseFlushTask(private val database: MeshCacheDatabase) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        database.flushQueue(null)
    }
}
