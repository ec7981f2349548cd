/*
 * Keeps a local SQLite cache of map mesh payloads, with one table per mesh kind, and rows holding
 * an id, a version, a data blob and an md5 text. The bulk methods take five parallel collections
 * and use a fixed table index: 0 geo, 1 text, 2 POI, 3 traffic, 4 parking. The suspend methods
 * hold `mutex` while they open the helper's database, run one non-exclusive transaction and close
 * the database through closeTransaction. Single-row saves and version changes can instead be added
 * to `queue`, which flushQueue writes out in one transaction, either directly or once the queue
 * reaches 4500 entries.
 */
package com.brisavik.knsdk.actor

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteFullException
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import com.brisavik.knsdk.codec.Base64Encoder
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.display.MeshCacheStore
import com.brisavik.knsdk.mapdata.GeoMeshEntry
import com.brisavik.knsdk.mesh.MeshPayload
import com.brisavik.knsdk.mapdata.ParkingItem
import com.brisavik.knsdk.mapdata.PoiIconItem
import com.brisavik.knsdk.mapdata.TextMeshEntry
import com.brisavik.knsdk.mapdata.TrafficItem
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import java.io.Serializable
import java.util.LinkedList

/**
 * Every table name in `tableName` is created with the same schema in onCreate. The helper version
 * is fixed at 1.
 */
