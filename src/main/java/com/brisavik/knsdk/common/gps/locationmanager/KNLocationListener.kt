package com.brisavik.knsdk.common.gps.locationmanager

import android.location.Location
import android.os.Bundle
import com.google.android.gms.common.api.Status

/** Receives fixes and provider status from a location source. */
internal interface KNLocationListener {
    fun onLocationChanged(location: Location)

    /** A fix as the source measured it, before any filtering. */
    fun onRawDataChanged(location: Location)

    fun onStatusChanged(status: Int, extras: Bundle)

    /** The outcome of a location settings check. */
    fun onGPSSettingStatus(status: Status)
}

/** Receives the GNSS engine's start, stop and first fix. */
internal interface KNGnssStatusListener {
    fun onStarted()

    fun onStopped()

    fun onFirstFix(timeToFirstFix: Int)
}

/** Receives the motion the location library detects. */
internal interface KNMotionListener {
    fun onMotionActivityDetected(motionActivity: com.brisavik.location.library.api.KMMotionActivity)

    fun onRapidSensorChanged(rapidChangedEvent: com.brisavik.location.library.api.KMRapidChangedEvent)
}
