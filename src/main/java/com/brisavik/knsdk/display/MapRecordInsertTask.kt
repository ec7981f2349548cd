/*
 * Writes one MapDataRecord into MapStorage's current Realm in its own transaction when run as a
 * coroutine task; nothing happens if no Realm is open.
 */
package com.brisavik.knsdk.display

import com.brisavik.knsdk.record.MapDataRecord

import io.realm.Realm

import kotlinx.coroutines.CoroutineScope

class MapRecordInsertTask(private val record: MapDataRecord) : suspend (CoroutineScope) -> Unit {

    private fun insertRecord(record: MapDataRecord, realm: Realm) {
        realm.insertOrUpdate(record)
    }

    override suspend fun invoke(scope: CoroutineScope) {
        MapStorage.realm?.executeTransaction { realm ->
            insertRecord(record, realm)
        }
    }
}
