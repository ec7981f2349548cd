/*
 * Receives the recorded fixes of a connection simulation: turns them into KMLocations (speed from
 * km/h to m/s), builds the manager's connection Flowable that replays them at their recorded gaps
 * through DelayedLocationEmitter, and tells the listener the data is ready.
 */
package com.brisavik.location.sdk.simulation

import com.brisavik.location.library.api.KMFilter
import com.brisavik.location.library.api.KMLocation
import com.brisavik.location.library.api.KMSimStatus
import com.brisavik.location.library.api.impl.KMLocationSimManager
import com.brisavik.location.library.datalayer.repository.remote.model.GPSEntity
import io.reactivex.rxkotlin.toFlowable
import kotlin.jvm.internal.Ref

class ConnectionSimCallback(private val manager: KMLocationSimManager) : (List<GPSEntity>) -> Unit {
    override fun invoke(entities: List<GPSEntity>) {
        val locations = entities.sortedBy { it.msTime }.map {
            KMLocation(it.provider.lowercase()).apply {
                filter = KMFilter.VEHICLE
                latitude = it.latitude
                longitude = it.longitude
                time = it.gpsTime
                speed = it.speed.toFloat() / 3.6f
                bearing = it.bearing.toFloat()
                accuracy = it.accuracy.toFloat()
                altitude = it.altitude
                measurementUpdateSystemTime = it.msTime
                latestMeasuredTime = it.gpsTime
            }
        }
        val lastTime = Ref.LongRef()
        val emitter = DelayedLocationEmitter(lastTime, manager)
        manager.connectionFlowable = locations.toFlowable()
            .concatMap { manager.run { emitter(it).untilResumed() } }
            .map {
                lastTime.element = it.measurementUpdateSystemTime
                it
            }
        manager.onGetKMSimStatus(KMSimStatus.READY_DATA)
    }
}
