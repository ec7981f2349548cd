/*
 * Screens incoming location fixes in three stages and grades each one 0, 1 or 2. checkValidity
 * records the fix in a recent-locations buffer and asks isValidSource whether its provider may
 * follow the last accepted fix. Only if that passes does it call isValidTwoLocation, which runs
 * isValidSingleLocation's per-fix limits and then compares the fix with the last accepted one for
 * time order, speed consistency and clock drift. State carries over between calls: the last
 * accepted fix and the last fix seen from each of the GPS and fused providers. Fixes must
 * therefore arrive in order. Every threshold is read from the shared SDK config at check time.
 */
package com.brisavik.location.library.datalayer.repository.location.utils.kalmanfilters

import android.location.LocationManager
import com.brisavik.location.library.LocationSDK
import com.brisavik.location.library.api.KMLocation
import com.brisavik.location.library.datalayer.repository.database.impl.SharedRepository
import com.brisavik.location.library.datalayer.repository.location.model.KMLocation2D
import com.brisavik.location.library.datalayer.repository.location.model.ValidityModel
import com.brisavik.location.library.datalayer.repository.location.utils.buffers.LocationsBuffer
import com.brisavik.location.library.datalayer.repository.location.utils.extension.KNKATEC
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Construction runs initialize, so a new instance has no accepted fix, and its first fix is judged
 * by the single-fix rules alone.
 */
class ValidChecker {
    /**
     * Baseline for both isValidSource and the two-fix comparison. It is replaced only when a fix
     * passes isValidTwoLocation. It is set to null when a fused-after-fused time step falls in the
     * abnormal reverse window, so the next fix is checked without a baseline.
     */
    private var lastValidLocation: KMLocation2D? = null
    /**
     * Copy of the last fused fix that reached isValidTwoLocation, kept whether or not it passed.
     * The fused clock-drift check compares against it, not against the accepted baseline.
     */
    private var lastFusedLocation: KMLocation? = null
    /**
     * Copy of the last GPS fix that reached isValidTwoLocation, pass or fail. It is used by the
     * GPS clock-drift check and the identical-position check.
     */
    private var lastGpsLocation: KMLocation? = null
    /**
     * Recent fixes fed by checkValidity; isValidSingleLocation scans it to judge a zero GPS speed.
     */
    private val recentLocations: LocationsBuffer = LocationsBuffer(4000)

    // Lower value means higher priority
    private val providerPriorities = hashMapOf(LocationManager.GPS_PROVIDER to 0,
        LocationManager.FUSED_PROVIDER to 1)

    /**
     * Result levels of checkValidity, ordered so that a higher value means more checks passed.
     */
    private val VALIDATION_NONE = 0
    private val VALIDATION_SOURCE = 1
    private val VALIDATION_DATA = 2

    /**
     * Set by isValidSingleLocation when a GPS fix reports zero or negative speed while at least
     * four buffered fixes were moving. It is a flag for callers only and never changes a validity
     * result.
     */
    var zeroSpeedChecker = false

