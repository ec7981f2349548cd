/*
 * Reads the recorded entries a simulation replays. Each record type of a recording is one JSON
 * array (field names lower_case_with_underscores) at
 * files/simulation/<source>/<day>/<reqId>_<type>.json under the app's files folder; a missing
 * file reads as no entries.
 */
package com.brisavik.location.library.datalayer.datasource.remote.impl

import com.brisavik.location.library.LocationSDK
import com.brisavik.location.library.datalayer.datasource.remote.utils.GsonFactory
import java.io.File

class SimulationDataSource {

    fun <T> read(day: String, reqId: String, source: String, type: String, entityClass: Class<Array<T>>): List<T> {
        val file = File(LocationSDK.context.filesDir, "simulation/$source/$day/${reqId}_$type.json")
        if (!file.exists()) return emptyList()
        return GsonFactory.get().fromJson(file.readText(), entityClass)?.toList() ?: emptyList()
    }
}
