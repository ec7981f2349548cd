/*
 * Reads the id, version and MD5 of every record of one table of the Realm store's open map file
 * into result (empty when no map file is open or the table is unknown).
 */
package com.brisavik.knsdk.display

import com.brisavik.knsdk.record.PoiIconRecord
import com.brisavik.knsdk.table.GeometryRecord
import com.brisavik.knsdk.table.TextEnRecord
import com.brisavik.knsdk.table.TextKoRecord
import com.brisavik.knsdk.table.TrafficRecord
import java.io.Serializable
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * The task writes its answer into result.element, so a caller reads that reference after the task
 * has run; each row maps a record id to its "version" and "md5".
 */
internal class TableQueryTask(
    private val tableName: String,
    private val store: MapRealmStore,
    private val result: Ref.ObjectRef<HashMap<Int, HashMap<String, Serializable?>>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val rows = HashMap<Int, HashMap<String, Serializable?>>()
        // The empty map is published before any early return, so a caller never sees an older
        // result when no map file is open.
        result.element = rows
        val name = store.currentMapFileName ?: return
        // use closes the Realm once the rows are read, whether or not the table name matched.
        MapStorage.openRealm(name).use { realm ->
            fun add(id: Int, version: Int, md5: String) {
                // A record seen again under the same id replaces the earlier row, e.g. id 7 gives
                // rows[7] = {version=3, md5="ab"}.
                rows[id] = hashMapOf("version" to version, "md5" to md5)
            }
            // A table name outside these five matches no branch and leaves rows empty.
            when (tableName) {
                "text_en" -> realm.where(TextEnRecord::class.java).findAll().forEach { add(it.id, it.version, it.md5) }
                "text_ko" -> realm.where(TextKoRecord::class.java).findAll().forEach { add(it.id, it.version, it.md5) }
                "traffic" -> realm.where(TrafficRecord::class.java).findAll().forEach { add(it.id, it.version, it.md5) }
                "poi_icon" -> realm.where(PoiIconRecord::class.java).findAll().forEach { add(it.id, it.version, it.md5) }
                "geometry" -> realm.where(GeometryRecord::class.java).findAll().forEach { add(it.id, it.version, it.md5) }
            }
        }
    }
}