    /**
     * With no baseline, the single-fix result alone decides, and a passing fix becomes the
     * baseline. Otherwise a provider-specific comparison with the baseline must also pass.
     */
    fun isValidTwoLocation(location: KMLocation): Boolean {
        var isValid = isValidSingleLocation(location)

        // Compare against the last accepted location only when the single-location check passed
        if (isValid) lastValidLocation?.apply {
            // A negative bearing accuracy takes the baseline's bearing, changing the caller's
            // location object; this happens before the provider is examined.
            if (location.bearingAccuracyDegrees < 0) {
                location.bearing = this.bearing
            }

            val validity = when (location.provider) {
                LocationManager.FUSED_PROVIDER -> {
                    var isValid = true
                    var reason = "none"

                    // The factor 1000 below turns distance per unit of this time step into
                    // distance per second, e.g. points 15 apart over a step of 500 give 30.
                    val deltaTGps = (location.measurementUpdateSystemTime - this.measurementUpdateSystemTime)
                    val currentGPS = KNKATEC.WGS84ToKATEC(location.longitude, location.latitude)
                    val currentX = currentGPS.x
                    val currentY = currentGPS.y
                    val lastLocX = this.x
                    val lastLocY = this.y

                    // Zero elapsed time gives a huge sentinel speed, so a speed check that runs on
                    // it reports moving too fast.
                    val speedByDist = if (deltaTGps != 0L) {
                        sqrt((currentX - lastLocX).pow(2) + (currentY - lastLocY).pow(2)) / deltaTGps * 1000.0
                    } else {
                        9999999.9
                    }

                    // Allowance for position noise: gpsMaxError spread over the elapsed time,
                    // scaled the same way; zero when no time elapsed.
                    val speedByMaxGpsError = if (deltaTGps != 0L) {
                        SharedRepository.sharedState.config.sdkConfig.validCheckConfig.gpsMaxError / deltaTGps * 1000.0
                    } else 0.0

                    // Fused after fused: a step below reverseTimeThMin is rejected, and one below
                    // reverseTimeThMax is rejected and also drops the baseline. The apply receiver
                    // still holds the old fix, so the rest of this block keeps using it.
                    if (this.provider == LocationManager.FUSED_PROVIDER) {
                        if (deltaTGps < SharedRepository.sharedState.config.sdkConfig.validCheckConfig.reverseTimeThMin) {
                            reason = "reverse data time $deltaTGps, lastLocTime=${this.time}"
                            isValid = false
                        } else if (deltaTGps < SharedRepository.sharedState.config.sdkConfig.validCheckConfig.reverseTimeThMax) {
                            reason = "reverse time $deltaTGps, abnormal. lastLocTime=${this.time}"
                            lastValidLocation = null
                            isValid = false
                        }

                        // Only short gaps are speed-checked. The reported speed must lie within
                        // velocityDiffTh plus the noise allowance of the distance-implied speed,
                        // e.g. reported 10, implied 30, threshold 5 plus allowance 3 gives a
                        // difference of 20 > 8, so the fix is rejected.
                        if (deltaTGps < SharedRepository.sharedState.config.sdkConfig.validCheckConfig.timeDiffForVelocityFromDist) {
                            if (abs(location.speed - speedByDist) >
                                (SharedRepository.sharedState.config.sdkConfig.validCheckConfig.velocityDiffTh + speedByMaxGpsError)) {
                                reason = "move too fast, delTGps=$deltaTGps, speed=${location.speed}, " +
                                        "speedByDist=$speedByDist, provider=${location.provider}, " +
                                        "lastLocProvider=${this.provider}"
                                isValid = false
                            }
                        }

                    } else if (this.provider == LocationManager.GPS_PROVIDER) {
                        // Fused after GPS checks only the lower reverse-time bound and keeps the
                        // baseline.
                        if (deltaTGps < SharedRepository.sharedState.config.sdkConfig.validCheckConfig.reverseTimeThMin) {
                            reason = "reverse data time $deltaTGps, lastLocTime=${this.time}"
                            isValid = false
                        }

                        if (deltaTGps < SharedRepository.sharedState.config.sdkConfig.validCheckConfig.timeDiffForVelocityFromDist) {
                            if (abs(location.speed - speedByDist) >
                                (SharedRepository.sharedState.config.sdkConfig.validCheckConfig.velocityDiffTh + speedByMaxGpsError)) {
                                reason = "move too fast, delTGps=$deltaTGps, speed=${location.speed}, " +
                                        "speedByDist=$speedByDist, provider=${location.provider}, " +
                                        "lastLocProvider=${this.provider}"
                                isValid = false
                            }
                        }
                    }

                    if (location.provider == LocationManager.FUSED_PROVIDER) {
                        // Clock drift against the last fused fix seen. The fix is invalid when the
                        // measured-time step exceeds the system-time step by more than 2000, or
                        // when the system-time step is under 100. E.g. measured +3500 against
                        // system +1000 differs by 2500, so it is rejected. No previous fused fix
                        // means no check.
                        val isGpsTimeInvalid = lastFusedLocation?.run {
                            (location.latestMeasuredTime - this.latestMeasuredTime) -
                                    (location.measurementUpdateSystemTime - this.measurementUpdateSystemTime) > 2000L ||
                                    (location.measurementUpdateSystemTime - this.measurementUpdateSystemTime) < 100L
                        } ?: false

                        // Later checks overwrite reason, so only the last failing reason reaches
                        // the log.
                        if (isGpsTimeInvalid) {
                            isValid = false
                            reason = "invalid time difference, " +
                                    "msTime=${location.time - lastFusedLocation!!.time}" +
                                    "invalid time difference, " +
                                    "gpsTime=${location.measurementUpdateSystemTime - lastFusedLocation!!.measurementUpdateSystemTime}"
                        }
                    }

                    ValidityModel(isValid, reason)
                }
                LocationManager.GPS_PROVIDER -> {
                    var isValid = true
                    var reason = "none"

                    val deltaTGps = (location.measurementUpdateSystemTime - this.measurementUpdateSystemTime)
                    val currentGPS = KNKATEC.WGS84ToKATEC(location.longitude, location.latitude)
                    val currentX = currentGPS.x
                    val currentY = currentGPS.y
                    val lastLocX = this.x
                    val lastLocY = this.y

                    val speedByDist = if (deltaTGps != 0L) {
                        sqrt((currentX - lastLocX).pow(2) + (currentY - lastLocY).pow(2)) / deltaTGps * 1000.0
                    } else {
                        9999999.9
                    }

                    val speedByMaxGpsError = if (deltaTGps != 0L) {
                        SharedRepository.sharedState.config.sdkConfig.validCheckConfig.gpsMaxError / deltaTGps * 1000.0
                    } else 0.0

                    // GPS after fused: a GPS fix with accuracy at or above accuracyThNormalSpeed
                    // is rejected within 1500 of a fused fix at or below it. Its reason stays
                    // "none".
                    if (this.provider == LocationManager.FUSED_PROVIDER) {
                        if (location.accuracy >= SharedRepository.sharedState.config.sdkConfig.validCheckConfig.accuracyThNormalSpeed &&
                            (this.accuracy <= SharedRepository.sharedState.config.sdkConfig.validCheckConfig.accuracyThNormalSpeed && deltaTGps <= 1500L)) {
                            isValid = false
                        }

                    } else if (this.provider == LocationManager.GPS_PROVIDER) {
                        // GPS after GPS uses the same speed-consistency rule as the fused branch.
                        if (deltaTGps < SharedRepository.sharedState.config.sdkConfig.validCheckConfig.timeDiffForVelocityFromDist) {
                            if (abs(location.speed - speedByDist) >
                                (SharedRepository.sharedState.config.sdkConfig.validCheckConfig.velocityDiffTh + speedByMaxGpsError)) {
                                reason = "move too fast, delTGps=$deltaTGps, speed=${location.speed}, " +
                                        "speedByDist=$speedByDist, provider=${location.provider}, " +
                                        "lastLocProvider=${this.provider}"
                                isValid = false
                            }
                        }

                        // A GPS fix at exactly the last GPS fix's coordinates, with a speed
                        // accuracy of exactly zero, is rejected.
                        if ((lastGpsLocation != null) && (location.speedAccuracyMetersPerSecond == 0f) &&
                            (lastGpsLocation?.latitude == location.latitude) && (lastGpsLocation?.longitude == location.longitude)) {
                            reason = "abnormal legacy gps. speedAccuracy=0.0f"
                            isValid = false
                        }
                    }

                    // Same clock-drift rule as the fused branch, measured against the last GPS fix
                    // seen; it runs whatever provider the baseline came from.
                    val isGpsTimeInvalid = lastGpsLocation?.run {
                        (location.latestMeasuredTime - this.latestMeasuredTime) -
                                (location.measurementUpdateSystemTime - this.measurementUpdateSystemTime) > 2000L ||
                                (location.measurementUpdateSystemTime - this.measurementUpdateSystemTime) < 100L
                    } ?: false

                    if (isGpsTimeInvalid) {
                        isValid = false
                        reason = "invalid time difference, " +
                                "msTime=${location.time - lastGpsLocation!!.time}" +
                                "invalid time difference, " +
                                "gpsTime=${location.measurementUpdateSystemTime - lastGpsLocation!!.measurementUpdateSystemTime}"
                    }
                    ValidityModel(isValid, reason)
                }
                else -> {
                    // Once a baseline exists, any other provider fails outright.
                    ValidityModel(false, "unknown provider")
                }
            }

            LocationSDK.sendLog("D03, isValidTwoLoc ${validity.reason}")

            isValid = validity.result
        }


        // Only passing fixes become the baseline; for GPS, latestMeasuredTime is copied onto the
        // 2D copy explicitly.
        if (isValid) {
            lastValidLocation = KMLocation2D(location)
            if (location.provider == LocationManager.GPS_PROVIDER) {
                lastValidLocation?.latestMeasuredTime = location.latestMeasuredTime
            }
            LocationSDK.sendLog("D03, isValidLocData validation/data true(pass)")
        }

        // Per-provider history updates even for failed fixes, so the next drift check measures
        // from this fix.
        if (location.provider == LocationManager.FUSED_PROVIDER) {
            lastFusedLocation = KMLocation(location)
        }
        if (location.provider == LocationManager.GPS_PROVIDER) {
            lastGpsLocation = KMLocation(location)
        }

        return isValid
    }

