/*
 * Smooths 2D location fixes with a four-state Kalman filter (x, y, vx, vy) and projects short-term
 * locations between fixes. measurementUpdate stores each fix and re-seeds the filter on first use
 * or on some provider switches. Otherwise it predicts forward by the elapsed time, then corrects
 * with either a full position-and-velocity measurement or a position-only one, choosing noise by
 * provider, flags and speed. getEstimation projects the stored fix to a requested time and rejects
 * projections whose speed strays from the last measured speed. The transition and noise matrices
 * are shared mutable fields rewritten before each use, and nothing here synchronizes access to
 * them.
 */
package com.brisavik.location.library.datalayer.repository.location.utils.kalmanfilters

import com.brisavik.location.library.LocationSDK
import com.brisavik.location.library.api.KMFilter
import com.brisavik.location.library.datalayer.repository.database.impl.SharedRepository
import com.brisavik.location.library.datalayer.repository.location.model.KMLocation2D
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.sqrt

class KalmanWrapper {
    /**
     * Last fix as stored by measurementUpdate, with its time replaced by the system time it
     * arrived; getEstimation returns null while this is null.
     */
    private var currentLocation: KMLocation2D? = null
    /**
     * The fix before currentLocation; while it is null, the next measurement re-seeds the filter
     * instead of updating it.
     */
    private var previousLocation: KMLocation2D? = null
    private val kalmanFilter = KalmanFilter2D(DIM_STATE, DIM_MEASUREMENT, DIM_U)
    /**
     * Accuracy of the last fix used in a filter update, copied into every estimate; it stays -1
     * until the first such update.
     */
    private var accuracy: Double = -1.0
    /**
     * System time of the last accepted fix; starting at 0 makes the first gap equal the fix's own
     * measured time.
     */
    private var lastUpdateTime: Long = 0

    /**
     * Covariance given with every re-seed: a large, equal variance on all four states.
     */
    private val initialCovariance = SimpleMatrix(
        arrayOf(
            doubleArrayOf(1000.0, 0.0, 0.0, 0.0),
            doubleArrayOf(0.0, 1000.0, 0.0, 0.0),
            doubleArrayOf(0.0, 0.0, 1000.0, 0.0),
            doubleArrayOf(0.0, 0.0, 0.0, 1000.0)
        )
    )

    /**
     * Its diagonal is rewritten on every predict from the elapsed time, so these ones are only
     * starting values.
     */
    private val processNoise = SimpleMatrix(
        arrayOf(
            doubleArrayOf(1.0, 0.0, 0.0, 0.0),
            doubleArrayOf(0.0, 1.0, 0.0, 0.0),
            doubleArrayOf(0.0, 0.0, 1.0, 0.0),
            doubleArrayOf(0.0, 0.0, 0.0, 1.0)
        )
    )
    /**
     * Constant-velocity model: entries (0,2) and (1,3) hold the time step in seconds. Both predict
     * and getEstimation overwrite them, so each caller sets them before use.
     */
    private val transitionMatrix = SimpleMatrix(
        arrayOf(
            doubleArrayOf(1.0, 0.0, 0.0, 0.0),
            doubleArrayOf(0.0, 1.0, 0.0, 0.0),
            doubleArrayOf(0.0, 0.0, 1.0, 0.0),
            doubleArrayOf(0.0, 0.0, 0.0, 1.0)
        )
    )
    /**
     * Reused 2x1 buffer for position-only measurements.
     */
    private val measurementVector = SimpleMatrix(doubleArrayOf(0.0, 0.0))
    /**
     * Reused 4x1 buffer for full x, y, vx, vy measurements.
     */
    private val measurementState = SimpleMatrix(doubleArrayOf(0.0, 0.0, 0.0, 0.0))
    /**
     * Picks x and y out of the four-state vector for position-only updates.
     */
    private val measurementMatrix = SimpleMatrix(
        arrayOf(
            doubleArrayOf(1.0, 0.0, 0.0, 0.0),
            doubleArrayOf(0.0, 1.0, 0.0, 0.0)
        )
    )

