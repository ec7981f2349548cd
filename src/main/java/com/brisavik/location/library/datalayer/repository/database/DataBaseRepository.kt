/*
 * The library's local store: one SQLite file (kmlocation.db in the app's database folder) with a
 * table per kind of record (trans rows of trip reports, console logs, sensor, GNSS and LTE samples,
 * locations). A table gets the columns of the values written to it, added as they first appear.
 * abnormalCodeSubject tells listeners of abnormal events found while storing.
 */
package com.brisavik.location.library.datalayer.repository.database

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.brisavik.location.library.LocationSDK
import com.brisavik.location.library.datalayer.repository.Repository
import com.brisavik.location.library.datalayer.repository.database.impl.IdInfo
import com.brisavik.location.library.datalayer.repository.remote.model.AbnormalCode
import io.reactivex.subjects.PublishSubject

abstract class DataBaseRepository : Repository() {

    companion object {
        val abnormalCodeSubject: PublishSubject<AbnormalCode> = PublishSubject.create()

        private val database: SQLiteDatabase by lazy {
            LocationSDK.context.openOrCreateDatabase("kmlocation.db", 0, null)
        }
    }

    open fun getCurrentIdInfo(): IdInfo? = null

    private fun insert(table: String, values: ContentValues) {
        synchronized(database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS $table (_id INTEGER PRIMARY KEY AUTOINCREMENT)")
            val columns = HashSet<String>()
            database.rawQuery("PRAGMA table_info($table)", null).use { c ->
                while (c.moveToNext()) columns.add(c.getString(c.getColumnIndexOrThrow("name")))
            }
            values.keySet().filter { it !in columns }.forEach { database.execSQL("ALTER TABLE $table ADD COLUMN $it") }
            database.insert(table, null, values)
        }
    }

    protected fun writeTransToDB(values: ContentValues) = insert("trans", values)

    protected fun updateTrans(values: ContentValues, transId: String) {
        synchronized(database) {
            database.update("trans", values, "transId = ?", arrayOf(transId))
        }
    }

    protected fun readTransFromDB(): Cursor? {
        database.execSQL("CREATE TABLE IF NOT EXISTS trans (_id INTEGER PRIMARY KEY AUTOINCREMENT)")
        return database.rawQuery("SELECT * FROM trans", null)
    }

    protected fun writeLogToDB(values: ContentValues) = insert("log", values)
    protected fun writeSensorToDB(values: ContentValues) = insert("sensor", values)
    protected fun writeGNSSToDB(values: ContentValues) = insert("gnss", values)
    protected fun writeLteToDB(values: ContentValues) = insert("lte", values)
    protected fun writeKMLocToDB(values: ContentValues) = insert("kmloc", values)
}
