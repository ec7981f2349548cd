/*
 * Defines an abstract location source that subclasses expose as a Flowable of KMLocation, plus a
 * cache of the last location per provider that all instances share through the companion object.
 * The optional hooks for simulation, measurements, background mode and time lookup default to
 * doing nothing or returning null. preFilter screens raw gps and fused fixes, and postFilter
 * accepts every output.
 */
package com.brisavik.location.library.datalayer.repository.location

import com.brisavik.location.library.LocationSDK
import com.brisavik.location.library.api.KMLocation
import com.brisavik.location.library.datalayer.repository.Repository
import com.brisavik.location.library.datalayer.repository.database.impl.SharedRepository
import com.brisavik.location.library.datalayer.repository.location.model.KMLocation2D

import io.reactivex.Flowable

abstract class LocationRepository : Repository() {

    companion object {

        /**
         * Keyed by provider string, so each provider has only one entry and a later call replaces
         * it.
         */
        val lastLocMap = HashMap<String, KMLocation>()

        // Stores a copy of the location per provider, with the given validity and time
        @JvmStatic
        fun cacheLocation(loc: KMLocation, valid: Boolean, systemTime: Long) {
            // A location whose provider is null is not cached.
            val provider = loc.provider
            provider?.let {
                // The stored entry is a copy, so setting valid and the times below leaves the
                // caller's object unchanged.
                lastLocMap[provider] = KMLocation(loc)
                lastLocMap[provider]?.valid = valid
                lastLocMap[provider]?.time = systemTime

                lastLocMap[provider]?.measurementUpdateSystemTime = systemTime
            }
        }

    }

    enum class LOC_PRIORITY(var order: Int, var provider: String) {
        INDOOR_LOC(0, "indoor"),
        FIN_ON_LOC(1, "finOn"),
        KF_LOC(2, "KF"),
        FIN_OFF_LOC(3, "finOff"),
        LAST_LOC(4, "lastLoc"),
    }

    abstract fun getKMLocationFlowable(): Flowable<KMLocation>

    open fun getKMLocationSimFlowable(simFlowable : Flowable<Any>): Flowable<KMLocation>? {
        return null
    }

    open fun initialize(){
        // The map is shared, so this clears the cache for every repository.
        lastLocMap.clear()
    }

    open fun setBackgroundFlag(flag: Boolean) { }
    open fun setMeasurement(measurement: Any) { }

    open fun getKMLocByTime(currentSystemTime: Long, provider: String = "" ): KMLocation? {
        return null
    }

    open fun preFilter(measurement: Any): Boolean {
        var isValid = true
        // Measurements that are not KMLocation, and providers other than gps and fused, always
        // pass.
        if (measurement is KMLocation) {
            if (measurement.provider == "gps" || measurement.provider == "fused" ) {
                if (measurement.time <= 0 || measurement.accuracy < 0) {
                    LocationSDK.sendLog("D01, false - minus values time=${measurement.time}, acc=${measurement.accuracy}")
                    isValid = false
                }
                val katec = KMLocation2D(measurement)
                val config = SharedRepository
                // The bounds are exclusive, so a point exactly on a min or max fails. Both checks
                // always run, so one fix can log both reasons.
                if (!(config.config.sdkConfig.prefilterConfig.serviceKatecXMin < katec.x &&
                            katec.x < config.config.sdkConfig.prefilterConfig.serviceKatecXMax &&
                            config.config.sdkConfig.prefilterConfig.serviceKatecYMin < katec.y &&
                            katec.y < config.config.sdkConfig.prefilterConfig.serviceKatecYMax)) {
                    LocationSDK.sendLog("D01, false - out of region ${measurement.provider} ${measurement.latitude} ${measurement.longitude} x=${katec.x}, y=${katec.y}")
                    isValid = false
                }
            }
        }
        return isValid
    }

    open fun postFilter(outLoc: KMLocation): Boolean {
        val isValid = true
        return isValid
    }
}