    private val identityMatrix = SimpleMatrix(
        arrayOf(
            doubleArrayOf(1.0, 0.0, 0.0, 0.0),
            doubleArrayOf(0.0, 1.0, 0.0, 0.0),
            doubleArrayOf(0.0, 0.0, 1.0, 0.0),
            doubleArrayOf(0.0, 0.0, 0.0, 1.0)
        )
    )

    private val measurementNoise = SimpleMatrix(
        arrayOf(
            doubleArrayOf(100.0, 0.0),
            doubleArrayOf(0.0, 100.0)
        )
    )

    /**
     * Used when bearing accuracy is poor at low speed; the variance on y is ten times that on x.
     */
    private val poorBearingNoise = SimpleMatrix(
        arrayOf(
            doubleArrayOf(1000.0, 0.0),
            doubleArrayOf(0.0, 10000.0)
        )
    )

    /**
     * Starting values only; every velocity update rewrites all four diagonal entries according to
     * provider and speed.
     */
    private val speedMeasurementNoise = SimpleMatrix(
        arrayOf(
            doubleArrayOf(10.0, 0.0, 0.0, 0.0),
            doubleArrayOf(0.0, 10.0, 0.0, 0.0),
            doubleArrayOf(0.0, 0.0, 0.01, 0.0),
            doubleArrayOf(0.0, 0.0, 0.0, 0.01)
        )
    )

    companion object {
        private const val DIM_STATE = 4
        private const val DIM_MEASUREMENT = 2
        private const val DIM_U = 4
    }

    /**
     * Replaces the filter state with the fix's position and velocity and resets the covariance,
     * discarding earlier history.
     */
    private fun setStateFromLocation(loc: KMLocation2D) {
        kalmanFilter.setState(
            SimpleMatrix(doubleArrayOf(loc.x, loc.y, loc.vx, loc.vy)),
            initialCovariance
        )
    }

    /**
     * Clears the stored fixes so the next measurementUpdate re-seeds; the filter state and
     * accuracy are left as they are.
     */
    fun initialize() {
        this.currentLocation = null
        this.previousLocation = null
        this.lastUpdateTime = 0
    }

    fun initialize(timeDelta: Long) {
        initialize()
    }

    /**
     * Projects the stored fix to currTimeInMilli from the filter's estimate. Returns null when
     * there is no fix, when the time is before the fix or more than maxEstimateTime after it, or
     * when the projected speed differs from the fix's speed by 3 or more.
     */
    fun getEstimation(currTimeInMilli: Long): KMLocation2D? {
        val currentLocation = currentLocation ?: return null
        val deltaTime = currTimeInMilli - currentLocation.time
        if (deltaTime in 0..SharedRepository.config.sdkConfig.kalmanConfig.maxEstimateTime) {
            KMLocation2D(currentLocation).apply {
                // Milliseconds to seconds; for example, 500 ms gives a step of 0.5.
                transitionMatrix.set(0, 2, deltaTime * 0.001)
                transitionMatrix.set(1, 3, deltaTime * 0.001)
                val estimate = kalmanFilter.estimate(transitionMatrix)
                time = currTimeInMilli
                updatePositionFrom2D(estimate.get(0, 0), estimate.get(1, 0))
                // Speed is the magnitude of the velocity: vx 3 and vy 4 give 5.
                speed =
                    sqrt(estimate.get(2, 0) * estimate.get(2, 0) + estimate.get(3, 0) * estimate.get(
                        3,
                        0
                    )).toFloat()
                accuracy = this@KalmanWrapper.accuracy.toFloat()
                // atan2(vx, vy) measures the angle from the y axis toward the x axis. Adding 360
                // and taking the remainder maps it into 0 until 360, so vx -1, vy 0 gives -90 and
                // then 270.
                bearing =
                    ((Math.toDegrees(atan2(estimate.get(2, 0), estimate.get(3, 0))) + 360) % 360).toFloat()
                filter = KMFilter.VEHICLE
                valid = true
            }.apply {
                val speed1 = this.speed
                val speed2 = currentLocation.speed
                // On a jump of 3 or more the filter is re-seeded from the stored fix, and this
                // return exits getEstimation itself with null, not just this block.
                if (abs(speed1 - speed2) >= 3) {
                    this@KalmanWrapper.setStateFromLocation(currentLocation)
                    return null
                }
            }.also {
                return it
            }
        }
        return null
    }

