/*
 * The Realm side of the map store: the map directory, the one open map Realm, a scope for the
 * tasks that write to it, the style files it holds, and the state a cache sync drains (the ids of
 * stale rows per table, the parking entries to write and the running write count).
 */
package com.brisavik.knsdk.display

import com.brisavik.knsdk.KNGetMapDir
import com.brisavik.knsdk.coroutine.AppDispatchers
import com.brisavik.knsdk.meshrecord.ParkingRecord
import io.realm.Realm
import io.realm.RealmConfiguration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File
import kotlin.coroutines.CoroutineContext

object MapStorage : CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + AppDispatchers.getDispatcher()

    /** The open map Realm, or null while none is open. */
    @JvmField
    @Volatile
    var realm: Realm? = null

    fun getRealm(): Realm? = realm

    val mapDir: String
        get() = KNGetMapDir()

    /** The map directory with a trailing separator, so a file name can be appended directly. */
    fun mapDirectory(): String = mapDir + File.separator

    fun openRealm(name: String): Realm =
        Realm.getInstance(RealmConfiguration.Builder().directory(File(mapDir)).name(name).build())

    /** Runs task in scope on context, handing it the coroutine's own scope. */
    fun launchTask(scope: CoroutineScope, context: CoroutineContext, task: suspend (CoroutineScope) -> Unit): Job =
        scope.launch(context) { task(this) }

    /** A style file of the map data: its record id and its path under the map directory. */
    class StyleFile(val id: Int, val path: String)

    class SyncState(var writeLimit: Int = 1000) {
        val cachedFileIds = ArrayList<Int>()
        val textKoIds = ArrayList<Int>()
        val textEnIds = ArrayList<Int>()
        val trafficIds = ArrayList<Int>()
        val otherIds = ArrayList<Int>()
        val parkingRequests = ArrayList<ParkingRecord>()
        val parkingRemovals = ArrayList<ParkingRecord>()
        val parkingResults = ArrayList<ParkingRecord>()
        var writeCount = 0

        companion object {
            /** Mesh data that holds no bytes. */
            @JvmStatic
            fun isInvalidMesh(data: ByteArray?): Boolean = data == null || data.isEmpty()

            /** Takes the parking requests, removals and results out of target. */
            @JvmStatic
            fun allReferencedIds(target: SyncState): Triple<ArrayList<ParkingRecord>, ArrayList<ParkingRecord>, ArrayList<ParkingRecord>> =
                synchronized(target) {
                    val taken = Triple(ArrayList(target.parkingRequests), ArrayList(target.parkingRemovals),
                        ArrayList(target.parkingResults))
                    target.parkingRequests.clear()
                    target.parkingRemovals.clear()
                    target.parkingResults.clear()
                    taken
                }

            /** Takes the ids out of one of target's lists: null when it holds none. */
            @JvmStatic
            fun collectWeekEventIds(target: SyncState, ids: ArrayList<Int>): Array<Int>? = synchronized(target) {
                if (ids.isEmpty()) {
                    null
                } else {
                    val taken = ids.toTypedArray()
                    ids.clear()
                    taken
                }
            }
        }
    }
}
