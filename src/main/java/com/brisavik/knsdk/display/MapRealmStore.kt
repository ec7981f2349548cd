/*
 * Manages the on-disk map database files and the Realm instance opened on them. The map directory
 * holds three kinds of file: the active map.realm, map.realm_rollback holding the alternate map,
 * and versioned map_N.realm files. Downloads, apply, rollback and delete move data between these
 * files by renaming them, after resetMapCaches has cleared the in-memory state. Realm access is
 * serialized onto the realm dispatcher, either by blocking runBlocking calls or by tasks launched
 * through MapStorage. Writes stay in one open transaction until commitPendingWrites commits it.
 */
package com.brisavik.knsdk.display

import com.brisavik.knsdk.KNClearDownloadPoint
import com.brisavik.knsdk.KNGetDownloadFileSize
import com.brisavik.knsdk.KNMapMode
import com.brisavik.knsdk.KNSDK
import com.brisavik.knsdk.localMapVersion
import com.brisavik.knsdk.mapLoadModeInternal
import com.brisavik.knsdk.actor.FetchResultCallback
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.objects.errorWithCode
import com.brisavik.knsdk.common.util.OnDownloadStateListener
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.cache.CacheSettings
import com.brisavik.knsdk.cache2.CachedFile
import com.brisavik.knsdk.cache2.TextEnModel
import com.brisavik.knsdk.cache2.TextKoModel
import com.brisavik.knsdk.cache2.TrafficModel
import com.brisavik.knsdk.record.PoiIconRecord
import com.brisavik.knsdk.session.MapDownloadCache
import com.brisavik.knsdk.session.MapSession
import com.brisavik.knsdk.table.GeometryRecord
import com.brisavik.knsdk.table.TextEnRecord
import com.brisavik.knsdk.table.TextKoRecord
import com.brisavik.knsdk.table.TrafficRecord

import io.realm.Realm
import io.realm.RealmModel

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.Serializable

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.runBlocking

class MapRealmStore : CacheSettings {
    /**
     * Once true, refreshTable drops updates and insertTableRecord reports C203 instead of
     * launching tasks. It is volatile because caller threads read it while tasks run on
     * dispatchers.
     */
    @Volatile
    var outOfMemory = false
    /**
     * The single open Realm, closed before being replaced in switchToMapFile; putDataItem and
     * setRecordStatus reach it through safe calls, so a null Realm makes them do nothing.
     */
    var realm: Realm? = null
    var currentMapFileName: String? = null
    /**
     * Reset to zero when commitPendingWrites commits the open transaction.
     */
    var pendingWriteCount = 0
    /**
     * The active map database; rollbackFile holds the other map so the two can be exchanged by
     * renaming.
     */
    val mapFile = resolveMapFile("map.realm")
    val rollbackFile = resolveMapFile("map.realm_rollback")

    /** The stored maps are expired for the download once either file is oversized. */
    override val isExpired: Boolean get() = hasOversizedMapFile()

    override fun flushDownloadDatabase() = commitPendingWrites()

    override fun switchToMapFile(i: Int) {
        val mapFileName = mapFileName(i)
        val resolveMapFile = resolveMapFile(mapFileName)
        // Only registers a shutdown hook, so files of other versions stay in place until the
        // process exits.
        scheduleOldFilesCleanup(i)

        // Seeds the versioned file from the active map only when it does not exist yet, so an
        // existing versioned file is never overwritten.
        if (mapFile.exists() && !resolveMapFile.exists()) {
            if (!resolveMapFile.exists()) resolveMapFile.createNewFile()
            FileInputStream(mapFile).use { fileInputStream ->
                FileOutputStream(resolveMapFile).use { fileOutputStream ->
                    val channelIn = fileInputStream.channel
                    val channelOut = fileOutputStream.channel
                    channelIn.transferTo(0, channelIn.size(), channelOut)
                }
            }
        }

        // Blocks until the Realm is swapped on the realm dispatcher; if either the map directory
        // or the current map name is empty, the Realm is just closed and left null.
        runBlocking(AppDispatchers.realmDispatcher()) {
            if (!MapStorage.mapDir.isEmpty() && !MapSession.currentMapName.isEmpty()) {
                realm?.close()
                realm = null
                currentMapFileName = mapFileName
                realm = MapStorage.openRealm(mapFileName)
            } else {
                realm?.close()
                realm = null
            }
        }
    }

    fun applyDownloadedMap(i: Int, callback: ((KNError?) -> Unit)?) {
        resetMapCaches()
        // Moves the active map out to its versioned name and promotes the rollback file to active,
        // then reinitializes MeshCacheStore, which receives the callback.
        val resolveMapFile = resolveMapFile(mapFileName(i))
        if (mapFile.exists()) mapFile.renameTo(resolveMapFile)
        if (rollbackFile.exists()) rollbackFile.renameTo(mapFile)
        MeshCacheStore.initialize(KNSDK.application, callback)
    }