    /**
     * Resets only the covariance and keeps the state estimate.
     */
    fun initCovariance() {
        kalmanFilter.initCovariance(initialCovariance)
    }

    /**
     * Feeds one fix into the filter and returns false only when time runs backwards against the
     * previous fix. By then the stored fixes have already shifted, and lastUpdateTime is left
     * unchanged.
     */
    fun measurementUpdate(locMeas: KMLocation2D, currentSystemTime: Long): Boolean {
        previousLocation = currentLocation
        // The stored copy carries the arrival system time as time and keeps the fix's own time in
        // latestMeasuredTime.
        currentLocation = KMLocation2D(locMeas).apply {
            time = currentSystemTime
            latestMeasuredTime = locMeas.time
            provider = locMeas.provider
        }
        // Working copy held apart from currentLocation, which initialize below may clear.
        val currLocMeas = KMLocation2D(currentLocation!!)

        // When the gap exceeds maxTimeGap, both stored fixes are cleared and this fix is stored
        // again, so the check below re-seeds from this fix.
        val timeGap = currLocMeas.latestMeasuredTime - lastUpdateTime
        if (timeGap > SharedRepository.config.sdkConfig.kalmanConfig.maxTimeGap) {
            initialize(currentSystemTime - currLocMeas.latestMeasuredTime)
            currentLocation = KMLocation2D(currLocMeas)
        }

        if (previousLocation == null) {
            setStateFromLocation(currLocMeas)
            LocationSDK.sendLog("D11, KF meas update, init")
        } else if ((currentLocation!!.provider == "gps" || currentLocation!!.provider == "fused") && previousLocation!!.provider == "fin") {
            setStateFromLocation(currLocMeas)
            LocationSDK.sendLog("D17,need KF update")
        } else {
            // Both times are system arrival times, so this is the gap between calls, in seconds.
            val deltaTimeInSec = (currLocMeas.time - previousLocation!!.time) * 0.001
            if(deltaTimeInSec < 0) {
                LocationSDK.sendLog("D11, KF meas pass - reverse time, currTime=${currLocMeas.time}, lastTime=${previousLocation!!.time}")
                return false
            }
            // Position process noise is 0.5 * 10 * t squared, with t capped at 10 s: 2 s gives 20
            // and 30 s gives 500. Velocity noise stays at 10.
            kalmanFilter.predict(
                transitionMatrix.apply {
                    set(0, 2, deltaTimeInSec)
                    set(1, 3, deltaTimeInSec)
                },
                processNoise.apply {
                    val timeVal = min(deltaTimeInSec, 10.0)
                    set(0, 0, 0.5 * 10.0 * timeVal * timeVal)
                    set(1, 1, 0.5 * 10.0 * timeVal * timeVal)
                    set(2, 2, 10.0)
                    set(3, 3, 10.0)
                }
            )

            // Leaving indoor for gps widens the covariance after the predict, so the gps fix can
            // pull the state.
            if (previousLocation!!.provider == "indoor" && currLocMeas.provider == "gps") {
                initCovariance()
            }

            // currentLocation.time equals currentSystemTime, so this estimate uses a zero time
            // step. If its speed jumps by 3 or more, the filter is re-seeded here and null is
            // returned, which lets the velocity update through.
            val locEstimated = getEstimation(currentSystemTime)
            val passVelocityMeasurementUpdate = passVelocityMeasurementUpdate(
                locEstimated,
                currLocMeas
            )
            // Velocity is used only when it passes the plausibility check and the fix names a
            // provider. The full state is then measured directly, hence the identity measurement
            // matrix.
            if (passVelocityMeasurementUpdate && currLocMeas.provider != null) {
                measurementState.set(0, 0, currLocMeas.x)
                measurementState.set(1, 0, currLocMeas.y)
                measurementState.set(2, 0, currLocMeas.vx)
                measurementState.set(3, 0, currLocMeas.vy)

                val speedMetersPerSec = currLocMeas.speed.toDouble()

                val isFinProvider = (currLocMeas.provider == "fin")

                // fin fixes get tight noise on all four states. Other fixes trust velocity more
                // above adaptiveVelocityMeasurementTh (0.5) than at or below it (20). Externally
                // flagged fixes get 0.01 on all four.
                if (isFinProvider) {
                    speedMeasurementNoise.set(0, 0, 1.0)
                    speedMeasurementNoise.set(1, 1, 1.0)
                    speedMeasurementNoise.set(2, 2, 0.5)
                    speedMeasurementNoise.set(3, 3, 0.5)
                } else {
                    val isExternal = currLocMeas.externalFlag
                    if (!isExternal) {
                        speedMeasurementNoise.set(0, 0, 5.0)
                        speedMeasurementNoise.set(1, 1, 5.0)
                        if (speedMetersPerSec > SharedRepository.config.sdkConfig.kalmanConfig.adaptiveVelocityMeasurementTh) {
                            speedMeasurementNoise.set(2, 2, 0.5)
                            speedMeasurementNoise.set(3, 3, 0.5)
                        } else {
                            speedMeasurementNoise.set(2, 2, 20.0)
                            speedMeasurementNoise.set(3, 3, 20.0)
                        }
                    } else { // externally flagged location
                        speedMeasurementNoise.set(0, 0, 0.01)
                        speedMeasurementNoise.set(1, 1, 0.01)
                        speedMeasurementNoise.set(2, 2, 0.01)
                        speedMeasurementNoise.set(3, 3, 0.01)
                    }
                }
                kalmanFilter.update(measurementState, speedMeasurementNoise, identityMatrix)
                LocationSDK.sendLog("D11, KF meas update , update w/ speed")
            } else if (currLocMeas.bearingAccuracyDegrees > 50 && currLocMeas.speed < 1.388889f) { // bearing is poor in low speed
                measurementVector.set(0, 0, currLocMeas.x)
                measurementVector.set(1, 0, currLocMeas.y)
                kalmanFilter.update(measurementVector, poorBearingNoise, measurementMatrix)
                LocationSDK.sendLog("D11, KF meas update , poor bearingAccuracy")
            } else {
                measurementVector.set(0, 0, currLocMeas.x)
                measurementVector.set(1, 0, currLocMeas.y)
                kalmanFilter.update(measurementVector, measurementNoise, measurementMatrix)
                LocationSDK.sendLog("D11, KF meas update , update w/o speed")
            }
            // Recorded only after a filter update, not on re-seeds.
            accuracy = currLocMeas.accuracy.toDouble()
        }
        // Set on every accepted fix, including re-seeds.
        lastUpdateTime = currLocMeas.time
        return true
    }

