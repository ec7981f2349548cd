/*
 * Loads a recording for a simulation off the calling thread and hands the entries, grouped by
 * record type, to the caller's callback; a load that fails is logged and ends there.
 */
package com.brisavik.location.library.datalayer.repository.remote.impl

import com.brisavik.location.library.LocationSDK
import com.brisavik.location.library.api.KMSimStatus
import com.brisavik.location.library.datalayer.datasource.remote.impl.SimulationDataSource
import com.brisavik.location.library.datalayer.repository.Repository
import com.brisavik.location.library.datalayer.repository.remote.model.AlgoEntity
import com.brisavik.location.library.datalayer.repository.remote.model.GNSSEntity
import com.brisavik.location.library.datalayer.repository.remote.model.GPSEntity
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

/**
 * Reads recorded entries through SimulationDataSource and hands them over by callback;
 * simStatusSubject is the channel for simulation status.
 */
class SimulationRepository(private val dataSource: SimulationDataSource) : Repository() {
    private val simStatusSubject = PublishSubject.create<KMSimStatus>()

    /**
     * BUFFER keeps every status emitted while a subscriber lags behind. The PublishSubject replays
     * nothing to subscribers that join late.
     */
    fun getKMSimStatusFlowable(): Flowable<KMSimStatus> = simStatusSubject.toFlowable(BackpressureStrategy.BUFFER)

    private fun <T> load(block: () -> T, callback: (T) -> Unit) {
        // The block runs on the io scheduler and no observeOn follows, so the callback also runs
        // on an io thread. Any exception the block throws, including a read failure, goes to the
        // error branch, and then the callback is never called.
        Single.fromCallable(block).subscribeOn(Schedulers.io())
            .subscribe({ callback(it) }, { LocationSDK.sendLog("E02, simulation data ${it.message}") })
    }

    fun getSimulationDataTrip(day: String, reqId: String, source: String, types: List<String>, callback: (List<GPSEntity>, List<GPSEntity>) -> Unit) {
        load({ types.map { dataSource.read(day, reqId, source, it, Array<GPSEntity>::class.java) } }) {
            // Only the first two result lists are passed on. With fewer than two types the missing
            // list is empty; types past the second are read but dropped.
            callback(it.getOrElse(0) { emptyList() }, it.getOrElse(1) { emptyList() })
        }
    }

    fun getSimulationDataConnection(day: String, reqId: String, source: String, types: List<String>, callback: (List<GPSEntity>) -> Unit) {
        // Reads every type in order and concatenates the results into one list.
        load({ types.flatMap { dataSource.read(day, reqId, source, it, Array<GPSEntity>::class.java) } }, callback)
    }

    fun getSimulationData(day: String, reqId: String, source: String, types: List<String>, callback: (List<AlgoEntity>, List<GNSSEntity>) -> Unit) {
        // types[0] is read as AlgoEntity and types[1] as GNSSEntity. With fewer than two types the
        // indexing throws inside the block and ends in the logged error.
        load({
            dataSource.read(day, reqId, source, types[0], Array<AlgoEntity>::class.java) to
                    dataSource.read(day, reqId, source, types[1], Array<GNSSEntity>::class.java)
        }) { callback(it.first, it.second) }
    }
}