    fun deleteLocalMapData(callback: ((KNError?) -> Unit)?) {
        resetMapCaches()
        KNSDK.downloadJob = null
        KNClearDownloadPoint(localMapVersion.toInt())
        // If deleting the directory fails, the callback gets C112 and MeshCacheStore is not
        // reinitialized.
        try {
            val mapDirFile = File(MapStorage.mapDir)
            if (mapDirFile.exists() && !mapDirFile.deleteRecursively()) {
                callback?.invoke(errorWithCode("C112", "Failed to remove local map data"))
                return
            }
        } catch (e: Exception) {
            callback?.invoke(errorWithCode("C112", "Failed to remove local map data"))
            return
        }
        MeshCacheStore.initialize(KNSDK.application, callback)
    }

    fun hasOversizedMapFile(): Boolean {
        // 260 MiB is 272,629,760 bytes; either file over that size makes the result true.
        val rollbackLarge = rollbackFile.exists() && rollbackFile.length() > 260 * 1024 * 1024
        val mapLarge = mapFile.exists() && mapFile.length() > 260 * 1024 * 1024
        return rollbackLarge || mapLarge
    }

    fun getDownloadedSize(i: Int): Long {
        val size = KNGetDownloadFileSize(i)
        // Native sizes above 100 MiB are returned as is. Otherwise the smaller of the two file
        // lengths is used, with a missing file counting as 0, so an absent rollbackFile gives 0
        // even when map.realm is 300 bytes.
        return if (size > 100 * 1024 * 1024) {
            size
        } else {
            val rollbackSize = if (rollbackFile.exists()) rollbackFile.length() else 0L
            val mapSize = if (mapFile.exists()) mapFile.length() else 0L
            minOf(rollbackSize, mapSize)
        }
    }

    override fun finishDownload(i: Int, downloadStateListener: OnDownloadStateListener, size: Long, applyNow: Boolean) {
        // Runs the cache sync to completion on the realm dispatcher before any file is renamed.
        runBlocking(AppDispatchers.realmDispatcher(), MapCacheSyncTask(this))
        val resolveMapFile = resolveMapFile(mapFileName(i))
        val downloadedSize = KNGetDownloadFileSize(i)
        // Applying now turns the old active map into the rollback and makes the new download
        // active; otherwise the download is parked as the rollback and the active map is
        // untouched.
        if (applyNow) {
            if (mapFile.exists()) mapFile.renameTo(rollbackFile)
            if (resolveMapFile.exists()) resolveMapFile.renameTo(mapFile)
            mapLoadModeInternal = KNMapMode.KNLocal_Map
        } else {
            if (resolveMapFile.exists()) resolveMapFile.renameTo(rollbackFile)
        }
        downloadStateListener.onFinish(downloadedSize)
    }

    fun rollbackMap(callback: ((KNError?) -> Unit)?) {
        // Returns without invoking the callback when there is no rollback file.
        if (!rollbackFile.exists()) return
        resetMapCaches()
        swapFiles(mapFile, rollbackFile)
        MeshCacheStore.initialize(KNSDK.application, callback)
    }

    fun queryTable(tableName: String): HashMap<Int, HashMap<String, Serializable?>> {
        val result = Ref.ObjectRef<HashMap<Int, HashMap<String, Serializable?>>>()
        // Blocks the caller until TableQueryTask fills result on the query dispatcher.
        runBlocking(AppDispatchers.getDispatcher(), TableQueryTask(tableName, this, result))
        return result.element
    }

    fun refreshTable(id: Int, status: Int, tableName: String) {
        if (outOfMemory) return
        MapStorage.launchTask(MapStorage, AppDispatchers.realmDispatcher(), TableUpdateTask(this, tableName, id, status))
    }

    fun insertTableRecord(tableName: String, id: Int, dic: Map<String, Any?>, fetchResultCallback: FetchResultCallback) {
        if (outOfMemory) {
            fetchResultCallback.invoke(KNError("C203", "Out of memory"))
            return
        }
        MapStorage.launchTask(MapStorage, AppDispatchers.realmDispatcher(), TableInsertTask(this, tableName, id, dic))
    }

    fun commitPendingWrites() {
        // Commits only a transaction that is already open, such as one begun by putDataItem; with
        // no Realm or no open transaction it does nothing.
        if (realm == null) return
        runBlocking(AppDispatchers.realmDispatcher()) {
            if (realm?.isInTransaction == true) {
                realm?.commitTransaction()
                pendingWriteCount = 0
            }
        }
    }