    /**
     * Decides whether a fix's velocity may be used. fin fixes pass, as do fixes with no estimate
     * or no previous fix. A negative speed never passes, and speeds at or above the threshold
     * pass. Slower fixes must match both the speed implied by displacement and the filter's
     * estimated speed within validRangeVelocityDiff.
     */
    private fun passVelocityMeasurementUpdate(
        locEstimated: KMLocation2D?,
        currLocMeas: KMLocation2D
    ): Boolean {
        return if (currLocMeas.provider == "fin" || locEstimated == null || previousLocation == null) {
            true
        } else if (currLocMeas.speed < 0.0f) {
            false
        } else {
            // speeds of 10 km/h and above are accepted without checking
            if (!(currLocMeas.speed < 2.7777777777777777)) {
                true
            } else {
                // Distance between fixes divided by the millisecond gap, times 1000, gives units
                // per second: 5 units over 2000 ms gives 2.5.
                val calculatedSpeedKmH =
                    sqrt(
                        (previousLocation!!.x - currLocMeas.x) * (previousLocation!!.x - currLocMeas.x) + (previousLocation!!.y - currLocMeas.y) * (previousLocation!!.y - currLocMeas.y)
                    ) / (currLocMeas.time - previousLocation!!.time) * 1000

                val validSpeed =
                    abs(calculatedSpeedKmH - currLocMeas.speed) < SharedRepository.config.sdkConfig.kalmanConfig.validRangeVelocityDiff

                // Compared with the estimate taken just before this call, which used a zero time
                // step.
                val speedError = abs(locEstimated.speed - currLocMeas.speed)
                validSpeed && speedError < SharedRepository.config.sdkConfig.kalmanConfig.validRangeVelocityDiff
            }
        }
    }
}
