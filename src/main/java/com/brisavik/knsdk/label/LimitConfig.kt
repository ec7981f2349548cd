/*
 * Limit that the line builders in gl/PolylineBuilder check before building geometry: at or below
 * 400 they build none.
 */
package com.brisavik.knsdk.label

object LimitConfig {
    @JvmField
    var threshold: Int = 1000
}
