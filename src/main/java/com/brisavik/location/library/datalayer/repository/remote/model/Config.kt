/*
 * The library's configuration as the gateway hands it out. Until a config is received the
 * defaults below apply: the service region (KATEC bounds of Korea), the Kalman filter's time
 * limits and the fix validity thresholds (times in ms, speeds in m/s, distances in m).
 */
package com.brisavik.location.library.datalayer.repository.remote.model

class Config {
    var version: Long = 0
    var functionEnable = FunctionEnable()
    var sdkConfig = SdkConfig()

    class FunctionEnable {
        var trans: Boolean = true
        var logUploadPolicy = LogUploadPolicy()
    }

    class LogUploadPolicy {
        var enable: Boolean = false
        var files: List<String>? = null
    }

    class SdkConfig {
        var prefilterConfig = PrefilterConfig()
        var kalmanConfig = KalmanConfig()
        var validCheckConfig = ValidCheckConfig()
    }

    class PrefilterConfig {
        var serviceKatecXMin: Double = 50000.0
        var serviceKatecXMax: Double = 800000.0
        var serviceKatecYMin: Double = 0.0
        var serviceKatecYMax: Double = 900000.0
    }

    class KalmanConfig {
        var maxEstimateTime: Long = 3000
        var maxTimeGap: Long = 5000
        var adaptiveVelocityMeasurementTh: Double = 0.5
        var validRangeVelocityDiff: Double = 5.0
    }

    class ValidCheckConfig {
        var reverseTimeThMin: Long = -5000
        var reverseTimeThMax: Long = 0
        var timeDiffForVelocityFromDist: Long = 3000
        var velocityDiffTh: Double = 15.0
        var gpsMaxError: Double = 30.0
        var accuracyThNormalSpeed: Float = 50f
        var accuracyThLowSpeed: Float = 30f
        var legacyPriorityTime: Long = 2000
        var speedThLow: Float = 1f
    }
}
