/*
 * Puts one record ("version", "md5", "data") into a table of the Realm store on the realm
 * dispatcher; the write stays in the store's open transaction until it is committed.
 */
package com.brisavik.knsdk.display

import kotlinx.coroutines.CoroutineScope

internal class TableInsertTask(
    private val store: MapRealmStore,
    private val tableName: String,
    private val id: Int,
    private val dic: Map<String, Any?>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        store.putDataItem(tableName, id, dic)
        store.pendingWriteCount++
    }
}
