/*
 * Sets the status of one record of the Realm store on the realm dispatcher, inside the store's
 * open write transaction (begun here when none is open yet).
 */
package com.brisavik.knsdk.display

import kotlinx.coroutines.CoroutineScope

internal class TableUpdateTask(
    private val store: MapRealmStore,
    private val tableName: String,
    private val id: Int,
    private val status: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val realm = store.realm ?: return
        if (!realm.isInTransaction) realm.beginTransaction()
        store.setRecordStatus(tableName, id, status)
    }
}