    /**
     * Rejects a fix whose provider ranks below the last accepted one (GPS 0, fused 1, any other
     * lowest) within legacyPriorityTime of it. E.g. a fused fix 500 after an accepted GPS fix,
     * with a window of 2000, fails. With no baseline, the elapsed time is Long.MAX_VALUE, so every
     * provider passes.
     */
    fun isValidSource(location: KMLocation): Boolean {
        var isValid = true
        var log = "validation/source"

        val (deltaTGps, deltaDist) = lastValidLocation?.let {
            val deltaTGps = (location.measurementUpdateSystemTime - it.measurementUpdateSystemTime)
            val currentGPS = KNKATEC.WGS84ToKATEC(location.longitude, location.latitude)
            val lastGPS = KNKATEC.WGS84ToKATEC(it.longitude, it.latitude)

            deltaTGps to sqrt((currentGPS.x - lastGPS.x).pow(2) + (currentGPS.y - lastGPS.y).pow(2))
        } ?: Long.MAX_VALUE to 0.0

        // A baseline from a provider outside the map ranks Int.MAX_VALUE; nothing ranks above it,
        // so no fix is rejected against it.
        val lastSourcePriority = lastValidLocation?.run { providerPriorities[this.provider] } ?: Int.MAX_VALUE
        val newSourcePriority = providerPriorities[location.provider] ?: Int.MAX_VALUE

        // Reject a lower-priority provider shortly after a higher-priority one was accepted
        if ((newSourcePriority > lastSourcePriority) &&
            (deltaTGps < SharedRepository.sharedState.config.sdkConfig.validCheckConfig.legacyPriorityTime)) {
            log = "validation/source false - lower priority than before - ${location.provider}"
            isValid = false
        }

        if (isValid) {
            log += " true - source check ok. - ${location.provider}"
        }

        LocationSDK.sendLog ("D02, $log")
        return isValid
    }
    /**
     * Judges one fix on its own; only GPS and fused fixes can fail, and fixes from other providers
     * always pass. zeroSpeedChecker is reset and refreshed on every call.
     */
    fun isValidSingleLocation(location: KMLocation): Boolean {
        var isValid = true
        zeroSpeedChecker = false

        // A zero GPS speed is suspicious when the recent buffer shows steady movement
        if ((location.provider == LocationManager.GPS_PROVIDER) && (location.speed <= 0f)) {
            var numOfValidSpeedInBuffers = 0
            for ((index, item) in recentLocations.buffer.withIndex()) {
                // The entry at lastIndex is left out of the count.
                if (index < recentLocations.lastIndex) {
                    // Counts buffered fixes that were accurate enough for low speed and moving at
                    // 2.78 or more.
                    if ((item.accuracy <= SharedRepository.sharedState.config.sdkConfig.validCheckConfig.accuracyThLowSpeed) && (item.speed >= 2.78)) {
                        numOfValidSpeedInBuffers++
                    }
                }
            }

            if (numOfValidSpeedInBuffers >= 4) {
                LocationSDK.sendLog ("D16, speed reset for abnormal zero!!")
                zeroSpeedChecker = true
            }
        }

        var log = "none"

        if (location.provider == LocationManager.GPS_PROVIDER) {
            // GPS gets 30 more accuracy headroom than the fused normal-speed limit, and only its
            // speed sign is checked; a speed of exactly zero passes.
            if ((location.accuracy > (SharedRepository.sharedState.config.sdkConfig.validCheckConfig.accuracyThNormalSpeed + 30))) {
                isValid = false
                log = "high accuracy, acc=${location.accuracy}"
            } else if (location.speed < 0) {
                isValid = false
                log = "minus speed=${location.speed} or minus bearing=${location.bearing}"
            }
        }

        if (location.provider == LocationManager.FUSED_PROVIDER) {
            // Fused rules apply in order and the first match wins: slow and imprecise, then
            // imprecise at any speed, then negative speed or bearing. E.g. a speed below
            // speedThLow with accuracy just above accuracyThLowSpeed fails the first rule, even
            // though it is within accuracyThNormalSpeed.
            if ((location.speed < SharedRepository.sharedState.config.sdkConfig.validCheckConfig.speedThLow) &&
                (location.accuracy > SharedRepository.sharedState.config.sdkConfig.validCheckConfig.accuracyThLowSpeed)) {
                isValid = false
                log = "low speed, high accuracy, speed=${location.speed}, acc=${location.accuracy}"
            } else if (location.accuracy > SharedRepository.sharedState.config.sdkConfig.validCheckConfig.accuracyThNormalSpeed) {
                isValid = false
                log = "high accuracy, acc=${location.accuracy}"
            } else if ((location.speed < 0) || (location.bearing < 0)) {
                isValid = false
                log = "minus speed=${location.speed} or minus bearing=${location.bearing}"
            }
        }

        LocationSDK.sendLog ("D03, isValidSingleLoc $log")
        return isValid
    }