    private fun resetMapCaches() {
        MeshCacheStore.memoryCache.clear()
        MapSession.cachedMapUrl = null
        MapSession.cachedMapPath = null
        MapSession.cachedMapName = null
        MapSession.cachedMapFile = null
        MapDownloadCache.downloadUrl = null
        MapDownloadCache.downloadPath = null
        MapDownloadCache.downloadName = null
        MapDownloadCache.downloadTarget = null
        MapDownloadCache.downloadJob = null
        // Because this blocks, the sync has finished before callers rename or delete map files.
        runBlocking(AppDispatchers.realmDispatcher(), MapCacheSyncTask(this))
    }

    companion object {
        fun swapFiles(file1: File, file2: File) {
            // Swaps the files with three renames through a sibling path named after file1 plus
            // _temp. If file1 is absent, file2 becomes file1 and file2's path ends up empty.
            val temp = File("${file1}_temp")
            if (file1.exists()) file1.renameTo(temp)
            if (file2.exists()) file2.renameTo(file1)
            if (temp.exists()) temp.renameTo(file2)
        }

        fun deleteFiles(list: List<File>?) {
            if (list != null) {
                for (file in list) {
                    file.deleteRecursively()
                }
            }
        }

        fun resolveMapFile(name: String): File {
            // The name is appended directly to mapDirectory() with no separator added.
            return File(MapStorage.mapDirectory() + name)
        }

        // Map files of other versions are deleted when the process shuts down.
        fun scheduleOldFilesCleanup(i: Int) {
            val files = File(MapStorage.mapDir).listFiles()
            val filesToDelete = files?.filter {
                // The first digit run in a file name is its version: map_12.realm gives 12, and a
                // name with no digits is kept. Every other file whose version is not i is selected.
                val versionStr = Regex("\\d+").find(it.name)?.value
                val version = versionStr?.toIntOrNull() ?: -1
                version != -1 && version != i
            }

            // Each call adds another hook; the file list is taken now, so files created later are
            // not deleted.
            Runtime.getRuntime().addShutdownHook(Thread { deleteFiles(filesToDelete) })
        }

        fun mapFileName(i: Int): String {
            // -1 selects the session's current version, for example currentMapVersion 7 gives
            // map_7.realm.
            return String.format("map_%d.realm", if (i == -1) MapSession.currentMapVersion else i)
        }
    }

    fun putDataItem(tableName: String, id: Int, jsonObject: Map<String, Any?>) {
        // Any missing or wrongly typed field makes the call a no-op.
        val version = (jsonObject["version"] as? Int) ?: return
        val md5 = jsonObject["md5"] as? String ?: return
        val data = jsonObject["data"] as? ByteArray ?: return

        // A row is created only when the table has no row with this id; existing rows and unknown
        // table names yield null, and nothing is written.
        val item: RealmModel? = when (tableName) {
            "text_en" -> {
                val existing = realm?.where(TextEnRecord::class.java)?.equalTo("id", id)?.findFirst()
                if (existing == null) TextEnModel(id, version, md5, data) else null
            }
            "text_ko" -> {
                val existing = realm?.where(TextKoRecord::class.java)?.equalTo("id", id)?.findFirst()
                if (existing == null) TextKoModel(id, version, md5, data) else null
            }
            "traffic" -> {
                val existing = realm?.where(TrafficRecord::class.java)?.equalTo("id", id)?.findFirst()
                if (existing == null) TrafficModel(id, version, md5, data) else null
            }
            "poi_icon" -> {
                val existing = realm?.where(PoiIconRecord::class.java)?.equalTo("id", id)?.findFirst()
                if (existing == null) PoiIconRecord(id, version, md5, data) else null
            }
            "geometry" -> {
                val existing = realm?.where(GeometryRecord::class.java)?.equalTo("id", id)?.findFirst()
                if (existing == null) CachedFile(id, version, md5, data) else null
            }
            else -> null
        }

        if (item != null) {
            // A transaction is begun if none is open and then left open, so several inserts share
            // it until commitPendingWrites commits it.
            if (realm?.isInTransaction != true) realm?.beginTransaction()
            realm?.insertOrUpdate(item)
        }
    }

    fun setRecordStatus(tableName: String, id: Int, status: Int) {
        // Realm lets managed objects change only inside a write transaction, so this relies on one
        // already being open; a missing row or an unknown table changes nothing.
        when (tableName) {
            "text_en" -> realm?.where(TextEnRecord::class.java)?.equalTo("id", id)?.findFirst()?.status = status
            "text_ko" -> realm?.where(TextKoRecord::class.java)?.equalTo("id", id)?.findFirst()?.status = status
            "traffic" -> realm?.where(TrafficRecord::class.java)?.equalTo("id", id)?.findFirst()?.status = status
            "poi_icon" -> realm?.where(PoiIconRecord::class.java)?.equalTo("id", id)?.findFirst()?.status = status
            "geometry" -> realm?.where(GeometryRecord::class.java)?.equalTo("id", id)?.findFirst()?.status = status
        }
    }
}
