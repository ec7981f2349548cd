package com.brisavik.knsdk.common.gps

import android.location.Location
import com.google.android.gms.common.api.Status

/**
 * Receives what KNGPSManager gets and publishes: raw Android locations and converted fixes; get()
 * is the receiver itself while it is alive. A receiver overrides the callbacks it wants.
 */
internal interface KNLocationReceiver {
    fun get(): KNLocationReceiver? = this

    fun onLocationChanged(manager: KNGPSManager, location: Location) {}

    fun onRawDataChanged(manager: KNGPSManager, location: Location) {}

    fun receivedGPSData(manager: KNGPSManager, gpsData: KNGPSData, location: Location?) {}
}

internal typealias KNGPSReceiver = KNLocationReceiver

/** Receives the result of a location settings check. */
internal interface KNGPSSettingsReceiver {
    fun get(): KNGPSSettingsReceiver? = this

    fun received(manager: KNGPSManager, status: Status)
}

/** When fixes keep coming while the app is in the background. */
enum class KNGPSBackgroundUpdateType {
    KNGPSBackgroundUpdateType_Always,
    KNGPSBackgroundUpdateType_WhenOnGuide,
    KNGPSBackgroundUpdateType_Never
}

/** The fix to start from before any source reports: the last saved one, or an empty one. */
fun defaultGpsData(): KNGPSData = KNGPSData(com.brisavik.knsdk.KNSDK.configuration?.lastGpsData ?: KNGPSData())
