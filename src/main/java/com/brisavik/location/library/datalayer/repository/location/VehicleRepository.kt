/*
 * The vehicle filter chain: each measurement passes the pre-filter, the indoor/outdoor checker
 * (gps and indoor fixes), the validity checker and, when valid, the Kalman filter; the output is
 * the filter's estimate at the measurement's time (provider "KF"), or the last indoor location
 * while indoors. fin responses update the filter directly.
 */
package com.brisavik.location.library.datalayer.repository.location

import com.brisavik.location.library.api.KMLocation
import com.brisavik.location.library.datalayer.repository.location.model.KMLocation2D
import com.brisavik.location.library.datalayer.repository.location.utils.checkers.InOutCheckerV2
import com.brisavik.location.library.datalayer.repository.location.utils.kalmanfilters.KalmanWrapper
import com.brisavik.location.library.datalayer.repository.location.utils.kalmanfilters.ValidChecker
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.PublishSubject

class VehicleRepository : LocationRepository() {
    private val validChecker = ValidChecker()
    private val kalmanWrapper = KalmanWrapper()
    private val inOutChecker = InOutCheckerV2()
    private val outputSubject = PublishSubject.create<KMLocation>()

    override fun getKMLocationFlowable(): Flowable<KMLocation> = outputSubject.toFlowable(BackpressureStrategy.BUFFER)

    /**
     * Replays a simulation through the same filter. Items that are not KMLocation, and
     * measurements the filter drops, become empty, and concatMap keeps the outputs in input order.
     */
    override fun getKMLocationSimFlowable(simFlowable: Flowable<Any>): Flowable<KMLocation>? =
        simFlowable.filter { it is KMLocation }.concatMap { measurement ->
            filter(measurement as KMLocation)?.let { Flowable.just(it) } ?: Flowable.empty()
        }

    override fun initialize() {
        super.initialize()
        kalmanWrapper.initialize()
        validChecker.initialize()
    }

    /**
     * Live path: a result is pushed to outputSubject only when filter returns one.
     */
    override fun setMeasurement(measurement: Any) {
        if (measurement is KMLocation) filter(measurement)?.let { outputSubject.onNext(it) }
    }

    /**
     * A fin response goes straight into the Kalman filter. It skips the pre-filter, the
     * indoor/outdoor check and the validity check, and it emits nothing.
     */
    fun finResponseUpdate(loc: KMLocation) {
        kalmanWrapper.measurementUpdate(KMLocation2D(loc), loc.measurementUpdateSystemTime)
    }

    private fun filter(loc: KMLocation): KMLocation? {
        if (!preFilter(loc)) return null
        val systemTime = loc.measurementUpdateSystemTime
        if (loc.provider == LOC_PRIORITY.INDOOR_LOC.provider || loc.provider == "gps") inOutChecker.checkInOut(loc)
        if (loc.provider == LOC_PRIORITY.INDOOR_LOC.provider) {
            // While the checker holds an indoor location for this time, an indoor fix returns that
            // location as it is. Such fixes skip the validity check and the Kalman filter.
            inOutChecker.getLastLocIndoor(systemTime)?.let { return it }
        }
        val valid = validChecker.checkValidity(loc) == validChecker.getVALIDATION_DATA()
        // Every fix that passes the pre-filter is cached with its validity, and this happens
        // before the filter update.
        cacheLocation(loc, valid, systemTime)
        if (valid) kalmanWrapper.measurementUpdate(KMLocation2D(loc), systemTime)
        // Invalid fixes still yield an estimate at systemTime, only without a measurement update;
        // a null estimate means no output. The estimate is relabelled with the KF provider and
        // stamped with the measurement's system time.
        return kalmanWrapper.getEstimation(systemTime)?.apply {
            provider = LOC_PRIORITY.KF_LOC.provider
            measurementUpdateSystemTime = systemTime
        }
    }
}
