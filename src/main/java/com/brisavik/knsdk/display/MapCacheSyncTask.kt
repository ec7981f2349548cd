/*
 * One sync of the memory cache's pending map entries into the Realm store, run to its end before
 * the store renames or deletes map files.
 */
package com.brisavik.knsdk.display

import kotlinx.coroutines.CoroutineScope

internal class MapCacheSyncTask(private val store: MapRealmStore) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        scope.syncMapCache({}, MapStorage.SyncState())
    }
}