    /**
     * The fix is buffered before any check so the zero-speed scan sees it. The two-fix check, and
     * with it every update of the stored fixes, runs only after the source check passes. A
     * source-rejected fix returns 0 and leaves that history untouched.
     */
    fun checkValidity(loc: KMLocation): Int {
        recentLocations.addToBuffer(loc)
        recentLocations.refreshDataBuffer(loc.measurementUpdateSystemTime)

        var validity = VALIDATION_NONE

        if (isValidSource(loc)) {
            validity = VALIDATION_SOURCE
            if (isValidTwoLocation(loc)) {
                validity = VALIDATION_DATA
            }
        }

        return validity
    }

    /**
     * Accessors for the private level constants, for callers comparing results of checkValidity.
     */
    fun getVALIDATION_NONE(): Int {
        return VALIDATION_NONE
    }

    fun getVALIDATION_SOURCE(): Int {
        return VALIDATION_SOURCE
    }
    fun getVALIDATION_DATA(): Int {
        return VALIDATION_DATA
    }

    init {
        initialize()
    }

    /**
     * Clears the three stored fixes so the next fix has no baseline; the recent-locations buffer
     * and zeroSpeedChecker are left as they are.
     */
    fun initialize() {
        lastValidLocation = null
        lastFusedLocation = null
        lastGpsLocation = null
    }
}
