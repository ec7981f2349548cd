/*
 * The start's map step, run on a coroutine: it makes the SDK's map and zip dirs, where the offline
 * download puts and unzips the map, opens a MapDataManager's map database there, and hands the
 * callback null, or C106 when the dirs can't be made.
 */
package com.brisavik.knsdk.mapinit

import android.app.Application
import com.brisavik.knsdk.KNGetMapDir
import com.brisavik.knsdk.KNGetZipDir
import com.brisavik.knsdk.common.objects.KNError
import com.brisavik.knsdk.common.objects.errorWithCode
import com.brisavik.knsdk.display.MapDataManager
import com.brisavik.knsdk.map.KNMapManager
import kotlinx.coroutines.CoroutineScope
import java.io.File

class MapLoadJob(
    private val manager: KNMapManager,
    private val application: Application,
    private val callback: (KNError?) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val missing = listOf(KNGetMapDir(), KNGetZipDir()).map(::File).filterNot { it.isDirectory || it.mkdirs() }
        // the SQLite store opens its map database there and asks the map server for the map's grids
        if (missing.isEmpty()) (manager.mapController as? MapDataManager)?.initMapDatabase(application, null)
        callback(if (missing.isEmpty()) null else errorWithCode("C106", "SDK Map initialize Failed: can't make $missing"))
    }
}