class MeshCacheDatabase(
    context: Context, dbName: String, val tableName: Array<String>
) : SQLiteOpenHelper(context, dbName, null, 1) {

    companion object {
        /**
         * A QueueEntry with this work type is a full row write. Any other work type is a
         * version-only update.
         */
        const val WORK_TYPE_DEFAULT = 0

        /**
         * Gives every cache table the same four columns. Because of IF NOT EXISTS, running it
         * again leaves an existing table and its rows unchanged.
         */
        fun createTableSql(table: String): String =
            "CREATE TABLE IF NOT EXISTS $table (id INTEGER PRIMARY KEY, version INTEGER, data BLOB, md5 TEXT)"

        /**
         * A null blob always passes. Otherwise it passes when StorageUtils.hasEnoughStorage
         * accepts either eight times the blob size or 50 MiB. For example, a 1,000-byte blob first
         * checks 8,000 bytes. Callers skip any item that fails, leaving it unwritten.
         */
        fun isWithinLimit(bs: ByteArray?): Boolean =
            bs == null || StorageUtils.hasEnoughStorage(bs.size.toLong() * 8) || StorageUtils.hasEnoughStorage(50 * 1024 * 1024L)

        private fun encodeOrNull(bs: ByteArray?): String? = bs?.let { Base64Encoder.encode(it) }

        /**
         * Builds the body of an SQL IN list, so [3, 7] becomes "'3','7'". An empty list gives an
         * empty string.
         */
        private fun quotedIds(ids: List<Int>): String =
            ids.mapIndexed { i, id -> if (i < ids.size - 1) "'$id'," else "'$id'" }.joinToString("")
    }

    /**
     * `aDic` holds the "version", "data" and "md5" values of a full write. `version` is used only
     * for version-only entries, where -1 means nothing is written.
     */
    data class QueueEntry(
        val workType: Int,
        val aTableName: String,
        val aPrimaryKey: Int,
        val aDic: Map<String, Serializable>?,
        val version: Int
    ) {
        override fun toString(): String =
            "QueueTest(workType=$workType, aTableName=$aTableName, aPrimaryKey=$aPrimaryKey, aDic=$aDic, version=$version)"
    }

    /**
     * Only API 28 and later receive the read-write open flag and write-ahead logging. Older
     * devices use the helper defaults.
     */
    init {
        if (Build.VERSION_CODES.P <= Build.VERSION.SDK_INT) {
            setOpenParams(
                SQLiteDatabase.OpenParams.Builder()
                    .addOpenFlags(SQLiteDatabase.OPEN_READWRITE)
                    .build()
            )
            setWriteAheadLoggingEnabled(true)
        }
    }

    /**
     * Held by every suspend method for the whole open-transaction-close sequence, so those methods
     * never share an open database.
     */
    val mutex = Mutex()
    /**
     * Holds pending writes between flushQueue calls. The enqueue methods append to it, and
     * flushQueue drains it in order.
     */
    val queue: LinkedList<QueueEntry> = LinkedList()

    // Acknowledgements collected by saveAll, sent only once the batch transaction has succeeded
    private val pendingAcks = ArrayList<() -> Unit>()

    // The version accessor differs between the mesh types, so the caller supplies it
    private fun <T : MeshPayload> saveAll(
        database: SQLiteDatabase,
        table: String,
        items: Collection<T>,
        pending: ArrayList<*>,
        parking: Boolean,
        versionOf: (T) -> Int,
    ) {
        // Each item that gets written is removed from `pending` and queued for acknowledgement by
        // key. An item skipped by the storage check stays in `pending` and is not acknowledged.
        for (m in items) {
            val bs: ByteArray? = m.data
            // For parking, the md5 column always holds the Base64 of the data. For the other kinds
            // it holds the item's own md5, with the Base64 as a fallback only when md5() is null.
            val md5 = if (parking) encodeOrNull(bs) else m.md5 ?: encodeOrNull(bs)
            if (!isWithinLimit(bs)) continue
            // Parking passes `requireNonEmpty`, so an empty blob or md5 produces a version-only
            // row.
            writeMesh(database, table, m.id, versionOf(m), bs, md5, parking)
            pending.remove(m)
            pendingAcks.add { MeshCacheStore.workerListener?.acknowledge(m.key) }
        }
    }

    private fun <T : MeshPayload> updateAll(
        database: SQLiteDatabase, table: String,
        items: Collection<T>, pending: ArrayList<*>,
        revisionOf: (T) -> Int, rawDataOf: (T) -> ByteArray?, idOf: (T) -> Int,
    ) {
        // Only the version column changes. An id with no row is unaffected, but the item is still
        // removed from `pending`.
        for (m in items) {
            val target: Int = revisionOf(m)
            if (!isWithinLimit(rawDataOf(m))) continue
            val cv = ContentValues()
            cv.put("version", target)
            database.update(table, cv, "id=?", arrayOf(idOf(m).toString()))
            pending.remove(m)
        }
    }

    /**
     * INSERT OR REPLACE replaces any row that has the same id. The version-only branch therefore
     * leaves that id with NULL data and md5.
     */
    private fun writeMesh(
        database: SQLiteDatabase,
        table: String,
        id: Int,
        version: Int,
        bs: ByteArray?,
        md5: String?,
        requireNonEmpty: Boolean,
    ) {
        // With `requireNonEmpty` false, an empty blob and md5 are still stored. With it true,
        // either one being empty falls to the version-only insert.
        if (bs != null && md5 != null && (!requireNonEmpty || (bs.isNotEmpty() && md5.isNotEmpty()))) {
            // The id and version are built into the SQL text. The blob and md5 are bound as
            // parameters 1 and 2.
            val stmt = database.compileStatement(
                "INSERT OR REPLACE INTO $table (id, version, data, md5) VALUES ($id, $version, ?, ?)"
            )
            stmt.clearBindings()
            stmt.bindBlob(1, bs)
            stmt.bindString(2, md5)
            stmt.execute()
        } else {
            database.execSQL("INSERT OR REPLACE INTO $table (id, version) VALUES ($id, $version)")
        }
    }

    /**
     * Every transaction method ends here. The transaction is committed only if
     * setTransactionSuccessful ran, and it is rolled back otherwise. The database is closed either
     * way, so the next readableDatabase or writableDatabase call opens it again.
     */
    private fun closeTransaction(database: SQLiteDatabase) {
        if (!database.isOpen) return
        try {
            // Failures from ending the transaction are swallowed so that close still runs.
            database.endTransaction()
        } catch (ignored: Exception) {
        }
        database.close()
    }

    /**
     * Returns five lists in table-index order. Geo and text start with only the entries whose
     * hasData() is false, while the other three start as full copies. Every item that gets written
     * is then removed from its list.
     */
    suspend fun saveMeshes(
        names: Array<String>, gms: ArrayList<GeoMeshEntry>, tms: ArrayList<TrafficItem>,
        tex: ArrayList<TextMeshEntry>, poi: ArrayList<PoiIconItem>, prk: ArrayList<ParkingItem>,
    ): ArrayList<ArrayList<*>> {
        val buckets = ArrayList<ArrayList<*>>(7)
        buckets.add(ArrayList(gms.filter { mesh -> !mesh.hasData() }))
        buckets.add(ArrayList(tex.filter { mesh -> !mesh.hasData() }))
        buckets.add(ArrayList(poi))
        buckets.add(ArrayList(tms))
        buckets.add(ArrayList(prk))

        mutex.lock()
        try {
            // If no database is available, the unchanged lists are returned and nothing is
            // written. The mutex is still released by the outer finally.
            val db = writableDatabase ?: return buckets
            val initial = buckets.map { ArrayList(it) }
            try {
                pendingAcks.clear()
                db.beginTransactionNonExclusive()
                // `names[i]` selects both the table and the collection for index i. Indexes beyond
                // 4 are ignored, and a shorter `names` array leaves the later kinds unsaved.
                for (i in names.indices) {
                    val name = names[i]
                    when (i) {
                        0 -> saveAll(db, name, gms, buckets[i], false) { it.version }
                        1 -> saveAll(db, name, tex, buckets[i], false) { it.version }
                        2 -> saveAll(db, name, poi, buckets[i], false) { it.version }
                        3 -> saveAll(db, name, tms, buckets[i], false) { it.version }
                        4 -> saveAll(db, name, prk, buckets[i], true) { it.version }
                    }
                }
                // If any exception occurs, this line is not reached and the whole batch rolls
                // back. The lists are then restored and no item is acknowledged.
                db.setTransactionSuccessful()
            } catch (e: Exception) {
                e.printStackTrace()
                pendingAcks.clear()
                buckets.clear()
                buckets.addAll(initial)
            } finally {
                closeTransaction(db)
            }
            pendingAcks.forEach { it() }
            pendingAcks.clear()
        } finally {
            mutex.unlock()
        }
        return buckets
    }

    /**
     * Works like saveMeshes but only rewrites versions. Geo and text lists start with the entries
     * whose `dirty` is false, and each item whose version was updated is removed.
     */
    suspend fun updateVersions(
        tables: Array<String>,
        gms: ArrayList<GeoMeshEntry>,
        tms: ArrayList<TrafficItem>,
        tex: ArrayList<TextMeshEntry>,
        poi: ArrayList<PoiIconItem>,
        prk: ArrayList<ParkingItem>
    ): ArrayList<ArrayList<*>> {
        val results = ArrayList<ArrayList<*>>(5)
        results.add(ArrayList(gms.filter { g -> !g.dirty }))
        results.add(ArrayList(tex.filter { g -> !g.dirty }))
        results.add(ArrayList(poi))
        results.add(ArrayList(tms))
        results.add(ArrayList(prk))

        mutex.lock()
        try {
            val db = writableDatabase ?: return results
            try {
                db.beginTransactionNonExclusive()
                for (i in tables.indices) {
                    val table = tables[i]

                    when (i) {
                        // Geo, text, POI, traffic and parking items all expose `revision`,
                        // `rawData` and `id` for the version-only update.
                        0 -> updateAll(db, table, gms, results[i], { it.version }, { it.data }, { it.id })
                        1 -> updateAll(db, table, tex, results[i], { it.version }, { it.data }, { it.id })
                        2 -> updateAll(db, table, poi, results[i], { it.version }, { it.data }, { it.id })
                        3 -> updateAll(db, table, tms, results[i], { it.version }, { it.data }, { it.id })
                        4 -> updateAll(db, table, prk, results[i], { it.version }, { it.data }, { it.id })
                    }
                }
                db.setTransactionSuccessful()
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                closeTransaction(db)
            }
        } finally {
            mutex.unlock()
        }

        return results
    }

    /**
     * Reads the stored rows for the in-memory meshes of each kind and compares each row's version
     * with the in-memory version. It fills `grouped` as level → five per-kind maps of id → (mesh,
     * row info). It passes that and the still-pending lists to `onResult`. Returns null only when
     * no database could be obtained.
     */
    suspend fun loadMeshes(
        tableNames: Array<String>,
        gms: HashMap<Int, GeoMeshEntry>,
        tms: HashMap<Int, TrafficItem>,
        tex: HashMap<Int, TextMeshEntry>,
        poi: HashMap<Int, PoiIconItem>,
        prk: HashMap<Int, ParkingItem>,
        onResult: (Pair<HashMap<Int, ArrayList<LinkedHashMap<Int, Pair<MeshPayload?, HashMap<String, Any?>>>>>, ArrayList<ArrayList<out MeshPayload>>>) -> Unit,
    ): Unit? {
        val grouped = HashMap<Int, ArrayList<LinkedHashMap<Int, Pair<MeshPayload?, HashMap<String, Any?>>>>>()
        // Starts with every in-memory item in table-index order. An item is removed once its
        // stored version matches and it has data.
        val pending = arrayListOf<ArrayList<out MeshPayload>>(
            ArrayList(gms.values),
            ArrayList(tex.values),
            ArrayList(poi.values),
            ArrayList(tms.values),
            ArrayList(prk.values)
        )
        // The IN lists are built before the lock is taken, one per kind and in the same order as
        // `pending`.
        val idLists = listOf(
            quotedIds(gms.values.map { it.id }),
            quotedIds(tex.values.map { it.id }),
            quotedIds(poi.values.map { it.id }),
            quotedIds(tms.values.map { it.id }),
            quotedIds(prk.values.map { it.id })
        )
        val sources: List<Map<Int, MeshPayload>> =
            listOf(gms, tex, poi, tms, prk)

        mutex.lock()
        try {
            val db = readableDatabase ?: return null
            try {
                db.beginTransactionNonExclusive()
                for (i in tableNames.indices) {
                    // Kinds with no items are skipped, so an empty IN list is never queried.
                    if (pending[i].isEmpty()) continue

                    val cursor = db.rawQuery(
                        "SELECT * FROM ${tableNames[i]} WHERE id in (${idLists[i]}) ORDER BY id DESC",
                        null
                    )
                    cursor.use {
                        if (cursor.count > 0 && cursor.moveToFirst()) {
                            do {
                                val id = cursor.getInt(cursor.getColumnIndexOrThrow("id"))
                                val diskVersion = cursor.getInt(cursor.getColumnIndexOrThrow("version"))
                                val rowInfo = HashMap<String, Any?>()
                                rowInfo["version"] = diskVersion
                                rowInfo["md5"] = cursor.getString(cursor.getColumnIndexOrThrow("md5"))

                                var src: MeshPayload? = null
                                // A sentinel value of -1 stays in place when no in-memory mesh has
                                // the row's id. A row with no match therefore never passes the
                                // version-equality test below.
                                var lvl = -1
                                var memVersion = -1
                                var outId = -1
                                var dirtyHit = false

                                if (sources[i].isNotEmpty()) {
                                    src = when (i) {
                                        0 -> gms.values.firstOrNull { mesh -> mesh.id == id }
                                            ?.also { lvl = it.level; memVersion = it.version }
                                        1 -> tex.values.firstOrNull { mesh -> mesh.id == id }
                                            ?.also { lvl = it.level; memVersion = it.version }
                                        2 -> poi.values.firstOrNull { mesh -> mesh.id == id }
                                            ?.also { lvl = it.level; memVersion = it.version }
                                        3 -> tms.values.firstOrNull { mesh -> mesh.id == id }
                                            ?.also { lvl = it.level; memVersion = it.version }
                                        4 -> prk.values.firstOrNull { mesh -> mesh.id == id }
                                            ?.also { lvl = it.level; memVersion = it.version }
                                        else -> null
                                    }
                                    // The in-memory mesh receives the stored blob before the
                                    // versions are compared.
                                    src?.data = cursor.getBlob(cursor.getColumnIndexOrThrow("data"))
                                    outId = src?.id ?: -1
                                    // For example, disk version 4 against memory version 5 marks
                                    // the pending item with status 1 and the mesh with status 2.
                                    // The item stays pending and is grouped, unless it is POI.
                                    if (diskVersion != memVersion) {
                                        val key = src?.key
                                        pending[i].firstOrNull { m -> m.key == key }?.kind = 1
                                        src?.data = cursor.getBlob(cursor.getColumnIndexOrThrow("data"))
                                        src?.kind = 2
                                        // POI rows with a different version are not reported
                                        dirtyHit = i != 2
                                    } else {
                                        // With equal versions, a mesh that still has no data is
                                        // marked with status 1 and stays pending. Otherwise it
                                        // leaves `pending`.
                                        if (src?.data == null) src?.kind = 1
                                        else pending[i].remove(src)
                                    }
                                }
                                // The boxed disk version is compared with `memVersion` through
                                // equals. For example, if both are 5, the row is grouped under the
                                // mesh's level.
                                if ((rowInfo.containsKey("version") && rowInfo["version"] == memVersion && memVersion != -1) || dirtyHit) {
                                    val bucket = grouped.getOrPut(lvl) {
                                        // Each level gets five maps, one per table index. Being
                                        // LinkedHashMap, they keep the descending-id order of the
                                        // query.
                                        ArrayList(List(5) { linkedMapOf<Int, Pair<MeshPayload?, HashMap<String, Any?>>>() })
                                    }
                                    rowInfo["id"] = id
                                    rowInfo["data"] = cursor.getBlob(cursor.getColumnIndexOrThrow("data"))
                                    rowInfo["dataVersion"] = diskVersion
                                    bucket[i][outId] = Pair(src, rowInfo)
                                }
                            } while (cursor.moveToNext())
                        }
                    }
                }
                db.setTransactionSuccessful()
            } catch (e: Exception) {
                e.printStackTrace()
            } catch (e: Error) {
                e.printStackTrace()
            } finally {
                closeTransaction(db)
            }
            // Runs after the database is closed but while the mutex is still held. Code called
            // from `onResult` must not call the suspend methods of this class, because the mutex
            // is not reentrant.
            onResult.invoke(Pair(grouped, pending))
        } finally {
            mutex.unlock()
        }
        return Unit
    }

    /**
     * Returns id → column map for the ids that were found. Missing ids are simply absent. Any
     * failure returns whatever was collected before the error, which may be nothing.
     */
    suspend fun fetchRows(
        table: String,
        ids: Array<Int>
    ): HashMap<Int, Map<String, Serializable>> {
        val out = HashMap<Int, Map<String, Serializable>>()
        mutex.lock()
        try {
            val db = readableDatabase ?: return out
            if (readableDatabase?.isOpen == false) return out
            val idClause = quotedIds(ids.toList())
            try {
                db.beginTransactionNonExclusive()
                val cursor = db.rawQuery(
                    "SELECT * FROM $table WHERE id in ($idClause) ORDER BY id DESC",
                    null
                )
                cursor.use {
                    if (cursor.count > 0 && cursor.moveToFirst()) {
                        do {
                            val id = cursor.getInt(cursor.getColumnIndexOrThrow("id"))
                            // Duplicate ids cannot occur because id is the primary key, so each
                            // row fills its own entry.
                            out[id] = mapOf(
                                "id" to id,
                                "version" to cursor.getInt(cursor.getColumnIndexOrThrow("version")),
                                "data" to cursor.getBlob(cursor.getColumnIndexOrThrow("data")),
                                "md5" to cursor.getString(cursor.getColumnIndexOrThrow("md5"))
                            )
                        } while (cursor.moveToNext())
                    }
                }
                db.setTransactionSuccessful()
            } catch (e: SQLiteException) {
                e.printStackTrace()
            } catch (e: Exception) {
            } finally {
                closeTransaction(db)
            }
        } finally {
            mutex.unlock()
        }
        return out
    }

    /**
     * Creates every table listed in `tableName`.
     */
    override fun onCreate(database: SQLiteDatabase?) {
        database?.let { db ->
            for (name in tableName) db.execSQL(createTableSql(name))
        }
    }

    /**
     * An upgrade only creates tables that are missing, so existing tables and rows are kept.
     */
    override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        if (oldVersion == newVersion) return
        onCreate(database)
    }

    /**
     * Reads only id, version and md5 for a whole table. Returns null when the table has no rows or
     * the query fails, and a map otherwise.
     */
    fun queryVersions(aTableName: String): HashMap<Int, HashMap<String, Serializable>>? {
        val db = readableDatabase ?: return null
        var out: HashMap<Int, HashMap<String, Serializable>>? = null
        try {
            db.beginTransactionNonExclusive()
            val cursor = db.rawQuery("SELECT id, version, md5 FROM $aTableName ORDER BY id DESC", null)
            cursor.use {
                if (cursor.count > 0 && cursor.moveToFirst()) {
                    val map = HashMap<Int, HashMap<String, Serializable>>()
                    out = map
                    do {
                        val id = cursor.getInt(cursor.getColumnIndexOrThrow("id"))
                        if (!map.containsKey(id)) map[id] = HashMap()
                        map[id]?.let {
                            it["version"] = cursor.getInt(cursor.getColumnIndexOrThrow("version"))
                            it["md5"] = cursor.getString(cursor.getColumnIndexOrThrow("md5"))
                        }
                    } while (cursor.moveToNext())
                }
            }
            db.setTransactionSuccessful()
        } catch (_: Exception) {
        } finally {
            closeTransaction(db)
        }
        return out
    }

    /**
     * Drains `queue` in one transaction. Full writes pass through the storage check and writeMesh
     * with non-empty data required. Version entries update the version column unless it is -1.
     * Failures report C204, or C203 when an Error message mentions memory. In either case the
     * transaction is rolled back and the database closed.
     */
    fun flushQueue(onError: ((KNError) -> Unit)?) {
        runBlocking { mutex.lock() }
        try {
        val db = writableDatabase ?: return
        try {
            db.beginTransactionNonExclusive()
            while (queue.isNotEmpty()) {
                // poll removes the entry before it is processed.
                val task = synchronized(queue) { queue.poll() } ?: continue
                val work = task.workType
                val table = task.aTableName
                val key: Int = task.aPrimaryKey
                if (work == WORK_TYPE_DEFAULT) {
                    task.aDic?.let { payload ->
                        val rev = payload["version"] as Int
                        val body = payload["data"] as ByteArray?
                        val sum = payload["md5"] as String?
                        if (!isWithinLimit(body)) return@let
                        writeMesh(db, table, key, rev, body, sum, true)
                    }
                } else {
                    val newRev = task.version
                    if (newRev != -1) {
                        val cv = ContentValues()
                        cv.put("version", newRev)
                        db.update(table, cv, "id=?", arrayOf(key.toString()))
                    }
                }
            }
            db.setTransactionSuccessful()
        } catch (e: SQLiteFullException) {
            e.printStackTrace()
            onError?.invoke(KNError("C204", "Sqlite Error :  ${e.message}"))
        } catch (e: Exception) {
            e.printStackTrace()
            onError?.invoke(KNError("C204", "Sqlite Error :  ${e.message}"))
        } catch (e: Error) {
            e.printStackTrace()
            if (e.message?.contains("memory") == true) {
                onError?.invoke(KNError("C203", "Out of memory ${e.message}"))
            } else {
                onError?.invoke(KNError("C204", "Sqlite Error :  ${e.message}"))
            }
        } finally {
            closeTransaction(db)
        }
        } finally {
            mutex.unlock()
        }
    }

    /** Deletes the rows of tableName whose id lies from `from` to `to`, both included. */
    fun deleteRecords(from: Int, to: Int, tableName: String) {
        writableDatabase.delete(tableName, "id BETWEEN ? AND ?", arrayOf(from.toString(), to.toString()))
    }

    /**
     * Once the queue has 4500 entries, it is flushed on the calling thread before the new entry is
     * added. For example, the call that finds 4500 entries writes all of them and leaves the queue
     * holding only the new one.
     */
    fun enqueueSave(aTableName: String, key: Int, aDic: Map<String, Serializable>, listener: ((KNError) -> Unit)?) {
        if (queue.size < 4500) {
            synchronized(queue) { queue.add(QueueEntry(WORK_TYPE_DEFAULT, aTableName, key, aDic, -1)) }
        } else {
            // Queue is full: write it out before adding more
            runBlocking { flushQueue(listener) }
            synchronized(queue) { queue.add(QueueEntry(WORK_TYPE_DEFAULT, aTableName, key, aDic, -1)) }
        }
    }

    /**
     * Same threshold as enqueueSave, but a flush triggered here has no error listener, so its
     * failures are only printed.
     */
    fun enqueueVersion(key: Int, version: Int, aTableName: String) {
        if (queue.size < 4500) {
            synchronized(queue) { queue.add(QueueEntry(1, aTableName, key, null, version)) }
        } else {
            runBlocking { flushQueue(null) }
            synchronized(queue) { queue.add(QueueEntry(1, aTableName, key, null, version)) }
        }
    }

    /**
     * Returns the single row for `id` as a column map. Returns null when no row exists or on
     * failure, and `onError` receives C000 when the database is closed or the query fails.
     */
    suspend fun fetchRow(
        tableName: String, id: Int, onError: ((KNError) -> Unit)? = null
    ): Map<String, Serializable>? {
        mutex.lock()
        try {
            val db = readableDatabase ?: return null
            if (readableDatabase?.isOpen == false) {
                onError?.invoke(KNError("C000", "Unknown Error"))
                return null
            }
            var output: Map<String, Serializable>? = null
            try {
                db.beginTransactionNonExclusive()
                val cursor =
                    db.rawQuery("SELECT id, version, data, md5 FROM $tableName WHERE id=$id LIMIT 1", null)
                cursor.use {
                    if (cursor.count > 0 && cursor.moveToFirst()) {
                        do {
                            output = mapOf(
                                "id" to cursor.getInt(cursor.getColumnIndexOrThrow("id")),
                                "version" to cursor.getInt(cursor.getColumnIndexOrThrow("version")),
                                "data" to cursor.getBlob(cursor.getColumnIndexOrThrow("data")),
                                "md5" to cursor.getString(cursor.getColumnIndexOrThrow("md5"))
                            )
                        } while (cursor.moveToNext())
                    }
                }
                db.setTransactionSuccessful()
            } catch (e: SQLiteException) {
                e.printStackTrace()
                onError?.invoke(KNError("C000", "Unknown Error"))
            } catch (e: Exception) {
                onError?.invoke(KNError("C000", "Unknown Error"))
            } finally {
                closeTransaction(db)
            }
            return output
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Writes one full row under the mutex, with non-empty data required. Returns Unit on success
     * and null when there is no database. On failure it returns the result of the listener, which
     * is null when the listener itself is null.
     */
    suspend fun upsertRow(
        tableName: String, id: Int, values: Map<String, Serializable>, onError: ((KNError) -> Unit)?
    ): Unit? {
        mutex.lock()
        try {
            val db = writableDatabase ?: return null
            val dataBlob = values["data"] as ByteArray?
            val md5Sum = values["md5"] as String?
            val version = values["version"] as Int
            try {
                db.beginTransactionNonExclusive()
                writeMesh(db, tableName, id, version, dataBlob, md5Sum, true)
                db.setTransactionSuccessful()
            } catch (e: SQLiteException) {
                e.printStackTrace()
                return onError?.invoke(KNError("C000", "Unknown Error"))
            } catch (e: Exception) {
                return onError?.invoke(KNError("C000", "Unknown Error"))
            } finally {
                closeTransaction(db)
            }
            return Unit
        } finally {
            mutex.unlock()
        }
    }

    /**
     * Sets only the version of one existing row. If the id has no row, nothing changes and Unit is
     * still returned.
     */
    suspend fun updateRowVersion(
        tableName: String, id: Int, version: Int, onError: ((KNError) -> Unit)?
    ): Unit? {
        mutex.lock()
        try {
            val db = writableDatabase ?: return null
            try {
                val cv = ContentValues()
                cv.put("version", version)
                db.beginTransactionNonExclusive()
                db.update(tableName, cv, "id=?", arrayOf(id.toString()))
                db.setTransactionSuccessful()
            } catch (e: SQLiteException) {
                e.printStackTrace()
                return onError?.invoke(KNError("C000", "Unknown Error"))
            } catch (e: Exception) {
                return onError?.invoke(KNError("C000", "Unknown Error"))
            } finally {
                closeTransaction(db)
            }
            return Unit
        } finally {
            mutex.unlock()
        }
    }
}
