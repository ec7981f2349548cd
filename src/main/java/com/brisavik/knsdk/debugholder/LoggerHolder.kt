/*
 * Debug logging of the sign view: the camera's speed limit against the distance shown.
 */
package com.brisavik.knsdk.debugholder

import com.brisavik.knsdk.KNLog

object LoggerHolder {
    val logger = SignLogger()

    class SignLogger {
        fun log(speedLimit: Int, dist: Int, unit: String) = KNLog("[Sign] limit $speedLimit, $dist$unit")
    }
}
